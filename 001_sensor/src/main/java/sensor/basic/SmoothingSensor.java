/*
 * Exponential smoothing: each read mixes the source value, weighted by alpha, with the prior
 * result, weighted by 1 − alpha, then keeps the new result for the next call.
 */
package sensor.basic;

import java.math.BigDecimal;

import sensor.Sensor;

public class SmoothingSensor implements Sensor {
	private Sensor source;
	private BigDecimal alpha;
	private BigDecimal beta;
	private BigDecimal lastValue;

	@Override
	public BigDecimal getValue() {
		// With alpha 0.5 and a steady source of 10, the first read gives 5 because lastValue
		// starts at 0, and the second gives 7.5.
		BigDecimal current = source.getValue().multiply(this.alpha).add(lastValue.multiply(this.beta));
		this.lastValue = current;
		return current;
	}

	@Override
	public BigDecimal getMaxValue() {
		return source.getMaxValue();
	}

	@Override
	public BigDecimal getMinValue() {
		return source.getMinValue();
	}

	public SmoothingSensor(Sensor source, BigDecimal alpha) {
		this.source = source;
		// Both checks are exclusive, so an alpha of exactly 0 or exactly 1 is accepted.
		if (alpha.compareTo(new BigDecimal(1))>0) {
			throw new IllegalArgumentException("alpha must be less than 1.");			
		} else if (alpha.compareTo(new BigDecimal(0))<0) {
			throw new IllegalArgumentException("alpha must be greater than 0.");						
		}
		this.alpha = alpha;
		this.beta = new BigDecimal(1).subtract(alpha);
		this.lastValue = new BigDecimal(0);
	}
	
	public SmoothingSensor() {
	}

}
