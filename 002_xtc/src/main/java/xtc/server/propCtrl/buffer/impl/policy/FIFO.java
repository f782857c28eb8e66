/*
 * Picks as victim the unfixed frame whose page was fetched earliest: pageFetched stamps each frame
 * from a running counter and getVictim scans all frames for the smallest stamp.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList.Node;

/**
 * Implements the simple FIFO replacement policy.
 * 
 * The victim is found by iterating over all frames and finding the unfixed one with the lowest fetch time. 
 */
public final class FIFO extends AbstractPolicy {
	protected List<FIFOFrame> frames;
	/**
	 * Next stamp for pageFetched; it only grows, so a later fetch gets a larger stamp.
	 */
	protected long globalCount = 0;

	public FIFO(int bufferSize) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s%n", bufferSize));
		this.frames = new LinkedList<FIFOFrame>();
		for (int i = 0; i < bufferSize; ++i) {
			FIFOFrame f = new FIFOFrame();
			frames.add(f);
		}
	}

	@Override
	public Frame getVictim() {
		FIFOFrame victim = null;
		long min = Long.MAX_VALUE;
		for (FIFOFrame next : frames) {
			if (!next.isFixed()) {
				// Strict comparison keeps the first frame in list order on ties; three
				// never-fetched frames all at -1 yield the first.
				if (next.fetchTime < min) {
					victim = next;
					min = next.fetchTime;
				}
			}
		}
		// Null is returned when every frame is fixed.
		if (victim == null)
			System.err.println("no unfixed frames");
		return victim;
	}

	@Override
	public void pageFetched(Frame frame) {
		((FIFOFrame) frame).fetchTime = globalCount++;
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	static final class FIFOFrame extends Frame implements Node {
		/**
		 * -1 is below every stamp, which starts at 0.
		 */
		long fetchTime = -1;
		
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
