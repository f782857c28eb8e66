/*
 * Chooses victims by scanning frames from the tail of a recency list, giving dirty frames a second
 * pass before they are replaced. getVictim is the only method that reorders the list: each frame
 * it visits moves to the head, so the scan keeps cycling through the tail. fix marks a frame fixed
 * and clears its cold mark, so a dirty frame that is referenced again survives one more pass.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

public final class LRUWSR extends AbstractPolicy {

    DoublyLinkedList lru;

    LinkedList<LRUWSRFrame> frames;

    public LRUWSR(int size) {
        Logger.getLogger(getClass()).info(String.format("buffersize: %s%n",
                                                        size));
        lru = new DoublyLinkedList();
        frames = new LinkedList<LRUWSRFrame>();
        for (int i = 0; i < size; i++) {
            LRUWSRFrame f = new LRUWSRFrame();
            lru.addLast(f);
            frames.add(f);
        }
    }

    @Override
    public Frame getVictim() {
        LRUWSRFrame f = (LRUWSRFrame) lru.peekLast();
        int fixedFrames = 0;
        
        // fixedFrames counts fixed frames seen in a row since a frame was last marked cold. When
        // it equals the frame count, a whole lap held only fixed frames and the loop ends with
        // null.
        while (fixedFrames < frames.size()) {
            if (!f.isFixed()) {
                if(!f.isDirty()){
                    break;
                }
                else if(f.cold){
                    break;
                }
                else{
                    // A dirty frame that is not yet cold is marked and skipped. If it is still
                    // unfixed and has not been fixed again when the scan returns to it, it is
                    // chosen.
                    f.cold = true;
                    fixedFrames = 0;
                }
            }
            else {
               fixedFrames++;
            }
            // The predecessor is read before touch because touch relinks f.
            Node nf = f.getPrev();
            lru.touch(f);
            f = (LRUWSRFrame) nf;
        }
        if (fixedFrames == frames.size()) {
            System.err.println("panic all frames fixed");
            f = null;
        }
        else {
            lru.touch(f);
        }
        return f;
    }

    @Override
    public void fix(Frame frame) {
        frame.fix();
        LRUWSRFrame f = (LRUWSRFrame)frame;
        f.cold = false;
    }
    
    

    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }

    static final class LRUWSRFrame extends Frame implements Node {
        

        boolean cold;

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

}
