package sensor.conversion;

import sensor.Sensor;

/**
 * A special type of sensor that converts the input of another sensor into a metric unit. 
 *
 */
public interface Converter extends Sensor {

	
}
