/*
 * Carries an arbitrary payload from an UpdateHandler to its registered UpdateListener objects, and
 * records the handler that fired it as the event source.
 */
package streaming.events;

import java.util.EventObject;

public class UpdateEvent extends EventObject {

	private static final long serialVersionUID = -7711978847153775797L;
	
	private Object eventData;

	/**
	 * The cast holds because the constructor accepts only an UpdateHandler as source.
	 */
	@Override
	public UpdateHandler getSource() {
		return (UpdateHandler) super.getSource();
	}
	
	public Object getEventData() {
		return eventData;
	}

	public UpdateEvent(UpdateHandler source, Object eventData) {
		super(source);
		this.eventData = eventData;
	}

}
