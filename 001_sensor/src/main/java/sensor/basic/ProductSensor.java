/*
 * Multiplies two sensor readings on each read; its bounds multiply the sources' maxima together
 * and their minima together.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

public class ProductSensor implements Sensor {
	private Sensor first;
	private Sensor second;

	@Override
	public BigDecimal getValue() {
		return first.getValue().multiply(second.getValue());
	}

	@Override
	public BigDecimal getMaxValue() {
		// Example: ranges 2..3 and 4..5 give a maximum of 15 here and a minimum of 8 below.
		return first.getMaxValue().multiply(second.getMaxValue());
	}

	@Override
	public BigDecimal getMinValue() {
		return first.getMinValue().multiply(second.getMinValue());
	}

	public ProductSensor(Sensor first, Sensor second) {
		this.first = first;
		this.second = second;
	}
}
