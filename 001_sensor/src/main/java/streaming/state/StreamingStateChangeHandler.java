/*
 * Exposes the current StreamingState and lets listeners register and unregister for
 * StreamingStateChangeEvent notifications.
 */
package streaming.state;

public interface StreamingStateChangeHandler {
	public StreamingState getStreamingState();
	public void addStreamingStateChangeListener(StreamingStateChangeListener l);
	public void removeStreamingStateChangeListener(StreamingStateChangeListener l);
}
