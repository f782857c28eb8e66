/*
 * Scales the quotient of two sensors by 100 and reports a fixed range of 0 to 100, whatever the
 * sources' bounds.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

public class PercentageSensor extends QuotientSensor {
	private static final BigDecimal max = new BigDecimal(100);
	private static final BigDecimal min = new BigDecimal(0);
	protected final static BigDecimal percentage = new BigDecimal(100);

	@Override
	public BigDecimal getValue() {
		// Readings 1 and 4 give a quotient of 0.25, which becomes 25 at scale 100; a zero
		// denominator still gives 0.
		return super.getValue().multiply(percentage);
	}

	public PercentageSensor(Sensor numerator, Sensor denominator) {
		super(numerator, denominator);
	}

	@Override
	public BigDecimal getMaxValue() {
		return max;
	}

	@Override
	public BigDecimal getMinValue() {
		return min;
	}
}
