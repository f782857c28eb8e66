/*
 * Sensor holding one settable value that serves as its reading and as both bounds, so minimum and
 * maximum always equal the current value.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

public class ConstantSensor implements Sensor {
	private BigDecimal value;

	@Override
	public BigDecimal getValue() {
		return value;
	}

	public void setValue(final BigDecimal value) {
		this.value = value;
	}

	public ConstantSensor(final BigDecimal value) {
		this.value = value;
	}

	@Override
	public BigDecimal getMaxValue() {
		return value;
	}

	@Override
	public BigDecimal getMinValue() {
		return value;
	}
}
