/*
 * Sensor reporting the total block count; its minimum is 1, not 0, and the free and used block
 * sensors use this count as their maximum.
 */
package sensor.xtc.io;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class TotalBlockCountSensor implements Sensor {
	
	@Override
	public BigDecimal getMaxValue() {
		return new BigDecimal(Long.MAX_VALUE);
	}
	
	@Override
	public BigDecimal getMinValue() {
		return new BigDecimal(1);
	}
	
	@Override
	public BigDecimal getValue() {
		return new BigDecimal(getSource().getTotalBlockCount());
	}	
	
	protected abstract IOManagerSensorSource getSource();
}
