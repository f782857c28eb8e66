package xtc.server.xmlSvc2.optimizer.plans;

/**
 * Exception thrown on failure of plan node state creation
 */
public class StateCreationException extends Exception {

    /**
     * @param message
     */
    public StateCreationException(String message) {
        // Every constructor only passes its arguments to Exception; no state of its own is kept.
        super(message);
    }

    public StateCreationException() {
        super();
    }

    /**
     * @param message
     * @param cause
     */
    public StateCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     */
    public StateCreationException(Throwable cause) {
        super(cause);
    }

}
