/*
 * Implements the ROLLBACK command, which tells the connection to roll back its current
 * transaction.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Rollback extends AbstractCommand {

	public final static String[] NAMES = { "ROLLBACK" };

	private final static String USAGE = NAMES[0] + " [<transaction name>]";

	private final static String INFO = "Rollbacks the currently running transaction.";

	private final static String HELP = "Rollbacks the currently running transaction and releases all resources (memory buffers or\n"
			+ "locks) acquired by the transaction. All modifications performed on XML documents by the\n"
			+ "transaction are compensated (atomicity property of ACID transactions).\n";

	public Rollback() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		// The rollback only happens when no arguments are given. Any argument, including a
		// transaction name, returns the parameter message and leaves the transaction untouched.
		if (args.length == 0) {
			cconnection.rollbackWork();
			return new XTCxqueryResult("Rollback");
		} else
			return new XTCxqueryResult("Invalid number of parameters.");
	}

}
