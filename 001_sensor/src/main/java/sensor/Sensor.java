/*
 * Contract every reading source fulfils: a current value plus its upper and lower bound.
 */
package sensor;

import java.math.BigDecimal;

public interface Sensor {

	public BigDecimal getValue();

	public BigDecimal getMaxValue();

	public BigDecimal getMinValue();

}
