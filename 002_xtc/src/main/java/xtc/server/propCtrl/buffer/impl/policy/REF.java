/*
 * Splits the frames into three LRU-ordered areas: the main list lru, the victim window vw and the
 * victim block pages vb.vp. Each frame records its current area in its list field. fix promotes a
 * frame from vw or vb.vp to the head of lru, after which compensate pushes the tail of lru down so
 * that lru keeps its size. getVictim first takes frames from the tail of vw during the first
 * frames calls. After that it prefers unfixed frames in vb.vp, then in vw, and last in lru. vb.vp
 * is refilled from vw whenever it is empty, taking the pages of the blocks with the most pages in
 * vw.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

/**
 * LRU-based implementation of a redundancy elimination filter. The buffer pool
 * is split up into three areas: the main LRU list, the victim window and the
 * victim block cache, which holds pages of the blocks chosen on refill.
 * </br> All three areas are organized according to LRU.
 */
public final class REF extends AbstractPolicy {
    VictimBlocks vb;

    DoublyLinkedList lru;

    DoublyLinkedList vw;

    List<REFFrame> frames;

    /**
     * Counts getVictim calls still served by the start-up path; it begins at the frame count.
     */
    int freeFrames;

    int blockSize;

    public REF(int frames, double percentageVictimWindow, int maxVictimBlocks,
            int blockSize) {
        this.vb = new VictimBlocks(maxVictimBlocks);
        this.frames = new LinkedList<REFFrame>();
        this.lru = new DoublyLinkedList();
        this.vw = new DoublyLinkedList();
        // Example: 10 frames at 0.2 give size_vw 2, so frames 0 to 7 go to lru and frames 8 and 9
        // go to vw.
        int size_vw = (int) (frames * percentageVictimWindow);
        for (int i = 0; i < frames; i++) {
            REFFrame f = new REFFrame();
            if (i < frames - size_vw) {
                f.list = lru;
                lru.addLast(f);
            }
            else {
                f.list = vw;
                vw.addLast(f);
            }
            this.frames.add(f);
        }
        this.blockSize = blockSize;
        this.freeFrames = frames;
    }

    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }

    @Override
    public Frame getVictim() {
        REFFrame f = null;
        // Start-up path: the tail of vw moves to the head of lru and the tail of lru drops to the
        // head of vw, so both areas keep their sizes. Fixed state is not checked here.
        if (freeFrames > 0) {
            f = (REFFrame) vw.peekLast();
            vw.remove(f);
            f.list = lru;
            lru.addFirst(f);
            Node n = lru.peekLast();
            lru.remove(n);
            ((REFFrame) n).list = vw;
            vw.addFirst(n);
            freeFrames--;
            return f;
        }

        // An empty vb.vp is refilled first. If refill finds no pages, f starts null and the scan
        // falls through to vw.
        if (vb.vp.size() == 0) {
            vb.refill();
        }

        f = (REFFrame) vb.vp.peekLast();
        while (f != null) {
            if (!f.isFixed()) {
                break;
            }
            f = (REFFrame) f.getPrev();
        }
        if (f != null) {
            vb.remove(f);
            f.list = lru;
            lru.addFirst(f);
            compensate();
            return f;
        }
        else {
            f = (REFFrame) vw.peekLast();
        }
        while (f != null) {
            if (!f.isFixed()) {
                break;
            }
            f = (REFFrame) f.getPrev();
        }
        if (f != null) {
            vw.remove(f);
            f.list = lru;
            lru.addFirst(f);
            compensate();
            return f;
        }
        else {
            // Frames chosen from lru stay in lru and are only touched, so no compensation follows.
            f = (REFFrame) lru.peekLast();

        }

        while (f != null) {

            if (!f.isFixed()) {
                lru.touch(f);
                return f;
            }
            f = (REFFrame) f.getPrev();
        }
        return null;
    }

    @Override
    public void fix(Frame frame) {
        REFFrame f = (REFFrame) frame;
        f.fix();
        
        // A frame already in lru is only touched. A frame from another area enlarges lru, so
        // compensate moves one frame back out.
        if (f.list == lru) {
            lru.touch(f);
        }
        else {
            if (f.list == vw) {
                vw.remove(f);
            }
            else {
                vb.remove(f);
            }
            f.list = lru;
            lru.addFirst(f);
            compensate();
        }
    }

    /**
     * Moves the tail of lru into vb.vp when its page belongs to a chosen block, and otherwise to
     * the head of vw.
     */
    private void compensate() {
        REFFrame last = (REFFrame) lru.peekLast();
        lru.remove(last);
        if (vb.check(last)) {
            vb.add(last);
            last.list = vb.vp;
        }
        else {
            vw.addFirst(last);
            last.list = vw;
        }

    }

    protected class VictimBlocks {
        int maxBlockCnt;

        /**
         * Keys are the chosen block numbers and values the number of their pages now in vp. A key
         * with count 0 can exist right after refill.
         */
        Map<Integer, Integer> pageCounts;

        DoublyLinkedList vp;

        VictimBlocks(int maxBlockCnt) {
            this.maxBlockCnt = maxBlockCnt;
            pageCounts = new HashMap<Integer, Integer>(maxBlockCnt);
            this.vp = new DoublyLinkedList();
        }

        /**
         * Counts pages per block across vw, skipping frames without a page, picks up to
         * maxBlockCnt blocks with the highest counts, and moves every vw frame of those blocks
         * into vp. Example with blockSize 4 and maxBlockCnt 1: pages 8, 9, 10 and 13 give block 2
         * three pages and block 3 one, so pages 8 to 10 move to vp with count 3.
         */
        void refill() {
            if (!pageCounts.isEmpty() || vp.size() > 0) {
                Logger.getLogger(getClass())
                        .warn("refilling non-empty VictimBlocks");
            }
            Map<Integer, Integer> blockCounts = new HashMap<Integer, Integer>();
            REFFrame f = (REFFrame) vw.peekLast();

            while (f != null) {
                if (f.getPageID() == null) {
                    f = (REFFrame) f.getPrev();
                    continue;
                }
                int block = f.getBlockNo(blockSize);
                if (blockCounts.get(block) == null) {
                    blockCounts.put(block, 1);
                }
                else {
                    blockCounts.put(block, blockCounts.get(block) + 1);
                }
                f = (REFFrame) f.getPrev();
            }
            List<Map.Entry<Integer, Integer>> list = new LinkedList<Map.Entry<Integer, Integer>>(
                    blockCounts.entrySet());
            Comparator<Map.Entry<Integer, Integer>> c = new Comparator<Map.Entry<Integer, Integer>>() {

                @Override
                public int compare(Entry<Integer, Integer> o1,
                        Entry<Integer, Integer> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }

            };
            for (int i = 0; i < maxBlockCnt && list.size() != 0; i++) {
                Map.Entry<Integer, Integer> max = Collections.max(list, c);
                pageCounts.put(max.getKey(), 0);
                list.remove(max);
            }

            Node next = vw.peekLast();
            while (next != null) {

                // The predecessor is saved first because removing next from vw relinks it.
                Node tmp = next.getPrev();
                if (check((REFFrame) next)) {
                    vw.remove(next);
                    add((REFFrame) next);
                    ((REFFrame) next).list = vb.vp;
                }
                next = tmp;
            }

        }

        /**
         * Decrements the block's count and drops its key once the block's last page leaves vp, so
         * the block no longer draws pages in. When vp empties, getVictim refills it.
         */
        void remove(REFFrame f) {
            Integer r = pageCounts.get(f.getBlockNo(blockSize));
            vp.remove(f);
            if (r > 1) {
                pageCounts.put(f.getBlockNo(blockSize), r - 1);
            }
            else {
                pageCounts.remove(f.getBlockNo(blockSize));
            }
        }

        /**
         * True only for a frame holding a page whose block is a chosen key in pageCounts.
         */
        boolean check(REFFrame f) {
            if (f.getPageID() == null) {
                return false;
            }
            Integer c = pageCounts.get(f.getBlockNo(blockSize));
            if (c == null) {
                return false;
            }
            else {
                return true;
            }
        }

        /**
         * Callers first confirm with check that the block is a key, since its count is read into
         * an int.
         */
        void add(REFFrame f) {
            int r = pageCounts.get(f.getBlockNo(blockSize));
            pageCounts.put(f.getBlockNo(blockSize), r + 1);
            vp.addFirst(f);

        }
    }

    static final class REFFrame extends Frame implements Node {

        private Node prev;

        private Node next;

        private Object list;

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

        /**
         * Integer division: page 13 with blockSize 4 is block 3.
         */
        int getBlockNo(int blockSize) {
            return getPageNo() / blockSize;
        }

    }
}
