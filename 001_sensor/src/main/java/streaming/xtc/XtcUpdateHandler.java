/*
 * Subtype of UpdateHandler that declares no members of its own.
 */
package streaming.xtc;

import streaming.events.UpdateHandler;

public interface XtcUpdateHandler extends UpdateHandler {
}
