/*
 * Divides one sensor's reading by another's with 100 decimal places and half-even rounding,
 * returning zero instead of dividing by zero. Its range pairs each numerator bound with the
 * opposite denominator bound.
 */
package sensor.basic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import sensor.Sensor;

public class QuotientSensor implements Sensor {

	private Sensor numerator;
	private Sensor denominator;

	@Override
	public BigDecimal getValue() {
		BigDecimal denominatorValue = denominator.getValue();
		if (denominatorValue.compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;
		// The fixed scale of 100 stops non-terminating results such as 1/3 from throwing
		// ArithmeticException.
		return numerator.getValue().divide(denominatorValue, 100, RoundingMode.HALF_EVEN);
	}

	@Override
	public BigDecimal getMaxValue() {
		// A zero denominator bound yields zero, as in getValue.
		BigDecimal denominatorMin = denominator.getMinValue();
		if (denominatorMin.compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;
		// A numerator range of 0..10 over a denominator range of 2..5 gives 10/2 = 5 here and 0/5
		// = 0 from getMinValue.
		return numerator.getMaxValue().divide(denominatorMin, 100, RoundingMode.HALF_EVEN);
	}

	@Override
	public BigDecimal getMinValue() {
		BigDecimal denominatorMax = denominator.getMaxValue();
		if (denominatorMax.compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;
		return numerator.getMinValue().divide(denominatorMax, 100, RoundingMode.HALF_EVEN);
	}

	public QuotientSensor(Sensor numerator, Sensor denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
}
