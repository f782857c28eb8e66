/*
 * Adds the readings of a fixed list of sensors, and sums their maxima and minima to form its
 * bounds; with no summands every result is zero.
 */
package sensor.basic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import sensor.Sensor;

public class SumSensor implements Sensor {

	private List<Sensor> summands = new ArrayList<>();

	@Override
	public BigDecimal getValue() {
		BigDecimal value = new BigDecimal(0);
		for (Sensor s: summands) {
			value = value.add(s.getValue());
		}
		return value;
	}

	@Override
	public BigDecimal getMaxValue() {
		BigDecimal value = new BigDecimal(0);
		for (Sensor s: summands) {
			value = value.add(s.getMaxValue());
		}
		return value;
	}

	@Override
	public BigDecimal getMinValue() {
		BigDecimal value = new BigDecimal(0);
		for (Sensor s: summands) {
			value = value.add(s.getMinValue());
		}
		return value;
	}
	
	public SumSensor(Sensor first, Sensor second) {
		summands.add(first);
		summands.add(second);
	}

	public SumSensor(List<Sensor> summands) {
		// Copies the elements into this sensor's own list, so later changes to the caller's list
		// do not affect it.
		for (Sensor s: summands) {
			this.summands.add(s);
		}
	}
}
