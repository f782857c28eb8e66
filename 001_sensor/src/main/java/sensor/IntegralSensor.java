/*
 * Declares setting a BigDecimal constant, resetting, pausing and resuming a sensor.
 */
package sensor;

import java.math.BigDecimal;

public interface IntegralSensor {

	public void set(BigDecimal constant);
	
	public void reset();
	
	public void pause();

	public void resume();

}
