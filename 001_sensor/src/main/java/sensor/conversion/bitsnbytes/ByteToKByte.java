/*
 * Converts a byte reading and its bounds to kilobytes by dividing by 1024. The power-of-two
 * divisor keeps the exact division terminating, e.g. 1536 bytes gives 1.5.
 */
package sensor.conversion.bitsnbytes;

import java.math.BigDecimal;

import sensor.Sensor;
import sensor.conversion.Converter;

public class ByteToKByte implements Converter {
	private final BigDecimal kilo = new BigDecimal(1024);
	private Sensor source;

	@Override
	public BigDecimal getMaxValue() {
		return source.getMaxValue().divide(kilo);
	}

	@Override
	public BigDecimal getMinValue() {
		return source.getMinValue().divide(kilo);
	}

	@Override
	public BigDecimal getValue() {
		return source.getValue().divide(kilo);
	}
	
	public ByteToKByte(Sensor source) {
		this.source = source;
	}

}
