/*
 * Converts a byte reading and its bounds to megabytes by dividing by 1024² = 1048576. The
 * power-of-two divisor keeps the exact division terminating, e.g. 524288 bytes gives 0.5.
 */
package sensor.conversion.bitsnbytes;

import java.math.BigDecimal;

import sensor.Sensor;
import sensor.conversion.Converter;

public class ByteToMByte implements Converter {
	private final BigDecimal mega = new BigDecimal(1048576);
	private Sensor source;

	@Override
	public BigDecimal getMaxValue() {
		return source.getMaxValue().divide(mega);
	}

	@Override
	public BigDecimal getMinValue() {
		return source.getMinValue().divide(mega);
	}

	@Override
	public BigDecimal getValue() {
		return source.getValue().divide(mega);
	}
	
	public ByteToMByte(Sensor source) {
		this.source = source;
	}

}
