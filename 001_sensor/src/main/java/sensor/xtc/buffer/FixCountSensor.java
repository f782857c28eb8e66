/*
 * Reports the fix count from a subclass-supplied source. Its upper bound is whatever maximum the
 * source's buffer size sensor declares, so it follows that sensor.
 */
package sensor.xtc.buffer;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class FixCountSensor implements Sensor {
    @Override
    public BigDecimal getMaxValue() {
        return getSource().getBufferSizeSensor().getMaxValue();
    }

    @Override
    public BigDecimal getMinValue() {
        return new BigDecimal(0);
    }

    @Override
    public BigDecimal getValue() {
        return new BigDecimal(getSource().getFixCount());
    }

    protected abstract BufferManagerSensorSource getSource();
}
