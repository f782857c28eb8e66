/*
 * Reads two sensors and returns their difference, pairing opposite bounds to form its range.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

public class DifferenceSensor implements Sensor {
	private Sensor minuend;
	private Sensor subtrahend;

	@Override
	public BigDecimal getValue() {
		return minuend.getValue().subtract(subtrahend.getValue());
	}

	@Override
	public BigDecimal getMaxValue() {
		// Pairs the largest minuend with the smallest subtrahend: ranges 0..10 and 2..3 give 10 −
		// 2 = 8 here, and 0 − 3 = −3 as the minimum below.
		return minuend.getMaxValue().subtract(subtrahend.getMinValue());
	}

	@Override
	public BigDecimal getMinValue() {
		return minuend.getMinValue().subtract(subtrahend.getMaxValue());
	}

	public DifferenceSensor(Sensor minuend, Sensor subtrahend) {
		this.minuend = minuend;
		this.subtrahend = subtrahend;
	}
}
