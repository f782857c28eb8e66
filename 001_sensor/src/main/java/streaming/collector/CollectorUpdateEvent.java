/*
 * Event whose data maps each contributing handler to the data it last delivered, typed back to a
 * HashMap by getEventData.
 */
package streaming.collector;

import java.util.HashMap;
import java.util.Map;

import streaming.events.UpdateEvent;
import streaming.events.UpdateHandler;

public class CollectorUpdateEvent extends UpdateEvent {
	private static final long serialVersionUID = -7711978847153775797L;

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<UpdateHandler, Object> getEventData() {
		return (HashMap<UpdateHandler, Object>) super.getEventData();
	}
	
	public CollectorUpdateEvent(UpdateHandler source, Map<UpdateHandler, Object> list) {
		// The map is copied, so later changes to the caller's map, such as the collector resetting
		// its entries, leave this event's data as it was.
		super(source, new HashMap<UpdateHandler, Object>(list));
	}
}
