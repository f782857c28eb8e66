/*
 * Sensor reporting the source's allocated-block counter as a BigDecimal, ranging from 0 to
 * Long.MAX_VALUE; subclasses supply the IO source through getSource.
 */
package sensor.xtc.io;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class BlockAllocatedCountSensor implements Sensor {
	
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
		return new BigDecimal(getSource().getBlockAllocate());
	}	
	
	protected abstract IOManagerSensorSource getSource();
}
