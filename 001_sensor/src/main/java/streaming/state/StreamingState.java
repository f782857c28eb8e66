package streaming.state;

/**
 * Lifecycle states reported to StreamingStateChangeListener instances by a stream handler.
 */
public enum StreamingState {
	STOPPED,
	RUNNING,
	ERROR,		/* Error during streaming	*/
	RECOVERING, /* Error during recovery	*/
	FAILED,		/* Errors in recovery		*/
}
