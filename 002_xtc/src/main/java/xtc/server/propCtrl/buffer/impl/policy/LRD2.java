package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jdsl.core.api.Locator;
import jdsl.core.api.ObjectIterator;
import jdsl.core.api.PriorityQueue;
import jdsl.core.ref.ArrayHeap;
import jdsl.core.ref.ComparableComparator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * This is an implementation of the Least Reference Density (LRD) Algorithm with LRD-V2.
 * 
 * The frames are kept in a priority queue ordered by their reference density, the unfixed
 * frame with the lowest reference density is evicted.
 */
public final class LRD2 extends AbstractPolicy {
	private static final Logger logger = Logger.getLogger(LRD2.class);

	private final int poolSize;
	private final PriorityQueue frames;

	private long globalCount;

	private LinkedList<LRDFrame> tmp;

	public LRD2(int poolSize) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s%n", poolSize));
		this.poolSize = poolSize;
		// Each frame is its own key and element, and the comparator calls LRDFrame.compareTo.
		this.frames = new ArrayHeap(new ComparableComparator(), this.poolSize, false);
		for (int i = 0; i < this.poolSize; ++i) {
			pqInsert(new LRDFrame(), frames);
		}
		// Starts at poolSize so the initial frames (fetch time 0, no references) have a nonzero
		// age and a density of 0.
		this.globalCount = this.poolSize;
		tmp = new LinkedList<LRDFrame>();
	}

	/**
	 * The locator is kept so that fix can reposition the frame with replaceKey.
	 */
	private static final void pqInsert(LRDFrame f, PriorityQueue frames) {
		f.loc = frames.insert(f, f);
	}

	/**
	 * Returns {@link LRDFrame} to be used as victim.
	 * Repeatedly fetches frames from the {@link PriorityQueue} and returns the unfixed frame
	 * with the lowest reference density.
	 */
	@Override
	final public Frame getVictim() {
		LRDFrame victim = null;
		// Fixed frames popped on the way are parked in tmp and reinserted below. The unfixed one
		// is taken back out of tmp so it stays out of the queue.
		for (LRDFrame f = (LRDFrame) frames.removeMin(); f != null; f = (LRDFrame) frames.removeMin()) {
			tmp.addLast(f);
			if (!f.isFixed()) {
				victim = tmp.removeLast();
				break;
			}
		}
		while (tmp.size() > 0) {
			pqInsert(tmp.removeLast(), frames);
		}
		// A null locator marks the victim as outside the queue. The next fix reinserts it with a
		// fresh fetch time and a reference count of 1; until then getFrames omits it.
		if (victim != null)
			victim.loc = null;
		return victim;
	}

	@Override
	final public List<? extends Frame> getFrames() {
		ArrayList<LRDFrame> l = new ArrayList<LRDFrame>(frames.size());
		for (ObjectIterator iter = frames.keys(); iter.hasNext();) {
			l.add((LRDFrame) iter.nextObject());
		}
		return l;
	}

	@Override
	final public void fix(Frame frame) {
		frame.fix();
		LRDFrame f = (LRDFrame) frame;
		if (f.loc == null) {
			f.fetchTime = globalCount;
			f.refCount = 1;
			pqInsert(f, frames);
		}
		else {
			f.refCount++;
			frames.replaceKey(f.loc, f);
		}
		// Incremented after insertion, so a just-fixed frame has age 0 while it is being placed
		// and ranks above all others.
		++globalCount;
	}

	final class LRDFrame extends Frame implements Comparable<LRDFrame> {
		private long fetchTime, refCount;
		private Locator loc;

		/**
		 *  Compares the reference densities of two frames.
		 *  
		 *  RD(p) = rc(p) / (T - fetch time(p))
		 *  
		 *  where rc(p) is the number of references made to page p, T is the current
		 *  global count and fetch time(p) is the global count when p was fixed first.
		 *  A frame with an age of zero is ranked higher than any other.
		 */
		@Override
		public int compareTo(LRDFrame o) {
			// Example: refCount 3, fetched at 10, global count 16 gives 3 / 6 = 0.5. Age zero
			// compares greater, which keeps such a frame away from the top of the min-heap.
			final long aT, bT; // age
			aT = (globalCount - fetchTime);
			bT = (globalCount - o.fetchTime);
			if (aT == 0 && bT == 0)
				return 0;
			else if (aT == 0)
				return 1;
			else if (bT == 0)
				return -1;
			else {
				// cast operators for avoiding truncation by long division
				final double a = ((double) refCount) / aT, b = ((double) o.refCount) / bT;
				return a < b ? -1 : (a > b ? 1 : 0);
			}
		}
	}
}
