/*
 * Sensor reporting used blocks, bounded above by the source's current total block count, so the
 * range moves whenever the source's totals change.
 */
package sensor.xtc.io;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class UsedBlockCountSensor implements Sensor {
	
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
		return new BigDecimal(getSource().getUsedBlockCount());
	}	
	
	protected abstract IOManagerSensorSource getSource();
}
