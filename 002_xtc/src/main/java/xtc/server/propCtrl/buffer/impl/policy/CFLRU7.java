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
 * for clean frames without page request information. Frames leaving the lru stack are kept in separate
 * clean and dirty lists, clean ones are evicted first.
 */
public final class CFLRU7 extends AbstractPolicy {
	protected int window;
	/**
	 * clean and dirty together always hold window frames, and dirty starts empty. A frame's list
	 * reflects its dirty flag when it left the lru stack, not later changes.
	 */
	DoublyLinkedList normal, clean, dirty;
	
	private LinkedList<Frame> frames;

	public CFLRU7(int bufferSize, double window) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f%n", bufferSize, window));
		// Truncated: bufferSize 3 with window 0.7 gives 2 clean frames and 1 in the lru stack.
		this.window = (int) (window * bufferSize);
		frames = new LinkedList<Frame>();
		clean = new DoublyLinkedList();
		for (int i = 0; i < this.window; ++i) {
			CFLRUFrame f = new CFLRUFrame();
			f.list = clean;
			clean.addFirst(f);
			frames.add(f);
		}
		normal = new DoublyLinkedList();
		for (int i = 0; i < bufferSize - this.window; ++i) {
			CFLRUFrame f = new CFLRUFrame();
			f.list = normal;
			normal.addFirst(f);
			frames.add(f);
		}
		dirty = new DoublyLinkedList();
	}

	/**
	 * Takes the least recent unfixed frame of the clean list, then of the dirty list, without
	 * rechecking the dirty flag. The lru stack is used only if both yield nothing. Returns null
	 * when every frame is fixed.
	 */
	@Override
	public Frame getVictim() {
		CFLRUFrame f = null;
		// look for a victim in the clean list first, then in the dirty list
		if (clean.size() > 0) {
			CFLRUFrame iter = (CFLRUFrame) clean.peekLast();
			while(iter != null) {
				if (!iter.isFixed()) {
						f = iter;
						break;
				}
				iter = (CFLRUFrame) iter.getPrev();
			} 
		}
		if (f == null && dirty.size() > 0) {
			CFLRUFrame iter = (CFLRUFrame) dirty.peekLast();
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
			// Keeps the lru stack at bufferSize minus window frames. The demoted tail is sorted by
			// its dirty flag at this moment.
			CFLRUFrame replacer = (CFLRUFrame) normal.peekLast();
			normal.remove(replacer);
			if (!replacer.isDirty()) {
				replacer.list = clean;
				clean.addFirst(replacer);
			}
			else {
				replacer.list = dirty;
				dirty.addFirst(replacer);
			}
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
	 * Same exchange as in getVictim: the frame leaves the clean or dirty list, and the stack's
	 * tail is demoted into one of them.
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
			// push the least recent frame of the lru stack into the clean or dirty list.
			f.list.remove(f);
			f.list = normal;
			normal.addFirst(f);
			CFLRUFrame replacer = (CFLRUFrame) normal.peekLast();
			normal.remove(replacer);
			if (!replacer.isDirty()) {
				replacer.list = clean;
				clean.addFirst(replacer);
			}
			else {
				replacer.list = dirty;
				dirty.addFirst(replacer);
			}
		}
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}
	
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
