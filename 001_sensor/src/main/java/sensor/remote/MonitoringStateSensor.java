/*
 * Reports the ILocal source's current MonitoringState as its numeric Value. The sensor range comes
 * from the smallest and largest Value among all MonitoringState constants.
 */
package sensor.remote;

import java.math.BigDecimal;

import remote.ILocal;
import remote.MonitoringState;

import sensor.Sensor;

public class MonitoringStateSensor implements Sensor {
    private ILocal source;

    private BigDecimal min, max;

    @Override
    public BigDecimal getMaxValue() {
        // The bound is computed on the first call and cached in the field, and the minimum below
        // works the same way. With no enum constants, the maximum would remain Integer.MIN_VALUE.
        if (max == null) {
            int maxi = Integer.MIN_VALUE;

            for (MonitoringState monitoringState : MonitoringState.values())
                if(monitoringState.Value() > maxi)
                    maxi = monitoringState.Value();

            max = new BigDecimal(maxi);
        }

        return max;
    }

    @Override
    public BigDecimal getMinValue() {
        if (min == null) {
            int mini = Integer.MAX_VALUE;

            for (MonitoringState monitoringState : MonitoringState.values())
                if (monitoringState.Value() < mini)
                    mini = monitoringState.Value();

            min = new BigDecimal(mini);
        }

        return min;
    }

    @Override
    public BigDecimal getValue() {
        return new BigDecimal(source.getMonitoringState().Value());
    }

    public MonitoringStateSensor(ILocal source) {
        this.source = source;
    }
}
