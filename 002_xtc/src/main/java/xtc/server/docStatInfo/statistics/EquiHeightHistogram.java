/*
 * Builds an equi-height histogram: nodes sorted by vocid pour their cardinalities into buckets of
 * a fixed height, and each bucket records the vocid range it covers. A node larger than the space
 * left spills into following buckets. A bit field over all vocids gates lookups. Only the bucket
 * count, total cardinality, end points and bit field are stored; the byte constructor rebuilds
 * heights and start points from them. Lookup sums the heights of the consecutive buckets whose
 * range contains the vocid.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.XTCpsUpsHistogram;

public class EquiHeightHistogram implements XTCpsUpsHistogram {
  private static final long serialVersionUID = 1L;

  ArrayList<Bucket> bucketList = null;
  
  /**
   * stdHeight is the height of every bucket except the last, whose height is rest; rest equals
   * stdHeight when the total divides evenly.
   */
  int totalCard, stdHeight, rest;
  double idealFraction = 0.0;
  BitField bitField = null;
  public final byte type = 17;
  
  @Override
  public byte getType() { return type; }
  
  @Override
  public String toString() {
    return String.format("HIST(%d * %d + %d) BUCKETS(%s) BitField= %s ", bucketList.size(), stdHeight, rest, bucketList.toString(), bitField);
  }
  
  @Override
  public double getCardByStringElement(String element) {
    return 0;
  }

  @Override
  public double getCardByVocid(int vocid) {
    return getCardByVocid((short)vocid);
  }
  
  @Override
  public double getCardByVocid(short vocid) {
    // Requires a non-null bitField. Buckets are in vocid order, so the scan stops at the first
    // non-containing bucket after a match. Adjacent buckets share their boundary vocid, so a
    // boundary vocid collects both heights: ranges 1..3 and 3..4 give vocid 3 the sum of two
    // heights.
    double cum = 0;
    boolean start = false;
    if (bitField.contains(vocid)) {
      for (Bucket b : bucketList) {
        if (b.contains(vocid)) {
          cum += b.vocidPortion(vocid, idealFraction);
          start = true;
        }
        else 
          if (start)
            break;
      }
    }
    return cum;
  }

  @Override
  public int serializedLength() {
    return toByteArray().length;
  }
  
  @Override
  public byte[] toByteArray() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    try {
      // Layout: short bucket count, int total cardinality, one short end point per bucket, then
      // the bit field bytes; start points and heights are not stored.
      out.writeShort(bucketList.size());
      out.writeInt(totalCard);
      for (Bucket b : bucketList)
        out.writeShort(b.endPoint);
      
      out.write(bitField.toByteArray());
      out.flush();
    } catch (Exception e) {
    }
    
    return baos.toByteArray();
  }
  
  public static EquiHeightHistogram fromByteArray(byte[] data) {
    return new EquiHeightHistogram(data);
  }
  
  public EquiHeightHistogram(byte [] data) {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(bais);
    int len = 0, oldEP = 0, penalty = 0;
    try {
      short propLen = in.readShort();
      totalCard = in.readInt();
      // For a total of 25 over 3 buckets: stdHeight = ceil(25/3) = 9 and rest = 7, so 9+9+7 = 25;
      // a total of 27 gives rest 0, which is reset to 9.
      stdHeight = (int) Math.ceil((double)totalCard / propLen);
      rest = totalCard % stdHeight;
      if (rest == 0)
        rest = stdHeight;
      int curHeight = stdHeight;
      bucketList = new ArrayList<Bucket>();
      for (int k=0; k < propLen; k++) {
        if (k == propLen-1)
          curHeight = rest;
        // Start points are not stored, so the first bucket starts at 0 and each later one starts
        // at the previous end point.
        Bucket b = new Bucket(oldEP, in.readShort(), curHeight);
        bucketList.add(b);
        oldEP = b.endPoint;
        penalty += b.endPoint - b.startPoint;
      }
      // penalty is the sum of bucket widths.
      idealFraction = (double)2 * propLen / (double)penalty;
      
      if (in.available() == 0)
        return;
      byte [] bitFieldData = new byte[in.available()];
      in.read(bitFieldData);
      bitField = new BitField(bitFieldData);
    } catch (Exception e) {}
  }

  public EquiHeightHistogram(ArrayList<PSNode> nodeList) {
    int numElem = 0;
    Collections.sort(nodeList, new Comparator<PSNode>() {
      @Override
      public int compare(PSNode o1, PSNode o2) {
        return o1.getVocid()-o2.getVocid();
      }

    });
    // The bit field covers every node's vocid, not just some buckets.
    bitField = new BitField(nodeList);

    for (PSNode n : nodeList)
      numElem += n.getCardinality();

    // Targets ceil(n/2) buckets. Example with vocids 1 to 4 and cards 5,3,8,4: total 20 gives a
    // height of 10. Vocids 1 and 2 fill 8, vocid 3 puts 2 into the first bucket and spills 6 into
    // a second bucket starting at 3, and vocid 4 fills it, giving ranges 1..3 and 3..4.
    int initBuc = (int)Math.ceil(((double)nodeList.size()/2));
    int stHeight = (int)Math.ceil((double)numElem/ initBuc);
     // Same rest rule the byte constructor uses, so a rebuilt histogram gets the same heights.
     int stRest = numElem % stHeight;
    if (stRest == 0)
      stRest = stHeight;
    Bucket bu = null;
    bucketList = new ArrayList<Bucket>();
    for (PSNode n : nodeList) {
      int nCard = (int)n.getCardinality();
      // Loops until the whole cardinality is placed; a bucket is closed as soon as its space
      // reaches zero or below.
      while (nCard > 0) {
        if (bu == null) {
          bu = new Bucket(n.getVocid(), stHeight);
          bucketList.add(bu);
        }
        int eaten = bu.addNode(n.getVocid(), nCard);
        nCard -= eaten;
        if (bu.spaceLeft <= 0) 
          bu = null;
        eaten = (short)n.getVocid();
      }
    }
    totalCard = numElem;
    stdHeight = stHeight;
    rest = stRest;
    int penalty = 0;
    for (Bucket b : bucketList)
      penalty += b.endPoint - b.startPoint;
    // Skipped when every bucket has zero width, which avoids an integer division by zero.
    if (penalty != 0)
      idealFraction = nodeList.size() / penalty;
  }
  
  /**
   * Prints heights, end points, the raw bytes and the height equation to stdout for debugging.
   */
  public void inspect() {
    System.out.println("---------------------");
    System.out.printf("%11d", stdHeight);
    for (Bucket b : bucketList)
      System.out.printf(" %5d", b.endPoint);
    System.out.println();
    for (byte b : toByteArray())
      System.out.printf("%02X ", b);
    System.out.println();
    System.out.printf("%d * %d + %d = %d (%d)", stdHeight, bucketList.size()-1, rest, totalCard, bucketList.size());
    System.out.println();
    System.out.println("---------------------");
  }
  
  /**
   * A vocid range, inclusive at both ends; spaceLeft is the remaining capacity and is used only
   * while building.
   */
  public class Bucket implements Serializable  {
    private static final long serialVersionUID = 1L;
    
    public int startPoint, endPoint, height, spaceLeft;
    
    @Override
    public String toString() {
      return String.format("%d %d", startPoint, endPoint);
    }
    
    public Bucket(int startPoint, int height) {
      this.startPoint = startPoint;
      this.height = height;
      this.spaceLeft = height;
    }
  
    public Bucket(int startPoint, int endPoint, int height) {
      this.startPoint = startPoint;
      this.endPoint = endPoint;
      this.height = height;
      this.spaceLeft = 0;
    }
  
    public boolean contains(short vocid) {
      return vocid >= startPoint && vocid <= endPoint;
    }
    
    public double vocidPortion(short vocid, double penalty) {
      // Returns the full bucket height whatever the arguments are.
      return height;
    }
    
    //moves the end point to the given vocid and returns how many of the copies fit into this bucket
    public int addNode(int vocid, int nodeCopies) {
      // With spaceLeft 2 and 8 copies, spaceLeft becomes -6 and 8-6 = 2 copies are reported as
      // placed.
      spaceLeft -= nodeCopies;
      this.endPoint = vocid;
      if (spaceLeft >= 0)
        return nodeCopies;
      else
        return nodeCopies + spaceLeft;
    }
  }
}
