/*
 * Checks that never-fetched frames are taken in list order and that, after stamps 0, 1, 2 are set
 * directly, frame 0 is chosen again.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.buffer.impl.policy.FIFO.FIFOFrame;

public class FIFOTest {

	@Test
	public final void testGetVictim() {
		FIFO fifo = new FIFO(3);
		for (int i = 0; i < 3; ++i) {
			FIFOFrame f = (FIFOFrame) fifo.getVictim();
			Assert.assertNotNull(f);
			Assert.assertEquals(fifo.frames.get(i), f);
			f.fetchTime = i;
		}
		FIFOFrame f = (FIFOFrame) fifo.getVictim();
		Assert.assertNotNull(f);
		Assert.assertEquals(fifo.frames.get(0), f);
	}
}
