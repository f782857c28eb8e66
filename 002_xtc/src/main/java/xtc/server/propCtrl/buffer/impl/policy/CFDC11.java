/*
 * Implements a page-replacement policy that splits the buffer's frames into three areas: a normal
 * recency list, a clean list of unmodified pages, and a dirty area that groups modified pages into
 * clusters by page number divided by cluster width. getVictim takes the oldest unfixed clean frame
 * first, then a frame from the lowest-ranked dirty cluster, and only then the oldest unfixed
 * normal frame. A frame taken from clean or dirty, or fixed while there, moves to the front of the
 * normal list. The normal tail is then demoted to clean or dirty by its dirty flag, so the normal
 * area keeps its size. ClusterArea keeps clusters ranked by priority, a map from cluster number to
 * cluster, and a clock that advances once per dirty frame added.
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

public final class CFDC11 extends AbstractPolicy {

  /**
   * Shared by every instance and overwritten by each constructor call; each CFDCFrame keeps the
   * width it was built with for getClusterNo.
   */
  private static int clusterSize = 32;
  
  private static final byte NORMAL = 0; // frame is in normal list
  private static final byte CLEAN = 1; // frame is in clean list
  private static final byte DIRTY = 2; // frame is in dirty list

  protected int window;

  
  DoublyLinkedList normal;
  DoublyLinkedList clean;
  ClusterArea dirty;

  private LinkedList<Frame> frames;

  public CFDC11(int bufferSize, double windowRatio, int clusterSize) {
    Logger.getLogger(getClass()).info(
        String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", bufferSize, windowRatio,
            clusterSize));
            
    // With bufferSize 100 and windowRatio 0.25 this gives 25 clean frames and 75 normal ones; the
    // cast truncates, so 0.3 * 10 yields 3.
    this.window = (int) (windowRatio * bufferSize);
    CFDC11.clusterSize = clusterSize;

    frames = new LinkedList<Frame>();

    clean = new DoublyLinkedList();

    // the clean region frames
    int k = 0;
    // All frames start in the clean or normal areas, and frames records each one in creation
    // order, clean frames first; the dirty area starts empty.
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

    // Clean frames are preferred because they need no write-back; a dirty frame is chosen only
    // when the clean list is empty.
    if (clean.size() > 0) {
      frame = (CFDCFrame) clean.peekLast();
      // Walks from the tail toward the head past fixed frames; if every clean frame is fixed,
      // frame ends up null and the normal area is tried instead.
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
        dirty.removeVictim(frame);
      }


      // insert the reference page in the normal area
      frame.list = NORMAL;
      // The chosen frame re-enters the normal area at its front, so the area briefly holds one
      // extra frame until the tail is demoted below.
      normal.addFirst(frame);

      // remove a normal page and place it to the dirty or clean area
      CFDCFrame tail = (CFDCFrame) normal.peekLast();
      // Demoting the least recent normal frame restores the normal area's size, and it goes to
      // clean or dirty according to its dirty flag.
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

      // Fallback when neither clean nor dirty offers an unfixed frame; the frame stays in the
      // normal area and is only touched, so no area changes size.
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
    // A normal frame is just touched; a frame from another area is swapped with the normal tail,
    // the same exchange getVictim performs.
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
     * The frame's own clusterSize field shadows the static one, so with width 32 page 70 falls
     * into cluster 2.
     */
    public int getClusterNo() {
      return getPageNo() / clusterSize;
    }

    /**
     * One of NORMAL, CLEAN or DIRTY; it tells fix and getVictim which structure currently links
     * this frame.
     */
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
   * A group of dirty frames sharing one cluster number, newest at the head; sum grows with how far
   * apart consecutive pages are, and ts is the clock value used to age the cluster.
   */
  private static class Cluster  extends DoublyLinkedList.NodeImpl {

    private int clusterNo;	
    private long ts;
    private long sum = 0;

    private DoublyLinkedList cFrames = new DoublyLinkedList();

    /**
     * Set once the area takes a victim from this cluster; maintainPriorityQueue then leaves the
     * cluster where it is.
     */
    boolean chosen = false;

    public Cluster(int clusterNo, long ts) {
      this.clusterNo = clusterNo;
      this.ts = ts;
    }

    /**
     * addFirst makes the new frame's next the previous head, whose page gives the distance; adding
     * pages 64, 70, 66 gives sum 1, then 7, then 11.
     */
    void add(CFDCFrame frame) {
      cFrames.addFirst(frame); // add reference page to the front of the cluster
      if (cFrames.size() == 1) {
        sum = 1;
      } else {
        sum += Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo()); // distance to the previous first page
      }
    }

    /**
     * Distances are adjusted before unlinking because the neighbours are read through the frame's
     * links; removing 70 from 66, 70, 64 gives 11 - 4 - 6 + 2 = 3.
     */
    void remove(CFDCFrame frame) {
      if (cFrames.size() <= 2){
        sum = 1;
      } else {
        if (frame == cFrames.peekLast()){ // frame is last frame in cluster
          sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getPrev()).getPageNo());
        } else if (frame == cFrames.peekFirst()){ // frame is first frame in cluster
          sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
        } else {
          sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
          sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getPrev()).getPageNo());
          sum += (Math.abs(((CFDCFrame)frame.getPrev()).getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo())); // fix the difference between prev and next frame after deletion of current frame
        }
      }
      cFrames.remove(frame);
    }

    /**
     * sum divided by size squared plus age spread over the cluster count; sum 11, size 3, age 8
     * and 4 clusters give 11 / (9 + 2) = 1.0.
     */
    double getPriority(long now, int clusterCount) {
      return (double) (sum)/ (cFrames.size() * cFrames.size() + ((double) (now - ts) / clusterCount));
    }

    int size(){
      return cFrames.size();
    }

    /**
     * Returns the oldest unfixed frame in the cluster, or null when all are fixed or the cluster
     * is empty.
     */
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

  /**
   * Clusters are linked in priority order and victims are taken from the tail; frameCnt counts
   * frames across all clusters.
   */
  private static class ClusterArea {

    long globaltime = 0;

    private DoublyLinkedList clusters = new DoublyLinkedList();
    private Map<Integer, Cluster> clusterNoToCluster = 
        new HashMap<Integer, Cluster>();
    private int frameCnt;

    int getSize() {
      return frameCnt;
    }

    /**
     * Starts at the tail cluster and moves toward the head until a cluster offers an unfixed
     * frame; returns null if none does.
     */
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
     * The cluster number decides membership; a new cluster starts at the head, stamped with the
     * current clock, and is then reordered by priority.
     */
    void addFrame(CFDCFrame frame) {
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      if (cluster == null) {
        cluster = new Cluster(frame.getClusterNo(), globaltime);
        clusters.addFirst(cluster);
        clusterNoToCluster.put(frame.getClusterNo(), cluster);
      }
      cluster.add(frame);

      globaltime++;
      frameCnt++;
      maintainPriorityQueue(cluster);
    }

    /**
     * Moves the cluster one way only: past predecessors while its priority is higher, otherwise
     * lets lower-priority successors move ahead of it, stopping at a chosen cluster.
     */
    private void maintainPriorityQueue(Cluster cluster) {

      if (cluster.chosen) return;

      Cluster next = (Cluster) cluster.getNext();
      Cluster prev = (Cluster) cluster.getPrev();
      double priority = cluster.getPriority(globaltime, clusters.size());

      if (prev != null && priority > prev.getPriority(globaltime, clusters.size())) { 
        // move this cluster from its dll position towards the end
        while (prev != null) {
          if ( priority <= prev.getPriority(globaltime, clusters.size()))
            break;
          clusters.remove(cluster);
          clusters.insertBefore(prev, cluster);
          prev = (Cluster) cluster.getPrev();
        }
      } else {
        if (next != null && priority <  next.getPriority(globaltime, clusters.size())){ // the cluster should move towards the beginning
          while (next != null && !next.chosen) {
            if (priority >= next.getPriority(globaltime, clusters.size()))
              break;
            clusters.remove(next);
            clusters.insertBefore(cluster, next);
            next = (Cluster) cluster.getNext();
          }
        }
      }

    }

    /**
     * Expects the frame to be in the dirty area, since the map lookup must find its cluster;
     * stamping ts with the clock records when the cluster was bypassed.
     */
    public void removeFrame(CFDCFrame frame) {

      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      cluster.remove(frame);

      cluster.ts = globaltime; // set the time when the cluster was bypassed

      if (cluster.size() == 0){
        clusters.remove(cluster);
        clusterNoToCluster.remove(cluster.clusterNo);
      }      

      frameCnt--;

      if (frameCnt > 0){
        maintainPriorityQueue(cluster);
      }


    }

    /**
     * Unlike removeFrame, this leaves ts and the cluster's position unchanged after a victim is
     * taken.
     */
    public void removeVictim(CFDCFrame frame){
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      cluster.remove(frame);

      if (cluster.size() == 0){
        clusters.remove(cluster);
        clusterNoToCluster.remove(cluster.clusterNo);
      }

      frameCnt--;
    }

    public void prtStatus(){
      System.out.format("frames: %s, clusters: %s %n", 
          frameCnt, clusters.size());
    }

  }
}
