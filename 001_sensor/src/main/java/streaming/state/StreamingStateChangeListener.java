/*
 * Callback that receives a StreamingStateChangeEvent carrying a StreamingState.
 */
package streaming.state;

import java.util.EventListener;

public interface StreamingStateChangeListener extends EventListener {
	public void streamingStateChange(StreamingStateChangeEvent e);
}
