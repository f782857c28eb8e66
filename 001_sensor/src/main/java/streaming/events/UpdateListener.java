/*
 * Callback that an UpdateHandler invokes with an UpdateEvent.
 */
package streaming.events;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
	public void update(UpdateEvent e);
}
