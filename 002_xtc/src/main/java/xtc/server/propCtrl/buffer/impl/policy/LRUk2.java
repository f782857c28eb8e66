/*
 * Chooses victims by their k-th most recent reference time, keeping frames in a heap ordered by
 * LRUkFrame.compareTo. Each fix advances the logical clock globalCount and updates the page's
 * reference times in hist. getVictim pops frames in heap order, returns the first unfixed one
 * whose last reference lies more than CRP ticks back, and pushes the others back. The chosen frame
 * stays out of the heap with a null locator until fix is next called on it, which reinserts it.
 * Histories outlive their frames: once hist holds more than RIP entries, each further replacement
 * drops the history of the page replaced longest ago.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jdsl.core.api.Locator;
import jdsl.core.api.ObjectIterator;
import jdsl.core.api.PriorityQueue;
import jdsl.core.ref.ArrayHeap;
import jdsl.core.ref.ComparableComparator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * Implementation of the LRU-K algorithm.<br> This algorithm takes into account
 * the last k references when deciding on replacement.<br>
 * <br>
 * Computational overhead is in O(log n) .<br>
 *
 */
public final class LRUk2 extends AbstractPolicy {
    PriorityQueue frames;

    /**
     * Maps a page number to its last k reference times, oldest first, so peekFirst gives the k-th
     * most recent reference.
     */
    Map<Integer, LinkedList<Long>> hist;

    LinkedList<LRUkFrame> tmp;

    private final int poolSize;

    private long globalCount;

    int k = 2;

    long CRP = 1;

    /**
     * Set by the constructor to poolSize times its RIP argument. It is the hist size above which
     * old histories are dropped.
     */
    long RIP;

    /**
     * Page numbers in replacement order, used to find the oldest history to drop.
     */
    LinkedList<Integer> replacedPages;

    static final Logger logger = Logger.getLogger(LRUk2.class);

    public LRUk2(int poolSize, int k, long CRP, int RIP) {
        logger.info(String.format("poolSize: %s, k: %s, CRP: %s", poolSize, k,
                                  CRP));
        this.poolSize = poolSize;
        this.frames = new ArrayHeap(new ComparableComparator(), this.poolSize,
                                    false);
        for (int i = 0; i < poolSize; i++) {
            pqInsert(new LRUkFrame(), frames);
        }
        this.k = k;
        this.CRP = CRP;
        this.RIP = poolSize * RIP;
        hist = new HashMap<Integer, LinkedList<Long>>((int) this.RIP);
        replacedPages = new LinkedList<Integer>();
        globalCount = poolSize;
        tmp = new LinkedList<LRUkFrame>();
    }

    @Override
    public List<? extends Frame> getFrames() {
        List<Frame> list = new ArrayList<Frame>(frames.size());
        ObjectIterator it = frames.keys();
        while (it.hasNext()) {
            list.add((LRUkFrame) it.nextObject());
        }
        return list;
    }

    @Override
    public Frame getVictim() {
        Frame f = null;

        LRUkFrame p = (LRUkFrame) frames.removeMin();
        while (p != null) {
            tmp.addLast(p);
            if (!p.isFixed()) {
                // Example with CRP 1 and globalCount 10: a frame last fixed at 9 is skipped,
                // because 10 - 9 is not above 1, and one last fixed at 8 is chosen.
                if (globalCount - p.last > CRP) {
                    /** Found one */
                    f = tmp.removeLast();
                    if (f.getPageID() != null) {
                        /**
                         * Note: the page ID is null in the beginning; then
                         * replacedPages and hist must not be treated
                         */
                        replacedPages.addLast(f.getPageNo());

                        if (hist.size() > RIP) {
                            hist.remove(replacedPages.removeFirst());
                        }
                    }
                    break;
                }
            }
            p = (LRUkFrame) frames.removeMin();
        }
        /** Reinsert all dequeued pages */
        while (tmp.size() > 0) {
            pqInsert(tmp.removeLast(), frames);
        }
        // A null locator tells fix that the frame is outside the heap and must be inserted again.
        if (f != null) {
            ((LRUkFrame) f).loc = null;
        }

        return f;
    }

    private static final void pqInsert(LRUkFrame f, PriorityQueue frames) {
        f.loc = frames.insert(f, f);
    }

    @Override
    public final void fix(Frame frame) {
        globalCount++;
        frame.fix();
        LRUkFrame fr = (LRUkFrame) frame;
        // Only a frame returned by getVictim has a null locator, since the constructor inserts
        // every frame.
        if (fr.loc == null) {
            Integer pageNo = fr.getPageNo();
            LinkedList<Long> hEntry = hist.get(pageNo);
            /** history is created for each page read in */
            if (hEntry == null) {
                makeHistory(pageNo);
            }
            else {
                // Drops the oldest time and appends the new one, so the history keeps k entries.
                hEntry.removeFirst();
                hEntry.addLast(globalCount);
            }
            fr.last = globalCount;
            pqInsert(fr, frames);
        }
        else {
            final LinkedList<Long> h = hist.get(fr.getPageNo());
            if (h == null) {
                makeHistory(fr.getPageNo());
            }
            else if (globalCount - fr.last > CRP) {
                // Shifts the remaining times by the length of the finished correlated period.
                // Example with k 2: history 3,7, last 9, clock 12, CRP 1 gives corr 2; 3 is
                // dropped, 7 becomes 9 and 12 is appended, giving 9,12.
                long corr = fr.last - h.peekLast();
                h.removeFirst();
                /** correlated reference period passed? correct history */
                ListIterator<Long> it = h.listIterator();
                while (it.hasNext()) {
                    it.set(it.next() + corr);
                }
                h.addLast(globalCount);
            }
            fr.last = globalCount;
            // The frame's key changed, so replaceKey restores its position in the heap.
            frames.replaceKey(fr.loc, fr);
        }

    }

    /**
     * Starts a history with k-1 zero entries before the current time. For k of 2 or more its
     * oldest entry is therefore 0, and the page sorts ahead of pages with k real references.
     */
    private void makeHistory(Integer pageNo) {
        LinkedList<Long> hEntry = new LinkedList<Long>();
        hist.put(pageNo, hEntry);
        for (int i = 1; i < k; i++) {
            hEntry.addLast(0L);
        }
        hEntry.addLast(globalCount);
    }

    /**
     * Non-static so that compareTo can read hist; each frame serves as its own key in the heap.
     */
    final class LRUkFrame extends Frame implements Comparable<LRUkFrame> {

        /**
         * Clock value of the frame's most recent fix; getVictim uses it for the CRP test.
         */
        long last;

        Locator loc;

        /**
         * Returns < 0 if this has to be replaced before other
         */
        @Override
        public int compareTo(LRUkFrame other) {
            // Order: frames without a page first, then pages with no history, then the smaller
            // oldest history entry. Equal oldest entries compare as 0.
            if (pageID == null && other.pageID == null) {
                /** both not used */
                return 0;
            }
            if (pageID == null) {
                return -1;
            }
            if (other.pageID == null) {
                return 1;
            }
            LinkedList<Long> h1 = hist.get(getPageNo());
            LinkedList<Long> h2 = hist.get(other.getPageNo());
            /**
             * Frames without history come first; otherwise the oldest entry
             * of the history (the k-th last reference time) decides.
             */
            if (h1 == null && h2 == null) {
                return 0;
            }
            if (h1 == null) {
                return -1;
            }
            if (h2 == null) {
                return 1;
            }

            long t1 = h1.peekFirst();
            long t2 = h2.peekFirst();
            
            if (t1 == t2) {
                return 0;
            }
            if (t1 < t2) {
                return -1;
            }
            if (t1 > t2) {
                return 1;
            }
            if (last < other.last) {
                return -1;
            }
            if (last > other.last) {
                return 1;
            }
            return 0;
        }

    }
}
