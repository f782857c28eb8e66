/*
 * Empty marker interface that declares no methods for implementors to provide.
 */
package sensor;

public interface SensorSource {

}
