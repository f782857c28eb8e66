/*
 * Reports the page size from a subclass-supplied buffer manager source, declaring a fixed range of
 * 8 to 65535 rather than deriving it from the source.
 */
package sensor.xtc.buffer;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class PagesizeSensor implements Sensor {
    @Override
    public BigDecimal getMaxValue() {
        return new BigDecimal(65535);
    }

    @Override
    public BigDecimal getMinValue() {
        return new BigDecimal(8);
    }

    @Override
    public BigDecimal getValue() {
        return new BigDecimal(getSource().getPagesize());
    }

    protected abstract BufferManagerSensorSource getSource();
}
