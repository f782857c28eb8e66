/*
 * Traces GCLOCK's counters over three frames, where fixes raise a frame's count and each passed
 * unfixed frame loses one.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.buffer.impl.Frame;

public class GCLOCKTest {

	@Test
	public final void testGetVictim() {
		GCLOCK clock = new GCLOCK(3);
		List<Frame> frames = new ArrayList<Frame>();
		frames.addAll(clock.frames);
		Assert.assertEquals(frames.get(0), clock.getVictim());
		clock.fix(frames.get(0));
		clock.fix(frames.get(1));
		Frame f = clock.getVictim();
		Assert.assertEquals(frames.get(2), f);
		clock.fix(f);
		for (int i = 0; i < frames.size(); ++i) {
			clock.unfix(frames.get(i));
		}
		clock.fix(frames.get(0));
		clock.unfix(frames.get(0));

		// Counters are 2, 1, 1; the hand lowers them to 1, 0, 0, then frame 0 to 0, and stops at
		// frame 1.
		Assert.assertEquals(frames.get(1), clock.getVictim());
		clock.fix(frames.get(1));
		clock.unfix(frames.get(1));
		
		Assert.assertEquals(frames.get(2), clock.getVictim());
	}
}
