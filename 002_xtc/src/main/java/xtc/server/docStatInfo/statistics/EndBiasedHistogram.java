/*
 * Builds and stores an end-biased histogram over nodes keyed by vocid. Nodes are sorted by
 * cardinality, and the contiguous run of about half of them whose cardinalities deviate least from
 * their own mean is collapsed into one average value. Every other node keeps its exact count as a
 * six-byte singleton bucket. An optional bit field records the vocids of the averaged run, so
 * lookups can return zero for vocids outside it. toByteArray writes a short length, the singleton
 * records, the float average, then the bit field bytes, and the byte-array constructor reads that
 * same layout back.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.XTCpsUpsHistogram;

public class EndBiasedHistogram implements XTCpsUpsHistogram {
  private static final long serialVersionUID = 1L;
  /**
   * Sorted ascending by cardinality once built; lookups scan it linearly.
   */
  ArrayList<SingletonBucket> singletonBuckets = null;
  BitField bitField = null;
  
  /**
   * Mean cardinality of the averaged run, returned for vocids that have no singleton bucket.
   */
  float avgBucket = 0;
  int avgd = 0;
  public final byte type = 16;
  
  @Override
  public byte getType() { return type; }
  
  @Override
  public String toString() {
    return String.format("(HIST -- %s, AVG: %f bitField = %s)", singletonBuckets.toString(), avgBucket, bitField);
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
    // An exact singleton match wins. Otherwise, with a bit field, only vocids inside the averaged
    // run get the average and all others get 0; without a bit field, every unmatched vocid gets
    // the average.
    for (SingletonBucket b : singletonBuckets)
      if (b.vocid == vocid)
        return b.cardinality;
    if (bitField != null) {
      if (bitField.contains(vocid))
        return avgBucket;
      else
        return 0;
    }
    return avgBucket;
  }

  @Override
  public byte[] toByteArray() {
    byte[] check = new byte[]   { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
    // Counts 6 bytes per singleton plus 4 for the float, but not the prefix itself or the bit
    // field; 3 singletons give 22, from which the reader recovers (22-4)/6 = 3.
    short size = (short) (singletonBuckets.size() * 6 + 4); 
        
    ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
    DataOutputStream out = new DataOutputStream(baos);
    try {
      out.writeShort(size);
      for (SingletonBucket sb : singletonBuckets)
        out.write(sb.toByteArray());
      out.writeFloat(avgBucket);

      // The bit field has no length of its own, so it must come last; the reader takes every
      // remaining byte for it.
      if (bitField != null)
        out.write(bitField.toByteArray());
      
      out.flush();
    } catch (Exception e) {
    }
    
    return baos.toByteArray();
  }
  
  public static XTCpsUpsHistogram fromByteArray(byte [] myData) throws Exception {
    return new EndBiasedHistogram(myData);
  }
  
  public EndBiasedHistogram(byte [] myData) throws Exception {
    byte [] sbData = new byte[6];
    singletonBuckets = new ArrayList<SingletonBucket>();
    ByteArrayInputStream bais = new ByteArrayInputStream(myData);
    DataInputStream in = new DataInputStream(bais);
    // The prefix written by toByteArray; (len-4)/6 yields the singleton count.
    short len = in.readShort();
    for (int k=0; k < (len-4)/6; k++) {
      in.read(sbData);
      SingletonBucket sb = new SingletonBucket(sbData);
      singletonBuckets.add(sb);
    }
    avgBucket = in.readFloat();
    // No trailing bytes means no bit field was written, so bitField stays null and lookups fall
    // back to the plain average.
    if (in.available() == 0)
      return;
    byte [] bitFieldData = new byte[in.available()];
    in.read(bitFieldData);
    bitField = new BitField(bitFieldData);
  }
  
  public EndBiasedHistogram(ArrayList<PSNode> nodeList, boolean createBitField) {
    float bBound = 0, eBound = 0, posOut = 0;
    float bestOut = Float.MAX_VALUE;
    int numElem = 0;
    // The averaged run holds floor(n/2)+1 nodes: for 5 nodes, bBucket starts at 2 and numElem is
    // 3; for 4 nodes, bBucket starts at 1 and numElem is also 3.
    int bBucket = (int) Math.ceil(nodeList.size()/2f)-1;
    int eBucket = nodeList.size()-bBucket;
    numElem = eBucket;
    int [] counter = new int[nodeList.size()];
    
    Collections.sort(nodeList, new Comparator<PSNode>() {
      @Override
      public int compare(PSNode o1, PSNode o2) {
        return Double.compare(o1.getCardinality(), o2.getCardinality());
      }

    });

    // Cardinalities are truncated to int before the window search.
    for (int k=0; k < counter.length; k++)
      counter[k] = (int)nodeList.get(k).getCardinality();
    
    // Slides a window of numElem over the sorted counts and keeps the one with the smallest sum of
    // absolute deviations from its mean; the strict < keeps the earliest on ties. For counts
    // 1,1,2,5,9 the window 1,1,2 wins with average 1.33, leaving 5 and 9 as singletons. With an
    // empty list the loop never runs and the average stays 0.
    for (int k=0; k <= counter.length - numElem; k++) {
      bBound = k;
      eBound = bBound + numElem;
      float sum = 0;
      for (int l=k; l < k+numElem; l++)
        sum += counter[l];
      float avg = sum / numElem;
      posOut = 0;
      for (int l=k; l < k+numElem; l++)
        posOut += Math.abs(counter[l] - avg);
      if (posOut < bestOut) {
        bestOut = posOut;
        bBucket = k;
        avgBucket = avg;
      }
    }
    singletonBuckets = new ArrayList<SingletonBucket>();
    
    ArrayList<PSNode> bfNodeList = new ArrayList<PSNode>();
    // Nodes inside the chosen window feed the bit field; all others become singletons.
    for (int k=0; k < nodeList.size(); k++) {
      if (k >= bBucket && k < bBucket + numElem)
        bfNodeList.add(nodeList.get(k));
      else
        singletonBuckets.add(new SingletonBucket(nodeList.get(k)));
    }
    Collections.sort(singletonBuckets, new Comparator<SingletonBucket>() {
      @Override
      public int compare(SingletonBucket o1, SingletonBucket o2) {
        return o1.cardinality - o2.cardinality;
      }
    });
    // The bit field covers only the averaged run, not the singletons.
    if (createBitField)
      bitField = new BitField(bfNodeList);
  }

  @Override
  public int serializedLength() {
    return 2 + 4 + (singletonBuckets.size() * 6) + (bitField == null ? 0 : bitField.serializedLength());
  }
}
