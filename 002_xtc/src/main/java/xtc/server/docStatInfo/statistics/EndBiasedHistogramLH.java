/*
 * Builds the same end-biased histogram as the sibling class, but without a bit field, and limits
 * the singletons to at most ten. The byte form has no length prefix: it holds only the six-byte
 * singleton records followed by the float average, so the reader derives the record count from the
 * array length. createFromOccur turns an occurrence list into plain nodes and runs the same
 * construction.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.lh.XTCoccurenceMap;
import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.PSPlainNode;
import xtc.server.docStatInfo.ps.XTCpsUpsHistogram;

public class EndBiasedHistogramLH implements XTCpsUpsHistogram {
  private static final long serialVersionUID = 1L;
  /**
   * Kept sorted ascending by cardinality after construction.
   */
  private ArrayList<SingletonBucket> singletonBuckets = null;
  
  private float avgBucket = 0;
  int avgd = 0;
  public final byte type = 18;
  
  @Override
  public byte getType() { return type; }
  
  @Override
  public String toString() {
    return String.format("(HIST -- %s, AVG: %f %d)", getSingletonBuckets().toString(), getAvgBucket(), avgd);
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
    // With no bit field, any vocid without a singleton, including one never seen, gets the
    // average.
    for (SingletonBucket b : getSingletonBuckets())
      if (b.vocid == vocid)
        return b.cardinality;
    return getAvgBucket();
  }

  @Override
  public byte[] toByteArray() {
    byte[] check = new byte[]   { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
    // Used only as the initial buffer capacity; unlike EndBiasedHistogram, no length prefix is
    // written.
    short size = (short) (getSingletonBuckets().size() * 6 + 4); 
        
    ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
    DataOutputStream out = new DataOutputStream(baos);
    try {
      for (SingletonBucket sb : getSingletonBuckets())
        out.write(sb.toByteArray());
      out.writeFloat(getAvgBucket());
      
      out.flush();
    } catch (Exception e) {
    }
    
    return baos.toByteArray();
  }
  
  public static XTCpsUpsHistogram fromByteArray(byte [] myData) throws Exception {
    return new EndBiasedHistogramLH(myData);
  }
  
  public EndBiasedHistogramLH(byte [] myData) throws Exception {
    byte [] sbData = new byte[6];
    setSingletonBuckets(new ArrayList<SingletonBucket>());
    ByteArrayInputStream bais = new ByteArrayInputStream(myData);
    DataInputStream in = new DataInputStream(bais);
    // The count comes from the whole array minus the trailing 4-byte float: 22 bytes give (22-4)/6
    // = 3 singletons.
    int len = myData.length;
    for (int k=0; k < (len-4)/6; k++) {
      in.read(sbData);
      SingletonBucket sb = new SingletonBucket(sbData);
      getSingletonBuckets().add(sb);
    }
    setAvgBucket(in.readFloat());
  }
  
  public EndBiasedHistogramLH(ArrayList<PSNode> nodeList) {
    float bBound = 0, eBound = 0, posOut = 0;
    float bestOut = Float.MAX_VALUE;
    int numElem = 0;
    // estElem is ceil(n/2) capped at 11, and estElem-1 nodes stay singletons. For 30 nodes,
    // estElem becomes 11, numElem is 20 and 10 singletons remain; for 5 nodes, numElem is 3 and 2
    // remain.
    int estElem = (int)Math.ceil(nodeList.size()/2f);
    estElem = estElem > 11 ? 11 : estElem;
    // Stays 0 if the search loop picks nothing better, for example when the list is empty.
    int bBucket = 0;
    numElem = nodeList.size()-(estElem-1);
    int [] counter = new int[nodeList.size()];
    
    Collections.sort(nodeList, new Comparator<PSNode>() {
      @Override
      public int compare(PSNode o1, PSNode o2) {
        return Double.compare(o1.getCardinality(), o2.getCardinality());
      }

    });

    for (int k=0; k < counter.length; k++)
      counter[k] = (int)nodeList.get(k).getCardinality();
    
    // Same search as EndBiasedHistogram: the window of numElem sorted counts with the least total
    // absolute deviation sets the average, and the earliest window wins on ties.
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
        setAvgBucket(avg);
      }
    }
    setSingletonBuckets(new ArrayList<SingletonBucket>());
    
    for (int k=0; k < nodeList.size(); k++) {
      // Window members are only represented by the average, so they are dropped here.
      if (k >= bBucket && k < bBucket + numElem) {
      }
      else
        getSingletonBuckets().add(new SingletonBucket(nodeList.get(k)));
    }
    Collections.sort(getSingletonBuckets(), new Comparator<SingletonBucket>() {
      @Override
      public int compare(SingletonBucket o1, SingletonBucket o2) {
        return o1.cardinality - o2.cardinality;
      }
    });
  }

  @Override
  public int serializedLength() {
    return 4 + (getSingletonBuckets().size() * 6) + 2;
  }
  
  /**
   * Each occurrence's card becomes a PSPlainNode, built with a running index that starts at 0 in
   * list order.
   */
  public static EndBiasedHistogramLH createFromOccur(DBServices env, ArrayList<XTCoccurenceMap.Occurence> occur) {
    ArrayList<PSNode> nodeList = new ArrayList<PSNode>();
    int k=0;
    for (XTCoccurenceMap.Occurence o : occur)
      nodeList.add(new PSPlainNode(env, k++, o.card, null));
    return new EndBiasedHistogramLH(nodeList);
  }

  public void setSingletonBuckets(ArrayList<SingletonBucket> singletonBuckets) {
    this.singletonBuckets = singletonBuckets;
  }

  public ArrayList<SingletonBucket> getSingletonBuckets() {
    return singletonBuckets;
  }

  public void setAvgBucket(float avgBucket) {
    this.avgBucket = avgBucket;
  }

  public float getAvgBucket() {
    return avgBucket;
  }
  
}
