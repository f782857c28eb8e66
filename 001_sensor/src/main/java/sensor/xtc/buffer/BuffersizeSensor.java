/*
 * Reports the buffer size from a subclass-supplied buffer manager source, ranging 0 to
 * Long.MAX_VALUE; the fix and unfix count sensors reuse this maximum.
 */
package sensor.xtc.buffer;

import java.math.BigDecimal;

import sensor.Sensor;

public abstract class BuffersizeSensor implements Sensor {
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
        return new BigDecimal(getSource().getBuffersize());
    }

    protected abstract BufferManagerSensorSource getSource();
}
