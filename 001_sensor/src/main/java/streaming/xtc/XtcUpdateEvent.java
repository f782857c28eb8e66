/*
 * An UpdateEvent whose payload is the time of its creation, as boxed milliseconds since the epoch.
 */
package streaming.xtc;

import streaming.events.UpdateEvent;

public class XtcUpdateEvent extends UpdateEvent {

	private static final long serialVersionUID = -5868482898761162601L;
	
	public XtcUpdateEvent(XtcUpdateHandler source) {
		super(source, System.currentTimeMillis());
	}

}
