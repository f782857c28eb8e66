/*
 * Abstract job bound to one transaction, which subclasses read through the protected field or the
 * final getter. Its cleanup override asks the transaction manager, fetched from ConfigManager, for
 * the transaction's state and rolls back a transaction that is still running, logging start and
 * finish to standard output.
 */
package xtc.server.taSvc.thread;

import xtc.server.XTCexception;
import xtc.server.config.ConfigManager;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * A transaction job is a job that holds a reference to an {@link XTCtransaction}.
 */
public abstract class TransactionJob extends Job {
    protected XTCtransaction transaction;

    /**
     * Creates a transaction job.
     * 
     * @param transaction
     *            the transaction associated with this job
     */
    public TransactionJob(XTCtransaction transaction) {
        this.transaction = transaction;
    }

    public final XTCtransaction getTransaction() {
        return transaction;
    }

    @Override
    public void cleanup() {
        // A job created with a null transaction does nothing on cleanup.
        if (this.transaction != null) {
            XTCtaMgr taMgr = ConfigManager.getResource(XTCtaMgr.class);
            // Rollback runs only when the manager reports the state RUNNING.
            if (taMgr.getState(this.transaction) == TransactionState.RUNNING) {
                // An XTCexception from the rollback is caught and printed with its message, so
                // cleanup returns normally instead of propagating it.
                try {
                    System.out.println(String.format(
                            "[%s] starting automatic rollback of %s",
                            Thread.currentThread().getName(),
                            this.transaction.toShortString()));
                    taMgr.rollbackWork(this.transaction);
                    System.out.println(String.format(
                            "[%s] finished automatic rollback of %s",
                            Thread.currentThread().getName(),
                            this.transaction.toShortString()));
                } catch (XTCexception ex) {
                    System.out.println(String.format(
                            "[%s] error during automatic rollback of %s: %s",
                            Thread.currentThread().getName(),
                            this.transaction.toShortString(), ex.getMessage()));
                }
            }
        }
    }
}
