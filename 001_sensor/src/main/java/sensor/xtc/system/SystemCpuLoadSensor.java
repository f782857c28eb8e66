/*
 * Sensor reporting system CPU usage as a percentage from 0 to 100; the double goes through new
 * BigDecimal(double), keeping its exact binary expansion.
 */
package sensor.xtc.system;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class SystemCpuLoadSensor implements Sensor {
	
	@Override
	public BigDecimal getMaxValue() {
		return new BigDecimal(100);
	}
	
	@Override
	public BigDecimal getMinValue() {
		return BigDecimal.ZERO;
	}
	
	@Override
	public BigDecimal getValue() {
		return new BigDecimal(getSource().getSystemCpuUsagePercent());
	}	
	
	protected abstract SystemSensorSource getSource();
}
