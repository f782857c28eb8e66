package xtc.server.metaData.statistics;

/**
 * Provides an Exception which may be thrown when no statistics information could
 * be gathered for this document.
 *
 */
public final class StatisticsGatheringException extends Exception {
    /**
     * Creates a new instance of <code>StatisticsGatheringException</code>
     * without detail message.
     */
    StatisticsGatheringException() {
        // Package-private, so only this package can create an instance with no message.
        super();
    }

    /**
     * Constructs an instance of <code>StatisticsGatheringException</code> with
     * the specified detail message.
     * @param msg the detail message.
     */
    public StatisticsGatheringException(String msg) {
        // Use when statistics for a document cannot be gathered, as in
        // StatisticsManager.buildStatistics.
        super(msg);
    }

    /**
     * Constructs an instance of <code>StatisticsGatheringException</code> with
     * the specified detail message and cause.
     * @param message the detail message.
     * @param cause the cause.
     */
    public StatisticsGatheringException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so it shows in stack traces.
        super(message, cause);
    }

    /**
     * Constructs an instance of <code>StatisticsGatheringException</code> with
     * the specified cause.
     * @param cause the cause.
     */
    public StatisticsGatheringException(Throwable cause) {
        super(cause);
    }
}
