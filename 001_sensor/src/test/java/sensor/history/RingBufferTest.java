package sensor.history;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class RingBufferTest {

	/** A put returns the value written capacity - 1 puts earlier: with capacity 1 the value just put. */
	@Test
	public void capacityOneReturnsTheValueJustPut() {
		RingBuffer ring = new RingBuffer(1);
		assertEquals(new BigDecimal(5), ring.putAndGet(new BigDecimal(5)));
		assertEquals(new BigDecimal(7), ring.putAndGet(new BigDecimal(7)));
	}

	/** A put after elapsed spans lands in the current slot, so one span later it is read back. */
	@Test
	public void timedPutAfterElapsedSpansIsKept() throws InterruptedException {
		TimedRingBuffer ring = new TimedRingBuffer(1000, 2);
		Thread.sleep(750);
		ring.putAndGet(new BigDecimal(5));
		Thread.sleep(500);
		assertEquals(new BigDecimal(5), ring.putAndGet(BigDecimal.ZERO));
	}

	/** With capacity 1 a timed put returns the value just put instead of failing. */
	@Test
	public void timedCapacityOneReturnsTheValueJustPut() {
		assertEquals(new BigDecimal(5), new TimedRingBuffer(1000, 1).putAndGet(new BigDecimal(5)));
	}
}
