/*
 * Adds an XtcUpdateEvent overload beside the inherited update(UpdateEvent), so implementers must
 * provide both.
 */
package streaming.xtc;

import streaming.events.UpdateListener;

public interface XtcUpdateListener extends UpdateListener {
	public void update(XtcUpdateEvent e);
}
