/*
 * Combines update-listener registration and streaming state reporting with start and stop control.
 */
package streaming.events;

import streaming.state.StreamingStateChangeHandler;

public interface StreamHandler extends UpdateHandler, StreamingStateChangeHandler {
	public void startStreaming();
	public void stopStreaming();
}
