package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

/**
 * Uses a {@link DoublyLinkedList LRU stack} to implement the CFLRU policy with the maximum frame preference
 * for clean frames. It employs a static window size indepedent of the current buffer usage.
 */
public final class CFLRU0 extends AbstractPolicy {
	protected int window;
	/**
	 * cleanf is the working set searched for victims and normal is the lru stack. cleanf always
	 * holds window frames because every move out of it is paired with a move in.
	 */
	DoublyLinkedList normal, cleanf;
	
	private LinkedList<Frame> frames;

	public CFLRU0(int bufferSize, double window) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f%n", bufferSize, window));
		// Truncated to whole frames: bufferSize 10 with window 0.25 gives 2 working-set frames and
		// leaves 8 in the lru stack.
		this.window = (int) (window * bufferSize);
		frames = new LinkedList<Frame>();
		cleanf = new DoublyLinkedList();
		for (int i = 0; i < this.window; ++i) {
			CFLRUFrame f = new CFLRUFrame();
			f.list = cleanf;
			cleanf.addFirst(f);
			frames.add(f);
		}
		normal = new DoublyLinkedList();
		for (int i = 0; i < bufferSize - this.window; ++i) {
			CFLRUFrame f = new CFLRUFrame();
			f.list = normal;
			normal.addFirst(f);
			frames.add(f);
		}
	}

	/**
	 * Scans the working set from its least recent end and prefers unfixed clean frames. Only when
	 * every working-set frame is fixed, or window is 0, does it fall back to the lru stack.
	 * Returns null when every frame is fixed.
	 */
	@Override
	public Frame getVictim() {
		CFLRUFrame f = null;
		// see if we've got a clean victim in the working set
		if (cleanf.size() > 0) {
			CFLRUFrame iter = (CFLRUFrame) cleanf.peekLast();
			while(iter != null) {
				if (!iter.isFixed()) {
					if (!iter.isDirty()) {
						f = iter;
						break;
					}
				}
				iter = (CFLRUFrame) iter.getPrev();
			} 
		}
		// no clean victim in the working set, take any unfixed one from it
		if (f == null) {
			CFLRUFrame iter = (CFLRUFrame) cleanf.peekLast();
			while(iter != null) {
				if (!iter.isFixed()) {
					f = iter;
					break;
				}
				iter = (CFLRUFrame) iter.getPrev();
			} 
		}
		if (f != null)  {
			// move one frame from the lru stack to the working set to replace the victim 
			f.list.remove(f);
			f.list = normal;
			normal.addFirst(f);
			// The victim entered the lru stack, so the stack's tail is demoted to keep both list
			// sizes constant. With an otherwise empty lru stack the victim itself is the tail and
			// goes back to the working set.
			CFLRUFrame replacer = (CFLRUFrame) normal.peekLast();
			normal.remove(replacer);
			replacer.list = cleanf;
			cleanf.addFirst(replacer);
			return f;
		}
		else {
			// all pages in the working set are fixed, get one from the lru stack
			if (normal.size() > 0) {
				CFLRUFrame iter = (CFLRUFrame) normal.peekLast();
				while(iter != null) {
					if (!iter.isFixed()) {
						f = iter;
						// move to the front of the lru stack
						normal.touch(f);
						return f;
					}
					iter = (CFLRUFrame) iter.getPrev();
				}
				return f;
			}
			return f;
		}
	}

	/**
	 * Fixing a working-set frame promotes it to the head of the lru stack and demotes the stack's
	 * tail in exchange.
	 */
	@Override
	synchronized public void fix(Frame frame) {
		frame.fix();
		CFLRUFrame f = (CFLRUFrame) frame;
		if (f.list == normal) {
			// this frame already is in the lru stack
			normal.touch(f);
		}
		else {
			// move the frame from the working set to the lru stack and
			// push the least recent frame of the lru stack into the working set.
			f.list.remove(f);
			f.list = normal;
			normal.addFirst(f);
			CFLRUFrame replacer = (CFLRUFrame) normal.peekLast();
			normal.remove(replacer);
			replacer.list = cleanf;
			cleanf.addFirst(replacer);
		}
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}
	
	/**
	 * list must be updated on every move, since fix and getVictim use it to tell which list holds
	 * the frame.
	 */
	static final class CFLRUFrame extends Frame implements Node {
		DoublyLinkedList list;
		
		private Node prev, next;

		@Override
		public Node getNext() {
			return next;
		}
		@Override
		public Node getPrev() {
			return prev;
		}
		@Override
		public void setNext(Node next) {
			this.next = next;
		}
		@Override
		public void setPrev(Node prev) {
			this.prev = prev;
		}
	}
}
