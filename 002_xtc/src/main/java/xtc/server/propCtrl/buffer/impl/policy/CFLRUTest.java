/*
 * Exercises CFLRU7 with three frames, checking which frame each getVictim call returns after
 * sequences of fix, unfix, pageUpdated and pageFetched calls.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.buffer.impl.Frame;

public class CFLRUTest {

	@Test
	public final void testGetVictim() {
		// Window (int)(0.7 * 3) = 2 puts frames 0 and 1 in the clean list, frame 0 at its tail,
		// and frame 2 in the lru stack.
		CFLRU7 cflru = new CFLRU7(3, 0.7);
		List<Frame> frames = new ArrayList<Frame>(); 
		frames.addAll(cflru.getFrames());
		// test all invalid
		cflru.fix(frames.get(0));
		cflru.fix(frames.get(1));
		cflru.unfix(frames.get(0));
		cflru.unfix(frames.get(1));
		Frame f = cflru.getVictim();
		Assert.assertEquals(frames.get(2), f);
		cflru.fix(f);
		cflru.unfix(f);
		Assert.assertEquals(frames.get(0), cflru.getVictim());
		// test updated
		cflru.fix(frames.get(0));
		cflru.unfix(frames.get(0));
		cflru.fix(frames.get(1));
		cflru.pageUpdated(frames.get(1));
		cflru.unfix(frames.get(1));
		Assert.assertEquals(frames.get(2), cflru.getVictim());
		
		doIt(new CFLRU7(3, 0)); // is simple LRU
		doIt2(new CFLRU7(3, 0.7)); // uses clean stack
	}

	/**
	 * With window 0 the clean list stays empty, so victims come from the lru stack tail and cycle
	 * 0, 1, 2.
	 */
	private void doIt(CFLRU7 cflru) {
		List<Frame> frames = new ArrayList<Frame>(); 
		frames.addAll(cflru.getFrames());
		for (int i = 0; i < 6; ++i) {
			Frame f = cflru.getVictim();
			Assert.assertNotNull(f);
			Assert.assertEquals(frames.get(i % frames.size()), f);
			cflru.pageFetched(f);
			cflru.fix(f);
			cflru.unfix(f);
		}
		Assert.assertNotNull(cflru.getVictim());
		// The previous call took frame 0 and moved it to the front, so frame 1 is now at the tail.
		Assert.assertEquals(frames.get(1), cflru.getVictim());
	}
	
	private void doIt2(CFLRU7 cflru) {
		List<Frame> frames = new ArrayList<Frame>(); 
		frames.addAll(cflru.getFrames());
		for (int i = 0; i < 3; ++i) {
			Frame f = cflru.getVictim();
			Assert.assertNotNull(f);
			Assert.assertEquals(frames.get(i % frames.size()), f);
			cflru.pageFetched(f);
			cflru.fix(f);
			cflru.unfix(f);
		}
		Assert.assertNotNull(cflru.getVictim());
		Assert.assertEquals(frames.get(1), cflru.getVictim());
	}
}
