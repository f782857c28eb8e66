/*
 * Sensor reporting the source's used memory as a BigDecimal, ranging from 0 to Long.MAX_VALUE;
 * subclasses supply the system source through getSource.
 */
package sensor.xtc.system;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class UsedMemorySensor implements Sensor {
	
	@Override
	public BigDecimal getMaxValue() {
		return new BigDecimal(Long.MAX_VALUE);
	}
	
	@Override
	public BigDecimal getMinValue() {
		return new BigDecimal(0);
	}
	
	@Override
	public BigDecimal getValue() {
		return new BigDecimal(getSource().getUsedMemory());
	}	
	
	protected abstract SystemSensorSource getSource();
}
