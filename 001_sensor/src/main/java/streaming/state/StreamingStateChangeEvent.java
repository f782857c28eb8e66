/*
 * Event that carries a StreamingState value to StreamingStateChangeListener callbacks. Unlike
 * UpdateEvent, it accepts a source of any type.
 */
package streaming.state;

import java.util.EventObject;

public class StreamingStateChangeEvent extends EventObject {

	private static final long serialVersionUID = -7711978847153775797L;
	
	public StreamingState getStreamingState() {
		return streamingState;
	}

	/**
	 * Set only in the constructor and never changed afterwards.
	 */
	private StreamingState streamingState;

	public StreamingStateChangeEvent(Object source, StreamingState streamingState) {
		super(source);
		this.streamingState = streamingState;
	}

}
