package xtc.server.propCtrl.buffer.impl.policy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jdsl.core.api.Locator;
import jdsl.core.api.PriorityQueue;
import jdsl.core.ref.ArrayHeap;
import jdsl.core.ref.ComparableComparator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;
import xtc.server.util.DoublyLinkedList.NodeImpl;

/**
 * Buffer policy with a priority area ordered by LRD and a window of pages
 * taken out of it. Clean pages of the window are evicted first; dirty pages
 * of the window are grouped into clusters of adjacent page numbers, and
 * victims are taken from the cluster with the lowest priority.
 */

public final class CFDC10 extends AbstractPolicy {

  protected int        window;                 // size of the window (clean and dirty area)
  LRD                  normal;                 // priority area ordered by LRD
  DoublyLinkedList     clean;                  // clean pages of the window
  ClusterArea          dirty;                  // dirty pages of the window, grouped by cluster
  private LinkedList<Frame> frames;              // all frames of the buffer
  long                 globalCount;
  private static int   clusterSize = 32;



  public CFDC10(int buffersize, double w, int clusterSz) {
    Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", buffersize, w, clusterSz));
    window = (int) (buffersize * w); // size of the window in pages.
    clusterSize = clusterSz;
    frames = new LinkedList<Frame>();
    clean = new DoublyLinkedList();
    for (int i = 0; i < window; i++) {
      CFDC10Frame f = new CFDC10Frame();
      f.list = clean;
      clean.addFirst(f);
      frames.add(f);
    }
    normal = new LRD(buffersize - window);
    dirty = new ClusterArea();
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.propCtrl.buffer.impl.AbstractPolicy#getVictim()
   */
  @Override
  public Frame getVictim() {
    // Victims are taken from the clean list first, otherwise from the dirty cluster area.
    // The victim is moved to the normal area and the lowest-priority page of the
    // normal area takes its place in the window.
    // Only if the window yields no unfixed page, the normal area is consulted.
    
    CFDC10Frame pick = null; // determine the victim
    if (clean.size() > 0) {
      pick = (CFDC10Frame) clean.peekLast();
      // Fixed clean pages are skipped toward the head; if all are fixed, pick stays null and even
      // a non-empty dirty area is not tried.
      while (pick != null && pick.isFixed())
        pick = (CFDC10Frame) pick.getPrev();
    } else if(dirty.getSize() > 0) {
      pick = dirty.getVictim();
    }

    if (pick != null) { // found a window page that is not fixed
      // Dirty pages go through removeVictim, which unlinks without reordering clusters, unlike
      // removeFrame.
      if(pick.list == clean) {
        clean.remove(pick);
      } else {
        dirty.removeVictim(pick);
      }
      pick.list = normal; // move extra page to Normal
      pick.loc = null;
      // The window gave up a page to the normal area, so the lowest-priority page of the normal
      // area refills the window and both areas keep their sizes.
      compensate();
    } else { // window has no pages which are not fixed
      if (normal.size() > 0)
        pick = (CFDC10Frame) normal.getVictim();
      // the LRD area returns its unfixed page with the lowest priority, or null
    }

    return pick;
  }

  /*
   * Moves the lowest-priority page of the normal area to the clean list or
   * the dirty area. Called after a page has been moved into the normal area.
   */
  private void compensate() { // TODO: check how many pages are in the window
    // Called only right after a page entered the normal area, so the queue is not empty here.
    CFDC10Frame f = normal.removeLast(); // retrieve the
                                                      // one with
                                                      // lowest
                                                      // priority
    if (!f.isDirty()) { // insert it to the clean list
      f.list = clean;
      clean.addFirst(f);
    } else { // insert it to the dirty list
      f.list = dirty;
      dirty.addFrame(f);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * xtc.server.propCtrl.buffer.impl.AbstractPolicy#fix(xtc.server.propCtrl
   * .buffer.impl.Frame)
   */
  @Override
  public synchronized void fix(Frame frame) {
    CFDC10Frame f = (CFDC10Frame) frame;
    if (f.list == normal) {
      normal.fix(f);
    } else {
      frame.fix();
      // remove the page and put it on the normal list
      if (f.list == clean)
        clean.remove(f);
      else
        dirty.removeFrame(f);

      f.list = normal;
      normal.addFirst(f);
      compensate();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.propCtrl.buffer.impl.AbstractPolicy#getFrames()
   */
  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  final class LRD {

    private final int          poolSize; // the size of this list;
    private final PriorityQueue pq;           // the priority queue containing frames
                                        // from the LRDPolicy
    private LinkedList<CFDC10Frame> tmp;          // temporary list to hold elements
                                        // that cannot be evicted currently

    public LRD(final int PoolSize) {
      Logger.getLogger(getClass()).info(String.format("buffersize: %s%n", PoolSize));
      poolSize = PoolSize;
      pq = new ArrayHeap(new ComparableComparator(), poolSize, false);
      for (int i = 0; i < poolSize; i++) {
        CFDC10Frame f = new CFDC10Frame();
        // The outer field normal is still null while this constructor runs, so the frame points at
        // this instance directly.
        f.list = this; // normal is not assigned yet while this constructor runs
        frames.add(f);
        pqInsert(f, pq);
      }

      // Starting the clock at poolSize keeps globalCount - fetchTime from being zero for the
      // initial frames unless they were fetched at that time.
      globalCount = poolSize;
      tmp = new LinkedList<CFDC10Frame>();
    }

    public int size() {
      return pq.size();
    }

    private final void pqInsert(CFDC10Frame frame, PriorityQueue pq) {
      frame.loc = pq.insert(frame, frame);
    }

    /*
     * Returns the unfixed page with the lowest priority.
     */
    public final Frame getVictim() {
      CFDC10Frame f = null;
      // Fixed frames are parked in tmp and put back afterwards, so no frame is lost from the queue
      // while searching for an unfixed one.
      CFDC10Frame tmpframe = (CFDC10Frame) pq.removeMin();
      while (tmpframe != null) {
        tmp.addLast(tmpframe);
        if (!tmpframe.isFixed()) {
          // The unfixed frame is taken back out of tmp so it is not re-inserted with the fixed
          // ones.
          f = tmp.removeLast();
          break;
        } else {
          tmpframe = (CFDC10Frame) pq.removeMin();
        }
      }

      // re-insert the pages back into the pq
      while (tmp.size() > 0) {
        pqInsert(tmp.removeLast(), pq);
      }

      if (f != null)
        f.loc = null; // no longer in the queue
      return f;
    }

    public final void fix(Frame fr) {
      fr.fix(); // rather a reference
      CFDC10Frame f = (CFDC10Frame) fr;
      // A null locator means the frame came in from the window or was evicted, so its fetch time
      // and reference count start over.
      if (f.loc == null) { // not in a queue, but referenced
        f.fetchTime = globalCount;
        f.refCount = 1;
        pqInsert(f, pq);
      } else { // in a queue, thus update node
        f.refCount++;
        // The key object is the frame itself; replaceKey makes the heap re-sort it after refCount
        // has changed.
        pq.replaceKey(f.loc, f);
      }
      globalCount++;
    }

    public final void addFirst(CFDC10Frame f) {
      f.refCount++;
      pqInsert(f, pq);
    }

    public final CFDC10Frame removeLast() {
      CFDC10Frame f = (CFDC10Frame) pq.removeMin();
      if (f != null)
        f.loc = null;
      return f;
    }
  }


  private static class Cluster extends NodeImpl {
    private long                 ts;          // time of the creation of the cluster
    private int                  clusterNo;
    private long                 sum = 0;     // page distance aggregate sum
    private DoublyLinkedList cFrames;     // frames in the cluster
    private boolean              chosen;      // true once a victim was taken from this cluster

    public Cluster(int clusterNo, long currentTime) {
      cFrames = new DoublyLinkedList();
      chosen = false;
      this.clusterNo = clusterNo;
      ts = currentTime;
    }

    void add(CFDC10Frame f) {
      cFrames.addFirst(f);
      // The sum starts at 1 rather than 0 so a single-page cluster never has priority zero; each
      // later page adds its page-number distance to the previous head, e.g. pages 5, 8, 6 give 1 +
      // 3 + 2 = 6.
      if(cFrames.size() == 1)
        sum = 1;
      else
        sum += Math.abs(f.getPageNo() - ((CFDC10Frame)(f.getNext())).getPageNo());
    }

    void remove(CFDC10Frame f) {
      // with at most two frames the sum is reset to 1; otherwise the distances
      // to the neighbours of f are replaced by the distance between those neighbours
      if(cFrames.size() <= 2)
        sum = 1;  
      else if(f == cFrames.peekLast())
        sum -= Math.abs(f.getPageNo() - ((CFDC10Frame)(f.getPrev())).getPageNo());
      else if(f == cFrames.peekFirst())
        sum -= Math.abs(f.getPageNo() - ((CFDC10Frame)(f.getNext())).getPageNo());
      else {
        // For a middle frame the two neighbour distances are replaced by their direct distance,
        // e.g. neighbours 4 and 9 around 6 change the sum by -2 - 3 + 5.
        sum -= Math.abs(f.getPageNo() - ((CFDC10Frame)(f.getNext())).getPageNo());
        sum -= Math.abs(f.getPageNo() - ((CFDC10Frame)(f.getPrev())).getPageNo());
        sum += Math.abs(((CFDC10Frame)(f.getPrev())).getPageNo() - ((CFDC10Frame)(f.getNext())).getPageNo());
      }
      cFrames.remove(f);
    }

    /**
     * Priority is the distance sum divided by the squared size and the age, so large, dense, old
     * clusters rank lowest; e.g. sum 4, 3 pages, age 2 gives 4 / 18.
     */
    double getPriority(long gt) {
      return (double) sum / ((cFrames.size() * cFrames.size())* (gt - ts));
    }

    int size() {
      return cFrames.size();
    }

    CFDC10Frame getVictim() {
      CFDC10Frame victim = null;
      if (cFrames.size() > 0) {
        victim = (CFDC10Frame) cFrames.peekLast();
        while (victim != null && victim.isFixed())
          victim = (CFDC10Frame) victim.getPrev();
      }
      return victim;
    }
  }

  private static class ClusterArea {
    long                         globaltime = 0;
    private DoublyLinkedList clusters;           // the clusters, ordered by priority
    private Map<Integer, Cluster> clusterNoToCluster; // cluster number to cluster

    private int                  frameCnt;

    int getSize() {
      return frameCnt;
    }

    ClusterArea() {
      clusters = new DoublyLinkedList();
      clusterNoToCluster = new HashMap<Integer, Cluster>();
    }

    CFDC10Frame getVictim() {
      CFDC10Frame victim = null;
      Cluster currentCluster;
      // The list tail holds the lowest priority; if its pages are all fixed, the search moves
      // toward the head.
      if (clusters.size() > 0) {
        currentCluster = (Cluster) clusters.peekLast();
        while (currentCluster != null) {
          victim = currentCluster.getVictim();
          if (victim != null) {
            // A cluster once chosen is no longer repositioned by maintainPriorityQueue and is not
            // passed by others moving toward the tail.
            currentCluster.chosen = true;
            return victim;
          }
          currentCluster = (Cluster) currentCluster.getPrev();
        }
      }
      return victim;
    }

    void addFrame(CFDC10Frame f) {
      Cluster cf = clusterNoToCluster.get(f.getClusterNo());
      if (cf == null) {
        cf = new Cluster(f.getClusterNo(), globaltime);
        clusters.addFirst(cf);
        clusterNoToCluster.put(f.getClusterNo(), cf);
      }
      cf.add(f);
      globaltime++;
      frameCnt++;
      maintainPriorityQueue(cf);
    }

    private void maintainPriorityQueue(Cluster cf) {
      if(cf.chosen)
        return;
      Cluster nextCluster = (Cluster) (cf.getNext());
      Cluster prevCluster = (Cluster) (cf.getPrev());
      double curPrio = cf.getPriority(globaltime);
      // A higher priority moves the cluster toward the head, a lower one toward the tail, stopping
      // at the first neighbour that keeps the order.
      if ((prevCluster != null) && (curPrio > prevCluster.getPriority(globaltime))) {
        while (prevCluster != null) {
          if (curPrio <= prevCluster.getPriority(globaltime))
            break;
          clusters.remove(cf);
          clusters.insertBefore(prevCluster, cf);
          prevCluster = (Cluster) (cf.getPrev());
        }
      } else if ((nextCluster != null) && (curPrio < nextCluster.getPriority(globaltime))) {
        while (nextCluster != null) {
          if (nextCluster.chosen || curPrio >= nextCluster.getPriority(globaltime))
            break;
          clusters.remove(nextCluster);
          clusters.insertBefore(cf, nextCluster);
          nextCluster = (Cluster) (cf.getNext());
        }
      }
    }

    public void removeFrame(CFDC10Frame f) {
      Cluster cf = clusterNoToCluster.get(f.getClusterNo());
      cf.remove(f);
      if (cf.size() == 0) {
        clusters.remove(cf);
        clusterNoToCluster.remove(cf.clusterNo);
      }
      frameCnt--;
      // When the cluster just became empty it is already unlinked, so it is not repositioned.
      if (cf.size() > 0)
        maintainPriorityQueue(cf);
    }
    public void removeVictim(CFDC10Frame f) {
      Cluster cf = clusterNoToCluster.get(f.getClusterNo());
      cf.remove(f);
      if (cf.size() == 0) {
        clusters.remove(cf);
        clusterNoToCluster.remove(cf.clusterNo);
      }
      frameCnt--;
    }

    public void prtStatus() {
      System.out.format("frames: %s, clusters: %s %n", frameCnt, clusters.size());
    }
  }

  final class CFDC10Frame extends Frame implements Comparable<CFDC10Frame>, Node {
    Object               list;                 // list that the frame resides in
    private long         fetchTime;           // page fetch timestamp
    private long         refCount;            // page reference count
    private Locator      loc;                 // location of page when in the priority queue
    private Node         prev, next;

    /**
     * Compares the references per elapsed time since fetch.
     */
    @Override
    public int compareTo(CFDC10Frame f) {
      long gt1 = globalCount - fetchTime;
      // A frame fetched at the current count has zero elapsed time; it sorts above any other, so
      // new pages are never the minimum.
      long gt2 = globalCount - f.fetchTime;
      if (gt1 == 0 && gt2 == 0)
        return 0;
      if (gt1 == 0)
        return 1;
      if (gt2 == 0)
        return -1;
      double j = (double) refCount / gt1;
      double i = (double) f.refCount / gt2;
      if (j < i)
        return -1;
      else if (j > i)
        return 1;
      return 0;
    }

    public int getClusterNo() {
      // Pages with the same quotient share a cluster, e.g. with size 32 pages 64 to 95 form
      // cluster 2.
      return this.getPageNo() / clusterSize;
    }

    @Override
    public Node getNext() {
      return next;
    }

    @Override
    public Node getPrev() {
      return prev;
    }

    @Override
    public void setNext(Node node) {
      next = node;
    }

    @Override
    public void setPrev(Node node) {
      prev = node;
    }

  }
}
