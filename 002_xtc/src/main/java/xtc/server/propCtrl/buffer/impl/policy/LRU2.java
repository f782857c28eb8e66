/*
 * Keeps buffer frames in one recency list and picks replacement victims from its tail. Each fix
 * marks the frame fixed and touches it in the list. getVictim walks from the tail toward the head
 * through getPrev and returns the first unfixed frame, or null when every frame is fixed. The
 * frames list handed out by getFrames is separate from the recency list and keeps the order set by
 * the constructor.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

/**
 * A simple LRU.
 *
 */
public final class LRU2 extends AbstractPolicy {

    protected DoublyLinkedList list;

    protected LRUFrame lru;

    protected LRUFrame mru;

    private LinkedList<LRUFrame> frames;

    /**
     * Appends each new frame to the tail of list but prepends it to frames, so the two orders are
     * reversed: with size 3, list holds f0,f1,f2 while frames holds f2,f1,f0. This makes
     * getFrames().get(0) the first victim.
     */
    public LRU2(int bufferSize) {
        Logger.getLogger(getClass()).info(String.format("buffersize: %s%n",
                                                        bufferSize));
        frames = new LinkedList<LRUFrame>();
        list = new DoublyLinkedList();
        for (int i = 0; i < bufferSize; i++) {
            list.addLast(new LRUFrame());
            frames.addFirst((LRUFrame) list.peekLast());
        }
    }

    /**
     * Keeps the given order in both lists, so the last element of frames starts as the tail of the
     * recency list.
     */
    LRU2(LinkedList<LRUFrame> frames) {
        this.frames = frames;
        list = new DoublyLinkedList();
        for (LRUFrame n : frames) {
            list.addLast(n);
        }
    }

    @Override
    public Frame getVictim() {
        LRUFrame f = null;
        f = (LRUFrame) list.peekLast();

        while (f != null) {
            if (!f.isFixed()) {
                break;
            }
            f = (LRUFrame) f.getPrev();
        }
        return f;
    }

    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }
    
    @Override
    public synchronized void fix(Frame frame) {
        frame.fix();
        list.touch((LRUFrame)frame);
    }    

    synchronized void addMru(LRUFrame frame) {
        list.addFirst(frame);
    }

    synchronized LRUFrame removeLru() {
        LRUFrame f = (LRUFrame) list.peekLast();
        list.remove(f);
        return f;
    }

    static final class LRUFrame extends Frame implements DoublyLinkedList.Node {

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
            this.next = next;
        }

        @Override
        public void setPrev(DoublyLinkedList.Node prev) {
            this.prev = prev;
        }

    }
}
