package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

public final class ADLRU3 extends AbstractPolicy {

  /**
   * Buffer policy with two lists:
   * 1) the cold list LC receives every page on its first reference;
   * 2) the hot list LH contains pages that have been referenced again while in the buffer.
   * <p>
   * As long as LC is larger than its minimum size, victims are taken from LC, otherwise from LH.
   * Within a list, the last clean page is preferred; if there is none, the list is scanned from
   * its tail, giving referenced pages a second chance.
   */

  DoublyLinkedList     lh;                  // hot list LH
  DoublyLinkedList     lc;                  // cold list LC

  ADLRUFrame           fch;                 // first clean element in LH
  ADLRUFrame           fcc;                 // first clean element in LC

  int                  minLC;               // minimum size of LC
  LinkedList<ADLRUFrame> frames;              // all frames of the buffer
  LinkedList<ADLRUFrame> freeFrames;

  public ADLRU3(int size, double lcRatio) {
    Logger.getLogger(getClass()).info(String.format("buffersize: %s, minLC: %f%n", size, lcRatio));
    // Truncated toward zero, e.g. size 100 and ratio 0.25 give minLC 25; while LC holds more than
    // this, victims come from LC.
    minLC = (int) (size * lcRatio);
    lh = new DoublyLinkedList();
    lc = new DoublyLinkedList();
    frames = new LinkedList<ADLRUFrame>();
    freeFrames = new LinkedList<ADLRUFrame>();
    for (int i = 0; i < size; i++) {
      ADLRUFrame f = new ADLRUFrame(i);
      frames.add(f);
      freeFrames.add(f);
    }
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  @Override
  public Frame getVictim() {
    ADLRUFrame victim = null;
    if (freeFrames.size() > 0) { // check for free frames first
      victim = freeFrames.removeFirst();
    } else if (lc.size() > minLC) { // if lc exceeds min size
      if (fcc != null) { // use fcc if possible
        victim = fcc;
        // The replacement clean pointer must be found before removeNodeFrom unlinks the victim,
        // since the search starts from the victim's own prev link.
        fcc = findPrevFC(fcc, lc);
        removeNodeFrom(victim, lc);
      } else { // otherwise scan LC from its tail
        ADLRUFrame f = (ADLRUFrame) lc.peekLast();
        Node prev;
        while (f != null) {
          prev = f.getPrev();
          if (!f.isFixed()) {
            if (!f.refered) {
              victim = f;
              removeNodeFrom(victim, lc);
              break;
            } else { // referenced before: second chance
              lc.touch(f);
              f.refered = false;
            }
          }
          f = (ADLRUFrame) prev;
        }
      }
    } else { // lc does not exceed min size -> choose page from lh
      if (fch != null && !fch.isFixed()) { // use fch if possible
        victim = fch;
        fch = findPrevFC(fch, lh);
        removeNodeFrom(victim, lh);
      } else { // Otherwise, scan lh from its tail
        ADLRUFrame f = (ADLRUFrame) lh.peekLast();
        Node prev;
        while (f != null) {
          // touch moves the frame to the head, which would change its prev link; reading prev
          // first keeps the scan walking toward the head of the list.
          prev = f.getPrev(); // taken before touch() moves the frame

          if (!f.isFixed()) {
            if (!f.refered) {
              victim = f;
              removeNodeFrom(victim, lh);
              break;
            } else
            // referenced before: move to the front and clear the bit
            {
              lh.touch(f);
              f.refered = false;
            }
          }
          f = (ADLRUFrame) prev;
        }
      }
    }

    // Only a frame taken from the free pool reaches here with no list; victims taken from LC or LH
    // were unlinked by removeNodeFrom, so they also get list null and are re-inserted at the head
    // of LC as a fresh first reference.
    if (victim != null && victim.list == null) { // the victim is in no list yet
      victim.list = lc;
      lc.addFirst(victim);
      if (fcc == null && !victim.isDirty())
        fcc = victim;
    }
    if (victim == null)
      System.err.println("panic! no free frames");
    // Every frame is in exactly one of LC, LH or the free pool, so the three sizes must add up to
    // the buffer size.
    assert(lc.size() + lh.size() + freeFrames.size()  == frames.size()) : String.format("invalid size lc: %s, lh: %s", lc.size(), lh.size());

    return victim;
  }

  private void removeNodeFrom(ADLRUFrame f, DoublyLinkedList list) {
    list.remove(f);
    f.list = null;
  }

  /**
   * Walks toward the list head from fc and returns the first clean frame, or null when every frame
   * before fc is dirty.
   */
  private ADLRUFrame findPrevFC(ADLRUFrame fc, DoublyLinkedList list) {
    Node prev = fc.getPrev();
    while (prev != null) {
      if (!((ADLRUFrame) prev).isDirty())
        return (ADLRUFrame) prev;
      prev = prev.getPrev();
    }
    return null;
  }

  @Override
  public void fix(Frame frame) {
    frame.fix(); // increment fix counter
    ADLRUFrame af = (ADLRUFrame) frame;
    // A frame fixed without a prior getVictim call is taken out of the free pool and entered in LC
    // before the promotion below.
    if (af.list == null) {
      freeFrames.remove(af);
      af.list = lc; // LC set by default
      lc.addFirst(af);
      if (fcc == null && !af.isDirty())
        fcc = af;
    }

    // A second reference promotes an LC page to the head of LH; a page already in LH is only moved
    // to its head.
    if (af.list == lh) {
      // Before the frame moves, the clean pointer steps to the next clean page nearer the head, so
      // it never points at a page that has left its place.
      if (af == fch)
        fch = findPrevFC(fch, lh);
      lh.touch(af);
    } else {
      assert(af.list == lc) : "wrong assumption";
      if (fcc == af)
        fcc = findPrevFC(fcc, lc);

      removeNodeFrom(af, lc);
      af.list = lh;
      lh.addFirst(af);
      if (fch == null && !af.isDirty())
        fch = af;
    }

    af.refered = true;
    assert(lc.size() + lh.size() + freeFrames.size() == frames.size()) : "invalid size";
  }

  @Override
  public void pageUpdated(Frame frame) {
    // A page that became dirty can no longer serve as the clean pointer; resetting to null makes
    // getVictim fall back to the tail scan.
    if (frame == fch)
      fch = null;
    else if (frame == fcc)
      fcc = null;
  }

  final class ADLRUFrame extends Frame implements Node {
    int    id;                               // frame id
    boolean                refered;                          // referenced since the bit was last cleared
    DoublyLinkedList             list;                             // the list containing this page
    private Node prev, next; // for implementing list
    
    ADLRUFrame(int id) {
      this.id = id;
    }

    @Override
    public synchronized void setModified(boolean modified) {
      super.setModified(modified);
      if(modified) {
        pageUpdated(this);
      }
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
