/*
 * Ends the shell: closes the given connection when there is one, then exits the JVM with status 0.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Quit extends AbstractCommand {

	public static final String[] NAMES = { "QUIT", "Q", "EXIT" };

	// Help strings
	private static final String USAGE = "QUIT";
	private static final String INFO = "Terminates the CLP.";
	private static final String HELP = "Closes the open connection and terminates the CLP";
	
	// command data
	@SuppressWarnings("unused")
	private final CommandUtil commandUtil;

	public Quit(final CommandUtil commandUtil) {
		super(NAMES, USAGE, INFO, HELP);
		this.commandUtil = commandUtil;
	}

	@Override
	public XTCxqueryResult call(final XTCconnection connection,
			final String... args) throws XTCexception {
		
	
		// A null connection is allowed, so QUIT also works before any connection has been opened.
		if(connection != null){
			connection.close();
		}
		
		// System.exit does not return, so the null below is never delivered; it is there only to
		// satisfy the method signature.
		System.exit(0);
				
		return null;
	}

	

}
