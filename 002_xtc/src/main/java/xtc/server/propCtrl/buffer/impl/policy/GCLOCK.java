package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * Uses a frame pool with a circular linked list and a clock-like hand managing a reference counter for
 * every frame.
 * 
 * Every fix and every modification increments the counter of a frame, a flush decrements it.
 * The hand skips fixed frames and decrements the counter of every unfixed frame it passes; the first
 * unfixed frame with a counter of zero or less is the victim.
 */
public final class GCLOCK extends AbstractPolicy {
	/**
	 * Added to the counter on each setModified(true).
	 */
	static final int DIRTY_WEIGHT = 1;
	protected List<GCLOCKFrame> frames;
	protected ListIterator<GCLOCKFrame> listIter;
	private static long visitedSum = 0, victimCnt = 0, visitedMax = Long.MIN_VALUE, visitedMin = Long.MAX_VALUE;

	public GCLOCK(int bufferSize) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s%n", bufferSize));
		this.frames = new LinkedList<GCLOCKFrame>();
		for (int i = 0; i < bufferSize; ++i) {
			GCLOCKFrame f = new GCLOCKFrame();
			frames.add(f);
		}
		listIter = frames.listIterator();
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	/**
	 * Like CLOCK, this returns null if every frame is fixed. Each pass lowers every unfixed
	 * counter by one, so a frame with counter n is taken on visit n + 1 at the latest if nothing
	 * changes meanwhile.
	 */
	@Override
	public Frame getVictim() {
		GCLOCKFrame victim = null;
		int visited = 0, fixedInRow = 0;
		while (fixedInRow < frames.size()) {
			if (!listIter.hasNext())
				listIter = frames.listIterator();
			GCLOCKFrame next = listIter.next();
			++visited;
			if (!next.isFixed()) {
				fixedInRow = 0;
				// pageFlushed can push counters below zero, hence <= rather than ==.
				if (next.cnt <= 0) {
					victim = next;
					break;
				}
				else {
					--next.cnt;
				}
			}
			else {
				++fixedInRow;
			}
		}
		visitedSum += visited;
		++victimCnt;
		if (visitedMax < visited)
			visitedMax = visited;
		if (visitedMin > visited)
			visitedMin = visited;
		if (victim == null)
			System.err.println("no unfixed frames");
		return victim;
	}

	/**
	 * A newly fetched page starts with no credit, discarding counts left from the previous page.
	 */
	@Override
	public void pageFetched(Frame frame) {
		((GCLOCKFrame) frame).cnt = 0;
	}

	@Override
	public void fix(Frame frame) {
		frame.fix();
		++((GCLOCKFrame) frame).cnt;
	}

	/**
	 * May push the counter below zero, making the frame eligible ahead of others.
	 */
	@Override
	public void pageFlushed(Frame frame) {
		--((GCLOCKFrame) frame).cnt;
	}

	static final class GCLOCKFrame extends Frame {
		int cnt = 0;
		
		@Override
		public void setModified(boolean modified) {
			super.setModified(modified);
			if (modified)
				cnt += DIRTY_WEIGHT;
		}
	}
}
