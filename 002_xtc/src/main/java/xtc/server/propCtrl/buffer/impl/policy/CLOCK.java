package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * A replacement policy managing additionally a used bit for every frame in order to give a frame 
 * a second chance. If a frame with the used bit set is found, the used bit is reset to not set.
 * The frames are visited in a circular manner.
 */
public final class CLOCK extends AbstractPolicy {
	protected List<CLOCKFrame> frames;
	protected ListIterator<CLOCKFrame> listIter;
	/**
	 * Static, so these statistics are shared by all instances.
	 */
	private static long visitedSum = 0, victimCnt = 0, visitedMax = Long.MIN_VALUE, visitedMin = Long.MAX_VALUE;

	public CLOCK(int bufferSize) {
		Logger.getLogger(getClass()).debug(String.format("buffersize: %s%n", bufferSize));
		this.frames = new LinkedList<CLOCKFrame>();
		for (int i = 0; i < bufferSize; ++i) {
			CLOCKFrame f = new CLOCKFrame();
			frames.add(f);
		}
		listIter = frames.listIterator();
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	/**
	 * Returns null if every frame is fixed; otherwise the loop ends on an unfixed frame with a
	 * cleared used bit. A used frame passed once has its bit cleared, so it is taken on the next
	 * pass if it stays unfixed and unused.
	 */
	@Override
	public Frame getVictim() {
		CLOCKFrame victim = null;
		int visited = 0;
		while (visited < 2 * frames.size()) {
			// The hand persists across calls, so the scan resumes after the previous victim and
			// wraps at the end.
			if (!listIter.hasNext())
				listIter = frames.listIterator();
			CLOCKFrame next = listIter.next();
			++visited;
			if (!next.isFixed()) {
				if (!next.used) {
					victim = next;
					break;
				}
				else {
					next.used = false;
				}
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

	@Override
	public void fix(Frame frame) {
		frame.fix();
		// used bit is set at every fix() call, hence not only in the beginning.
		((CLOCKFrame) frame).used = true;
	}
	
	static final class CLOCKFrame extends Frame {
		boolean used = false;
	}
}
