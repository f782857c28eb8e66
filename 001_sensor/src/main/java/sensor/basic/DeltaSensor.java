package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

/**
 * Returns the difference between the current value of a sensor and its buffered historical value.
 *
 */
public class DeltaSensor extends HistoricalSensor {
	/**
	 * The sensor.
	 */
	Sensor source;

	/**
	 * Calling this pushes a new sample into the buffer as well; each call consumes one history
	 * slot.
	 */
	@Override
	public BigDecimal getValue() {

		// source is read twice: once here and once inside super.getValue(), so the two reads may
		// differ.
		return source.getValue().subtract(super.getValue());
	}

	public DeltaSensor(Sensor source, int capacity) {
		super(source, capacity);
		this.source = source;

	}

}
