/*
 * Sensor reporting the source's block-release counter; its maximum is borrowed from the source's
 * allocated-block sensor, so both sensors always share one upper bound.
 */
package sensor.xtc.io;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class BlockReleasedCountSensor implements Sensor {
	
	@Override
	public BigDecimal getMaxValue() {
		return getSource().getBlockAllocatedSensor().getMaxValue();
	}
	
	@Override
	public BigDecimal getMinValue() {
		return new BigDecimal(0);
	}
	
	@Override
	public BigDecimal getValue() {
		return new BigDecimal(getSource().getBlockRelease());
	}
	
	protected abstract IOManagerSensorSource getSource();
}
