/*
 * Implements the same three-area replacement policy: a normal recency list, a clean list and a
 * dirty area of clusters keyed by page number divided by cluster width. Victims come from the
 * clean tail first, then the tail-most dirty cluster with an unfixed frame, then the normal tail.
 * Any frame leaving clean or dirty for normal pushes the normal tail down to clean or dirty by its
 * dirty flag. In this policy a cluster's priority uses how many frames were ever added to it and
 * the clock value of its latest addition, and clusters are reordered only when a frame is added.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

public final class CFDC7 extends AbstractPolicy {

  private static int clusterSize = 32;
  
  private static final byte NORMAL = 0; // frame is in normal list
  private static final byte CLEAN = 1; // frame is in clean list
  private static final byte DIRTY = 2; // frame is in dirty list

  protected int window;

  
  DoublyLinkedList normal;
  DoublyLinkedList clean;
  ClusterArea dirty;

  private LinkedList<Frame> frames;

  /**
   * The clusterSize parameter replaces the static value for every CFDC7 instance; each frame keeps
   * the width it was built with.
   */
  public CFDC7(int bufferSize, double windowRatio, int clusterSize) {
    Logger.getLogger(getClass()).info(
        String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", bufferSize, windowRatio,
            clusterSize));
            
    // Truncating cast: windowRatio 0.25 of 100 frames gives 25 clean frames and 75 normal ones.
    this.window = (int) (windowRatio * bufferSize);
    CFDC7.clusterSize = clusterSize;

    frames = new LinkedList<Frame>();

    clean = new DoublyLinkedList();

    // the clean region frames
    int k = 0;
    while (k < window) {
      CFDCFrame frame = new CFDCFrame();
      frame.list = CLEAN;
      frame.clusterSize = clusterSize;
      clean.addFirst(frame);
      frames.add(frame);
      k++;
    }

    normal = new DoublyLinkedList();
    k = 0;
    // the normal region frames
    while (k < bufferSize - window) {
      CFDCFrame frame = new CFDCFrame();
      frame.list = NORMAL;
      frame.clusterSize = clusterSize;
      normal.addFirst(frame);
      frames.add(frame);
      k++;
    }

    dirty = new ClusterArea();
  }

  @Override
  public Frame getVictim() {
    CFDCFrame frame = null;

    if (clean.size() > 0) {
      frame = (CFDCFrame) clean.peekLast();
      while (frame != null && frame.isFixed()) {
        frame = (CFDCFrame) frame.getPrev();
      }
    } else if (dirty.getSize() > 0) {
      frame = dirty.getVictim();

    }

    if (frame != null) {
      if (frame.list == CLEAN) {
        clean.remove(frame);
      } else { // frame is in dirty area
        // Victims and fixed frames both leave the dirty area through removeFrame, which neither
        // touches cluster order nor priority inputs.
        dirty.removeFrame(frame);
      }


      // insert the reference page in the normal area
      frame.list = NORMAL;
      normal.addFirst(frame);

      // remove a normal page and place it to the dirty or clean area
      CFDCFrame tail = (CFDCFrame) normal.peekLast();
      normal.remove(tail);
      if (!tail.isDirty()) {
        tail.list = CLEAN;
        clean.addFirst(tail);
      } else {
        tail.list = DIRTY;
        dirty.addFrame(tail);
      }
      return frame;

    } else if (normal.size() > 0) {

      frame = (CFDCFrame) normal.peekLast();
      while (frame != null && frame.isFixed()) {
         frame = (CFDCFrame)frame.getPrev();
      }
      if (frame != null){
        normal.touch(frame);
      }

    }
    return frame;
  }

  @Override
  public synchronized void fix(Frame frame) {
    frame.fix();

    CFDCFrame cfFrame = (CFDCFrame) frame;
    if (cfFrame.list == NORMAL) {
      normal.touch(cfFrame);
    } else {
      // frame is in the clean or dirty area: move it to the normal area
      if (cfFrame.list == CLEAN) {
        clean.remove(cfFrame);
      } else {
        dirty.removeFrame(cfFrame);
      }
      cfFrame.list = NORMAL;
      normal.addFirst(cfFrame);

      // remove a normal page and place it to dirty or clean lists
      CFDCFrame tail = (CFDCFrame) normal.peekLast();
      normal.remove(tail);
      if (!tail.isDirty()) {
        tail.list = CLEAN;
        clean.addFirst(tail);
      } else {
        tail.list = DIRTY;
        dirty.addFrame(tail);
      }
    }
  }


  static final class CFDCFrame extends Frame implements DoublyLinkedList.Node {

    /**
     * Uses the frame's own clusterSize field, which shadows the static one; with width 32, page 95
     * is cluster 2.
     */
    public int getClusterNo() {
      return getPageNo() / clusterSize;
    }

    byte list;
    int clusterSize;

    private DoublyLinkedList.Node prev;
    private DoublyLinkedList.Node next;

    @Override
    public DoublyLinkedList.Node getNext() {
      return next;
    }
    @Override
    public DoublyLinkedList.Node getPrev() {
      return prev;
    }

    @Override
    public void setNext(DoublyLinkedList.Node next) {
      this.next=next;
    }
    @Override
    public void setPrev(DoublyLinkedList.Node prev) {
      this.prev=prev;
    }
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  /**
   * A cluster of dirty frames, newest at the head; sum accumulates distances between successively
   * added pages, n counts additions and ts holds the clock at the last one.
   */
  private static class Cluster  extends DoublyLinkedList.NodeImpl {

    private int clusterNo;	
    private long ts;
    private long sum = 0;
    /**
     * Counts every add and is never lowered by remove, so it can exceed size().
     */
    private int n = 0;

    private DoublyLinkedList cFrames = new DoublyLinkedList();

    boolean chosen = false;

    public Cluster(int clusterNo) {
      this.clusterNo = clusterNo;
    }

    /**
     * The distance is taken to the previous head through the new frame's next link; adding pages
     * 64 then 70 gives sum 7 and n 2.
     */
    void add(CFDCFrame frame, long ts) {
      cFrames.addFirst(frame); // add reference page to the front of the cluster
      if (cFrames.size() == 1) {
        sum = 1;
      } else {
        sum += Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo()); // distance to the previous first page
      }
      n++;

      this.ts = ts; // set cluster time to the time the frame was added

    }

    /**
     * Only unlinks the frame; sum, n and ts keep their values.
     */
    void remove(CFDCFrame frame) {
      cFrames.remove(frame);
    }



    /**
     * addFrame advances the clock after stamping ts, so a cluster just added to has now - ts = 1;
     * with sum 7 and n 2 that gives 7 / 4 = 1.75.
     */
    double getPriority(long now) {
      return (double) (sum)/ ((double) n * n * (now - ts));
    }



    int size(){
      return cFrames.size();
    }

    int getClusterNo(){
      return clusterNo;
    }

    CFDCFrame getVictim(){
      CFDCFrame frame = null;

      if (cFrames.size() > 0) {
        frame = (CFDCFrame) cFrames.peekLast();
        while (frame != null && frame.isFixed()) {
          frame = (CFDCFrame)frame.getPrev();
        }
      }
      return frame;
    }


  }

  private static class ClusterArea {

    long globaltime = 0;

    private DoublyLinkedList clusters = new DoublyLinkedList();
    private Map<Integer, Cluster> clusterNoToCluster = 
        new HashMap<Integer, Cluster>();
    private int frameCnt;

    int getSize() {
      return frameCnt;
    }

    @SuppressWarnings("boxing")
    CFDCFrame getVictim(){
      CFDCFrame frame = null;

      if (clusters.size() > 0) {
        Cluster cluster = (Cluster) clusters.peekLast();
        while (cluster != null) { // skip clusters whose frames are all fixed
          frame = cluster.getVictim();
          if (frame != null){
            cluster.chosen = true; // flag that cluster was a victim
            break;
          } 
          cluster = (Cluster) cluster.getPrev();
        }
      }
      return frame;
    }

    /**
     * A missing cluster is created at the head; adding then stamps its ts with the clock before
     * the clock and frame count advance.
     */
    void addFrame(CFDCFrame frame) {
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      if (cluster == null) {
        cluster = new Cluster(frame.getClusterNo());
        clusters.addFirst(cluster);
        clusterNoToCluster.put(frame.getClusterNo(), cluster);
      }
      cluster.add(frame, globaltime);

      globaltime++;
      frameCnt++;
      
      // Lets each successor with higher priority move ahead of this cluster, so lower-priority
      // clusters drift toward the tail where victims are taken; a chosen successor stops the move.
      Cluster next = (Cluster) cluster.getNext();
      while (next != null && !next.chosen) {

        if (cluster.getPriority(globaltime) >=  next.getPriority(globaltime))
          break;
        clusters.remove(next);
        clusters.insertBefore(cluster, next);
        
        next = (Cluster) cluster.getNext();
      }

    }

    /**
     * A frame whose cluster is not found is skipped, but frameCnt still drops; empty clusters
     * leave both the list and the map.
     */
    public void removeFrame(CFDCFrame frame) {

      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      if (cluster != null){
        cluster.remove(frame);
        if (cluster.size() == 0){
          clusters.remove(cluster);
          clusterNoToCluster.remove(cluster.clusterNo);
        } 
      }
      frameCnt--;

    }

    public void prtStatus(){
      System.out.format("frames: %s, clusters: %s %n", 
          frameCnt, clusters.size());
    }

  }
}
