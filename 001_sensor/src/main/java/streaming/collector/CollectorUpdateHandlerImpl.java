/*
 * Collects one update from each registered handler and, once all have delivered, sends a single
 * combined event to its own listeners. Each handler's update stores its data under
 * notifySemaphore; when no entry is still null, the map is copied into an event, sent out, and
 * every entry is reset to null for the next round.
 */
package streaming.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import streaming.events.UpdateEvent;
import streaming.events.UpdateHandler;
import streaming.events.UpdateListener;

public class CollectorUpdateHandlerImpl implements CollectorUpdateHandler, UpdateListener {
	/**
	 * Handler to latest data; a null value marks a handler that has not delivered in this round.
	 */
	private Map<UpdateHandler, Object> eventData;
	private List<UpdateListener> listeners;
	/**
	 * Guards eventData; listener calls happen while it is held, because update runs inside it.
	 */
	private final Object notifySemaphore;
	
	private void update() {
		// wait until every registered handler has delivered data
		if(eventData.containsValue(null)) {
			return;
		}
		
		// Example: with handlers A and B, A delivering 1 returns early; B delivering 2 then sends
		// the event {A:1, B:2}.
		CollectorUpdateEvent event = new CollectorUpdateEvent(this, eventData);
		
		synchronized(this.listeners) {
			for(UpdateListener listener : this.listeners) {
				listener.update(event);
			}
		}
		
		// Resets after dispatch so the next event needs a new delivery from every handler; a
		// repeat delivery before then only replaces the earlier data.
		for(Map.Entry<UpdateHandler, Object> e : eventData.entrySet()) {
			e.setValue(null);
		}
	}
	
	@Override
	public void update(UpdateEvent event) {
		synchronized(notifySemaphore) {
			// A source not yet registered gets an entry here too, and data that is itself null
			// keeps that handler pending.
			eventData.put(event.getSource(), event.getEventData());
			update();
		}
	}
	
	public CollectorUpdateHandlerImpl() {
		this.listeners = new ArrayList<UpdateListener>();
		this.eventData = new HashMap<UpdateHandler, Object>();
		this.notifySemaphore = new Object();
	}
	
	@Override
	public void addUpdateListener(UpdateListener listener) {
		synchronized(this.listeners) {
			this.listeners.add(listener);
		}
	}
	
	@Override
	public void removeUpdateListener(UpdateListener listener) {
		synchronized(this.listeners) {
			this.listeners.remove(listener);
		}
	}
	
	@Override
	public void addUpdateHandler(UpdateHandler handler) {
		// This locks notifySemaphore, so it excludes a concurrent
		// update. The handler is called outside the lock, since its own dispatch may hold its
		// locks while it calls update.
		synchronized(notifySemaphore) {
			this.eventData.put(handler, null);
		}
		handler.addUpdateListener(this);
	}
	
	@Override
	public void removeUpdateHandler(UpdateHandler handler) {
		// Unsubscribes before dropping the entry; the remaining handlers' next delivery decides
		// whether the round is complete.
		handler.removeUpdateListener(this);
		synchronized(notifySemaphore) {
			this.eventData.remove(handler);		
		}
	}
}
