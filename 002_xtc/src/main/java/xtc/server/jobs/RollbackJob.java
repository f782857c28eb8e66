/*
 * Rolls back a given transaction on a job thread. It calls join() and then rollback() on the
 * transaction. A TransactionException is reported through the diagnostics manager and is not
 * passed on.
 */
package xtc.server.jobs;

import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.Job;
import xtc.server.util.XTCdiagMgr;

public class RollbackJob extends Job {

	private XTCtaMgr		taMgr;
	private XTCtransaction	transaction;

	public RollbackJob(final XTCtaMgr taMgr, final XTCtransaction transaction) {
		super();
		this.taMgr = taMgr;
		this.transaction = transaction;
	}

	@Override
	public void doWork() throws Throwable {
		try {
			// join() is called before rollback(); a TransactionException from either call is
			// caught below.
			this.transaction.join();

			this.transaction.rollback();
		}
		catch (final TransactionException e) {
			// The failure is only logged, with the transaction's short form, and the job then
			// finishes normally.
			XTCdiagMgr.println(String.format("%s [%s] Error during rollback of %s: %s", getClass().getSimpleName(), "rollback", transaction.toShortString(), e.getMessage()));
		}

	}

}
