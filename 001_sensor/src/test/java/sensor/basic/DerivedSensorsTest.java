package sensor.basic;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import sensor.Sensor;

/**
 * Derived sensors computed from sensors whose values change between reads, as a monitoring client
 * composes them.
 */
public class DerivedSensorsTest {

	/** A reading that the test changes, within fixed bounds. */
	private static class Reading implements Sensor {
		/**
		 * The test changes this between reads; the derived sensors must see the new value on their
		 * next getValue().
		 */
		BigDecimal value = BigDecimal.ZERO;
		final BigDecimal min, max;

		Reading(int min, int max) {
			this.min = new BigDecimal(min);
			this.max = new BigDecimal(max);
		}

		public BigDecimal getValue() {
			return value;
		}

		public BigDecimal getMaxValue() {
			return max;
		}

		public BigDecimal getMinValue() {
			return min;
		}
	}

	private static void assertValue(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "17.5" matches 17.50, where equals would not.
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	@Test
	public void derivedValuesFollowTheirSources() {
		Reading used = new Reading(0, 200);
		Reading total = new Reading(100, 200);
		Sensor usage = new PercentageSensor(used, total);
		Sensor free = new DifferenceSensor(total, used);
		Sensor smoothed = new SmoothingSensor(used, new BigDecimal("0.5"));
		Sensor delta = new DeltaSensor(used, 2);

		used.value = new BigDecimal(10);
		total.value = new BigDecimal(40);
		// 10 of 40 is 25 percent, and 40 - 10 leaves 30.
		assertValue("25", usage.getValue());
		assertValue("30", free.getValue());
		// Starting from 0 with alpha 0.5: 0.5 * 10 + 0.5 * 0 = 5.
		assertValue("5", smoothed.getValue());
		// The first delta is measured from 0.
		assertValue("10", delta.getValue());

		used.value = new BigDecimal(30);
		assertValue("75", usage.getValue());
		assertValue("10", free.getValue());
		// 0.5 * 30 + 0.5 * 5 = 17.5; the delta is 30 - 10 = 20.
		assertValue("17.5", smoothed.getValue());
		assertValue("20", delta.getValue());

		// bounds: the percentage is fixed, the difference takes the opposite extremes
		assertValue("100", usage.getMaxValue());
		// The maximum is total's max minus used's min (200 - 0); the minimum is total's min minus
		// used's max (100 - 200).
		assertValue("200", free.getMaxValue());
		assertValue("-100", free.getMinValue());
	}

	@Test
	public void zeroDenominatorGivesZero() {
		Reading used = new Reading(0, 10);
		Reading total = new Reading(1, 10);
		used.value = BigDecimal.ONE;
		// Only the bounds of total start at 1; its value is still ZERO, so the quotient falls back
		// to 0.
		assertValue("0", new PercentageSensor(used, total).getValue());
	}

	@Test
	public void zeroDenominatorBoundGivesZero() {
		// a counter's minimum bound is zero, as is the maximum of one that has not started
		QuotientSensor ratio = new QuotientSensor(new Reading(0, 10), new Reading(0, 0));
		assertValue("0", ratio.getMaxValue());
		assertValue("0", ratio.getMinValue());
	}

	@Test(expected = IllegalArgumentException.class)
	public void smoothingRejectsAlphaAboveOne() {
		// An alpha above 1 is rejected when the sensor is constructed.
		new SmoothingSensor(new Reading(0, 1), new BigDecimal("1.5"));
	}
}
