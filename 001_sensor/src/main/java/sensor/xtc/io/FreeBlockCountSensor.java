/*
 * Sensor reporting free blocks, bounded above by the source's current total block count, so the
 * range moves whenever the source's totals change.
 */
package sensor.xtc.io;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class FreeBlockCountSensor implements Sensor {
	
	@Override
	public BigDecimal getMaxValue() {
		return new BigDecimal(getSource().getTotalBlockCount());
	}
	
	@Override
	public BigDecimal getMinValue() {
		return new BigDecimal(0);
	}
	
	@Override
	public BigDecimal getValue() {
		return new BigDecimal(getSource().getFreeBlockCount());
	}	
	
	protected abstract IOManagerSensorSource getSource();
}
