/*
 * Builds an equal-width histogram over nodes sorted by vocid. Each bucket spans a vocid range and
 * stores the average cardinality per node in it. stdWidth is fixed at 1, so every node gets its
 * own bucket, whose estimate is that node's cardinality. The byte form is a short stdWidth
 * followed by a short start, a short end and a double estimate per bucket. The constructor prints
 * its progress to stdout.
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

public class EquiWidthHistogram implements XTCpsUpsHistogram {
  private static final long serialVersionUID = 1L;
  ArrayList<Bucket> bucketList = null;
  int stdWidth = 0;
  public final byte type = 19;
  
  @Override
  public byte getType() { return type; }
  
  @Override
  public String toString() {
    return String.format("HIST(B:%d - W:%d) BUCKETS(%s)", bucketList.size(), stdWidth, bucketList.toString());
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
    double cardinality = 0;
    boolean found = false;
    
    // The estimate from the last containing bucket in a consecutive run is kept; the scan stops
    // once a run of matches ends.
    for (Bucket b : bucketList) {
      if (b.contains(vocid)) {
        cardinality = b.estFreq;
        found = true;
      }
      else if (found)
        break;
    }
    
    return cardinality;
  }

  @Override
  public int serializedLength() {
    return toByteArray().length;
  }
  
  @Override
  public byte [] toByteArray() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    
    try {
      // Output is 2 bytes plus 12 bytes per bucket.
      out.writeShort(stdWidth);
      for (Bucket b : bucketList) {
        out.writeShort(b.startPoint);
        out.writeShort(b.endPoint);
        out.writeDouble(b.estFreq);
      }
      out.flush();
    } catch (Exception e) {
    }
    
    return baos.toByteArray();
  }
  
  public static EquiWidthHistogram fromByteArray(byte [] data) {
    return new EquiWidthHistogram(data);
  }
  
  public EquiWidthHistogram(byte [] data) {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(bais);
    int numBuckets = data.length / 8, penalty = 0;
    try {
      stdWidth = in.readShort();
      bucketList = new ArrayList<Bucket>();
      for (int k=0; k < numBuckets; k++) {
        Bucket b = new Bucket(in.readShort(), in.readShort(), in.readDouble());
        bucketList.add(b);
      }
    } catch (Exception e) {}
  }

  public EquiWidthHistogram(ArrayList<PSNode> nodeList) {
    int numElem = 0;
    
    Collections.sort(nodeList, new Comparator<PSNode>() {
      @Override
      public int compare(PSNode o1, PSNode o2) {
        return o1.getVocid()-o2.getVocid();
      }

    });

    System.out.println(" \tNodeList Size: " + nodeList.size());
    // One bucket per node.
    int numBuckets = nodeList.size();
    stdWidth = 1;
    System.out.println(" \tBuckets: " + numBuckets);
    System.out.println(" \tStd width: " + stdWidth);
    int rest = 0;
    // For an empty list this takes a modulo by zero and throws ArithmeticException.
    if (nodeList.size() % numBuckets != 0)
      rest = stdWidth;

    Bucket bu = null;
    bucketList = new ArrayList<Bucket>();
    int numElemInBucket = 0, cardSum = 0;
    // With width 1, the second node of any group overflows: the open bucket is closed with its
    // sum, and a new bucket is opened at this node's vocid with cardSum restarted from its
    // cardinality. Vocids 3 and 5 with cards 4 and 6 give buckets 3..3 with F 4.0 and 5..5 with F
    // 6.0.
    for (int k=0;k < nodeList.size(); k++) {
      System.out.println(" \t\tFor n: " + k);
      numElemInBucket++;
      short numElemOffset = (short)nodeList.get(k).getVocid();
      if (bu == null) {
        System.out.println(" \t\tFirst Bucket Created - Start: " + numElemOffset);
        bu = new Bucket(numElemOffset);
        bucketList.add(bu);
      }
      if (numElemInBucket <= stdWidth) {
        System.out.println(" \t\tnumElemInBucket <= this.stdWidth " + numElemInBucket + " <= " + stdWidth);
        bu.addNode((short)nodeList.get(k).getVocid());
        cardSum += (int) nodeList.get(k).getCardinality();
      }
      else {
        // The current node already belongs to the next bucket, so it is excluded from the count.
        bu.closeBucket(cardSum, numElemInBucket-1);
        numElemInBucket = 1;
        cardSum = 0;
        numElemOffset = (short)nodeList.get(k).getVocid();
        bu = new Bucket(numElemOffset);
        bucketList.add(bu);
        System.out.println(" \t\tNext Bucket Created - Start: " + numElemOffset);
        cardSum += (int) nodeList.get(k).getCardinality();
      }
    }
    
    // Only the final bucket is still open here, and it is closed with its full node count.
    if (bu != null) {
      System.out.println(" \t\tLast Bucket Created : " + cardSum + " Elemts " + numElemInBucket);
      bu.closeBucket(cardSum, numElemInBucket);
      cardSum = 0;
    }
  }
  
  public void inspect() {
    System.out.println("---------------------");
    for (Bucket b : bucketList)
      System.out.printf(" %5d %5d F:%f",b.startPoint, b.endPoint, b.estFreq);
    System.out.println();
    for (byte b : toByteArray())
      System.out.printf("%02X ", b);
    System.out.println();
    System.out.printf("W:%d #Buckets=%d)", stdWidth, bucketList.size());
    System.out.println();
    System.out.println("---------------------");
  }
  
  /**
   * A vocid range, inclusive at both ends, whose estFreq is the average cardinality per node.
   */
  public class Bucket implements Serializable  {
    private static final long serialVersionUID = 1L;
    
    public short startPoint, endPoint;
    public double estFreq;
    public int width;
    
    @Override
    public String toString() {
      return String.format("%d %d F:%f ", startPoint, endPoint, estFreq);
    }
    
    public Bucket(short startPoint) {
      this.startPoint = startPoint;
      this.endPoint = startPoint;
    }
    
    public Bucket(short startPoint, short endPoint, double est) {
      this.startPoint = startPoint;
      this.endPoint = endPoint;
      this.estFreq = est;
    }
  
    public boolean contains(short vocid) {
      return vocid >= startPoint && vocid <= endPoint;
    }
    
    //extends the bucket up to the given vocid
    public void addNode(short vocid) {
      this.endPoint = vocid;
    }
    
    public void closeBucket(int cardinality, int numElements) {
      if (endPoint == 0)
        endPoint = startPoint;
      // For example, a cardinality of 10 over 2 nodes gives 5.0.
      estFreq = (double) cardinality / numElements;
    }
  }
}
