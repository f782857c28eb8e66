/*
 * Lets UpdateListener objects register and unregister for UpdateEvent notifications.
 */
package streaming.events;

public interface UpdateHandler {
	public void addUpdateListener(UpdateListener l);
	public void removeUpdateListener(UpdateListener l);
}
