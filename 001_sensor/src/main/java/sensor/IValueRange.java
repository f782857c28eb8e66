/*
 * Describes a numeric range by its span, lower bound and upper bound.
 */
package sensor;

import java.math.BigDecimal;

public interface IValueRange {
	public BigDecimal getSpan();

	public BigDecimal getMin();

	public BigDecimal getMax();
}
