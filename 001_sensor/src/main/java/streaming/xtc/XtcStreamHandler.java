/*
 * Joins StreamHandler's streaming control with XtcUpdateHandler and declares no members of its
 * own.
 */
package streaming.xtc;

import streaming.events.StreamHandler;

public interface XtcStreamHandler extends XtcUpdateHandler, StreamHandler {

}
