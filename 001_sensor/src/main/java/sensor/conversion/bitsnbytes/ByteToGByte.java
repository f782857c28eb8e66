/*
 * Converts a byte reading and its bounds to gigabytes by dividing by 1024³ = 1073741824. The
 * divisor is a power of two, so the exact division always terminates, e.g. 2147483648 bytes gives
 * 2.
 */
package sensor.conversion.bitsnbytes;

import java.math.BigDecimal;

import sensor.Sensor;
import sensor.conversion.Converter;

public class ByteToGByte implements Converter {
	private final BigDecimal giga = new BigDecimal(1073741824);
	private Sensor source;

	@Override
	public BigDecimal getMaxValue() {
		return source.getMaxValue().divide(giga);
	}

	@Override
	public BigDecimal getMinValue() {
		return source.getMinValue().divide(giga);
	}

	@Override
	public BigDecimal getValue() {
		return source.getValue().divide(giga);
	}
	
	public ByteToGByte(Sensor source) {
		this.source = source;
	}

}
