/*
 * Listener that also accepts the combined event from a collector.
 */
package streaming.collector;

import streaming.events.UpdateListener;

public interface CollectorUpdateListener extends UpdateListener {
	void update(CollectorUpdateEvent event);
}
