/*
 * Exposes the checkpoint reported by the ILocal source as a sensor reading, queried anew on each
 * getValue call, within a fixed range of 0 to 32.
 */
package sensor.remote;

import java.math.BigDecimal;

import remote.ILocal;

import sensor.Sensor;

public class CheckpointSensor implements Sensor {
    private ILocal source;

    @Override
    public BigDecimal getMaxValue() {
        return new BigDecimal(32);
    }

    @Override
    public BigDecimal getMinValue() {
        return new BigDecimal(0);
    }

    @Override
    public BigDecimal getValue() {
        return new BigDecimal(source.getCheckpoint());
    }

    public CheckpointSensor(ILocal source) {
        this.source = source;
    }
}
