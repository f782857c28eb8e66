/*
 * Wraps a sensor with a fixed-capacity RingBuffer: each read pushes the source's current value
 * into the buffer and returns what the buffer hands back, so every read changes the history, while
 * bounds come straight from the source.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;
import sensor.history.RingBuffer;

public class HistoricalSensor implements Sensor {
	private Sensor source;
	private RingBuffer internalBuffer;

	@Override
	public BigDecimal getValue() {
		return internalBuffer.putAndGet(source.getValue());
	}

	public HistoricalSensor(Sensor source, int capacity) {
		this.source = source;
		internalBuffer = new RingBuffer(capacity);
	}

	@Override
	public BigDecimal getMaxValue() {
		return source.getMaxValue();
	}

	@Override
	public BigDecimal getMinValue() {
		return source.getMinValue();
	}
}
