/*
 * Update handler that merges the updates of the handlers added to it.
 */
package streaming.collector;

import streaming.events.UpdateHandler;

public interface CollectorUpdateHandler extends UpdateHandler {		
	void addUpdateHandler(UpdateHandler handler);
	void removeUpdateHandler(UpdateHandler handler);
}
