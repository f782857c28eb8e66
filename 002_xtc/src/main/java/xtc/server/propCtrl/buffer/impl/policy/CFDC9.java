/*
 * Buffer-pool replacement policy with a normal list, a clean list and a dirty area of page-number
 * clusters. Frames leave the clean list or the dirty area only by becoming a victim or by being
 * fixed. Either way they enter the normal head while the normal tail is demoted by its dirty flag,
 * holding the normal list at bufferSize minus window frames. getVictim prefers the tail of the
 * clean list, then the dirty cluster at the tail of the priority order, and falls back to the
 * normal list. ClusterArea keeps that order with a global counter bumped on every dirty insertion.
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
import xtc.server.util.DoublyLinkedList.Node;
import xtc.server.util.DoublyLinkedList.NodeImpl;

public final class CFDC9 extends AbstractPolicy {
  private static int clusterSize = 32;
  private static final byte NORMAL = 0;
  private static final byte CLEAN = 1;
  private static final byte DIRTY = 2;
  
  protected int window;
  
  DoublyLinkedList normal;
  DoublyLinkedList clean;
  
  /**
   * Holds only frames whose isDirty was true when they were pushed out of the normal list.
   */
  ClusterArea dirty;
  
  /**
   * Fixed creation order, window frames first, then the normal ones.
   */
  private LinkedList<Frame> frames;

  
  public CFDC9(int bufferSize, double windowRatio, int clusterSize) {
    
    Logger.getLogger(getClass()).info(
        String.format("buffersize: %s, window: %f, maxClusterSize: %s%n",
        bufferSize, windowRatio, clusterSize));
    
    window = (int)(windowRatio * bufferSize);
    // Static field: every new instance overwrites this shared value; each frame keeps its own width.
    this.clusterSize = clusterSize;
    
    frames = new LinkedList<Frame>();
    
    clean = new DoublyLinkedList();
    for (int j = 0; j < window; j++) {
      CFDCFrame frame = new CFDCFrame();
      frame.list = CLEAN;
      frame.clusterSize = clusterSize;
      clean.addFirst(frame);
      frames.add(frame);
    }
    
    normal = new DoublyLinkedList();
    for (int j = 0; j < bufferSize - window; j++) {
      CFDCFrame frame = new CFDCFrame();
      frame.list = NORMAL;
      frame.clusterSize = clusterSize;
      normal.addFirst(frame);
      frames.add(frame);
    }

    
    dirty = new ClusterArea();
  }

  @Override
  public Frame getVictim() {
    
    CFDCFrame frame = null;
    
    if (clean.size() > 0) {
      frame = (CFDCFrame)clean.peekLast();
      // Skips fixed frames from the clean tail; only an empty clean list lets the dirty area
      // supply the victim.
      for (;frame != null && frame.isFixed(); frame = (CFDCFrame)frame.getPrev());
    } else if (dirty.getSize() > 0) {
      frame = dirty.getVictim();
    }
    
    if (frame != null) {
      if (frame.list == CLEAN) {
        clean.remove(frame);
      } else {
        dirty.removeVictim(frame);
      }
      
      // The demoted tail keeps normal at its size; should normal be empty, the tail is this
      // victim, which is demoted again yet still returned.
      frame.list = NORMAL;
      normal.addFirst(frame);
      CFDCFrame last = (CFDCFrame)normal.peekLast();
      normal.remove(last);
      if (!last.isDirty()) {
        last.list = CLEAN;
        clean.addFirst(last);
      } else {
        last.list = DIRTY;
        dirty.addFrame(last);
      }
      
      return frame;
    } else if (normal.size() > 0) {
      frame = (CFDCFrame)normal.peekLast();
      for (; frame != null && frame.isFixed(); frame = (CFDCFrame)frame.getPrev());
      
      if (frame != null) {
        normal.touch(frame);
      }
    }
    
    return frame;
  }

  
  @Override
  public synchronized void fix(Frame frame) {
    frame.fix();
    CFDCFrame target = (CFDCFrame)frame;
    if (target.list == NORMAL) {
      normal.touch(target);
    } else {
      if (target.list == CLEAN) {
        clean.remove(target);
      } else {
        // Unlike the victim path, removeFrame reorders the cluster; ts is left unchanged here, so
        // the cluster's age keeps growing.
        dirty.removeFrame(target);
      }
      
      target.list = NORMAL;
      normal.addFirst(target);
      
      CFDCFrame last = (CFDCFrame)normal.peekLast();
      normal.remove(last);
      if (!last.isDirty()) {
        last.list = CLEAN;
        clean.addFirst(last);
      } else {
        last.list = DIRTY;
        dirty.addFrame(last);
      }
    }
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  final static class CFDCFrame extends Frame implements Node {
    
    byte list;
    int clusterSize;
    /**
     * Page 13 with clusterSize 4 gives cluster 3, shared with pages 12, 14 and 15.
     */
    public int getClusterNo() {
      return getPageNo() / clusterSize;
    }
    private Node prev;
    private Node next;
    
    public Node getNext() {
      return next;
    }
    public Node getPrev() {
      return prev;
    }
    public void setNext(Node next) {
      this.next = next;
    }
    public void setPrev(Node prev) {
      this.prev = prev;
    }
  }
  
  
  
  /**
   * ts is the area time at creation; sum starts at 1 and grows by the page gap between each added
   * frame and the one added before it.
   */
  static class Cluster extends NodeImpl {
    private long ts;
    private int clusterNo;
    private long sum = 0;
    private DoublyLinkedList cFrames = new DoublyLinkedList();
    private boolean chosen = false;
    public Cluster(int clusterNo, long ts) {
      this.clusterNo = clusterNo;
      this.ts = ts;
    }
    void add(CFDCFrame frame) {
      cFrames.addFirst(frame);
      if (cFrames.size() == 1) {
        sum = 1;
      } else {
        sum += Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
      }
    }
    void remove(CFDCFrame frame) {
      // A list of one or two frames drops to at most one, whose sum is 1 whatever was removed.
      if (cFrames.size() <= 2) {
        sum = 1;
      } else if (frame == cFrames.peekLast()) {
        // Removing the tail drops only its link to the frame added after it: tail 8 under 9 and 11
        // leaves 4 - 1 = 3.
        sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getPrev()).getPageNo());
      } else if (frame == cFrames.peekFirst()) {
        sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
      } else {
        sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
        sum -= Math.abs(frame.getPageNo() - ((CFDCFrame)frame.getPrev()).getPageNo());
        sum += Math.abs(((CFDCFrame)frame.getPrev()).getPageNo() - ((CFDCFrame)frame.getNext()).getPageNo());
      }
      cFrames.remove(frame);
    }
    double getPriority(long now) {
      // Frames count in squared, so doubling the frame count at equal sum and age divides priority
      // by four.
      return (double)sum / (cFrames.size() * cFrames.size() * (now - ts));
    }
    int size() {
      return cFrames.size();
    }
    CFDCFrame getVictim() {
      CFDCFrame frame = null;
      if (cFrames.size() > 0) {
        frame = (CFDCFrame)cFrames.peekLast();
        for (;frame != null && frame.isFixed(); 
        frame = (CFDCFrame)frame.getPrev());
      }
      return frame;
    }
  }
  
  static class ClusterArea {
    long globaltime = 0;
    DoublyLinkedList clusters = new DoublyLinkedList();
    private Map<Integer, Cluster> clusterNoToCluster = new HashMap<Integer, Cluster>();
    private int frameCnt;
    
    int getSize() {
      return frameCnt;
    }
    
    /**
     * Returns null when every cluster has only fixed frames; otherwise the cluster nearest the
     * tail with an unfixed frame is marked chosen.
     */
    CFDCFrame getVictim() {
      CFDCFrame frame = null;
      if (clusters.size() > 0) {
        Cluster cluster = (Cluster)clusters.peekLast();
        for (;cluster != null;cluster = (Cluster)cluster.getPrev()) {
          frame = cluster.getVictim();
          if (frame != null) {
            cluster.chosen = true;
            break;
          }
        }
      }
      return frame;
    }
    
    void addFrame(CFDCFrame frame) {
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      if (cluster == null) {
        cluster = new Cluster(frame.getClusterNo(), globaltime);
        clusters.addFirst(cluster);
        clusterNoToCluster.put(frame.getClusterNo(), cluster);
      }
      cluster.add(frame);
      // globaltime counts dirty insertions and is the now for every priority comparison, so each
      // insertion ages all clusters by one step.
      ++globaltime;
      ++frameCnt;
      maintainPriorityQueue(cluster);
    }
    
    /**
     * Chosen clusters are left in place; moving down stops in front of a chosen successor.
     */
    private void maintainPriorityQueue(Cluster cluster) {
      if (cluster.chosen) {
        return;
      }
      
      Cluster next = (Cluster)cluster.getNext();
      Cluster prev = (Cluster)cluster.getPrev();
      
      double priority = cluster.getPriority(globaltime);
      
      if (prev != null && priority > prev.getPriority(globaltime)) {
        while (prev != null && !(priority <= prev.getPriority(globaltime))) {
          clusters.remove(cluster);
          clusters.insertBefore(prev, cluster);
          prev = (Cluster)cluster.getPrev();
        }
      } else if (next != null && priority < next.getPriority(globaltime)) {
        while (next != null && !next.chosen && !(priority >= next.getPriority(globaltime))) {
          clusters.remove(next);
          clusters.insertBefore(cluster, next);
          next = (Cluster)cluster.getNext();
        }
      }
    }
    
    public void removeFrame(CFDCFrame frame) {
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      cluster.remove(frame);
      if (cluster.size() == 0) {
        clusters.remove(cluster);
        clusterNoToCluster.remove(Integer.valueOf(cluster.clusterNo));
      }
      
      --frameCnt;
      
      maintainPriorityQueue(cluster);
    }
    
    /**
     * Unlike removeFrame, no reordering runs after a victim is taken, so the chosen cluster keeps
     * its position.
     */
    public void removeVictim(CFDCFrame frame) {
      Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
      cluster.remove(frame);
      if (cluster.size() == 0) {
        clusters.remove(cluster);
        clusterNoToCluster.remove(Integer.valueOf(cluster.clusterNo));
      }
      --frameCnt;
    }
    
    public void prtStatus() {
      System.out.format("frames: %s, clusters: %s %n", frameCnt, clusters.size());
    }
  }
}
