/*
 * Walks CLOCK's hand over three frames to check that fixed frames are skipped and used frames get
 * one pass of grace.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.buffer.impl.Frame;

public class CLOCKTest {

	@Test
	public final void testGetVictim() {
		CLOCK clock = new CLOCK(3);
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

		// All used bits are set, so the hand clears frames 0, 1 and 2 and takes frame 0 on its
		// fourth visit.
		Assert.assertEquals(frames.get(0), clock.getVictim());
		clock.fix(frames.get(1));
		clock.unfix(frames.get(1));
		
		Assert.assertEquals(frames.get(2), clock.getVictim());
	}

	/**
	 * Bounded by two passes, the scan ends after six visits.
	 */
	@Test(timeout = 10000)
	public final void testGetVictimAllFixed() {
		CLOCK clock = new CLOCK(3);
		for (Frame f : clock.frames) {
			clock.fix(f);
		}
		// No frame can be replaced, so the scan ends without a victim.
		Assert.assertNull(clock.getVictim());
	}
}
