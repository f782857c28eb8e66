/*
 * Reads the access count from a buffer manager source that the subclass supplies, on every
 * getValue call, within a declared range of 0 to Long.MAX_VALUE.
 */
package sensor.xtc.buffer;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class AccessCountSensor implements Sensor {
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
        return new BigDecimal(getSource().getAccessCount());
    }

    protected abstract BufferManagerSensorSource getSource();
}
