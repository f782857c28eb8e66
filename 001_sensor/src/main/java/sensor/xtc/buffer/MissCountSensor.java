/*
 * Reports the miss count, fetched from a buffer manager source given by the subclass on each
 * getValue call, in a declared range of 0 to Long.MAX_VALUE.
 */
package sensor.xtc.buffer;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class MissCountSensor implements Sensor {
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
        return new BigDecimal(getSource().getMissCount());
    }

    protected abstract BufferManagerSensorSource getSource();
}
