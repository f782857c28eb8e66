/*
 * Opens a new server connection for the shell. Hostname, port, username and password start from
 * the shared configuration and are overridden by position from the arguments. A valid call closes
 * any current connection, clears it in CommandUtil, then stores the new one there. A count of
 * three or of more than five arguments is rejected before anything is closed.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Connect command opens a new connection to an XTC server.
 * 
 */
public class Connect extends AbstractCommand {

	public static final String[] NAMES = { "Connect" };

	// Help strings
	private static final String USAGE = "Connect [<HOST>] [<PORT>] [<USERNAME> <PASSWORD>]";
	private static final String INFO = "Starts a new transaction.";
	private static final String HELP = "Connect to an XTC server instance.\n";

	// command data
	private final CommandUtil commandUtil;

	public Connect(final CommandUtil commandUtil) {
		super(NAMES, USAGE, INFO, HELP);
		this.commandUtil = commandUtil;
	}

	@Override
	public XTCxqueryResult call(final XTCconnection currentConnection,
			final String... args) throws XTCexception {

		String hostname = "";
		String username = "";
		String password = "";
		int port;
		XTCxqueryResult result;

		// configuration data
		hostname = this.commandUtil.getConfig().get("hostname");
		port = this.commandUtil.getConfig().getInt("port");
		username = this.commandUtil.getConfig().get("username");
		password = this.commandUtil.getConfig().get("password");

		// The allowed counts are 0, 1, 2, 4 and 5. Three would give a username with no password. A
		// fifth argument is accepted but not read.
		if (!(args.length > 5 || args.length == 3)) {

			// close existing connection
			if (currentConnection != null) {
				// The old connection is closed and cleared before the new one is opened, so if
				// opening fails the shell is left with no connection.
				currentConnection.close();
				this.commandUtil.setConnection(null);
			}

			if (args.length > 0 && args[0] != null) {
				hostname = args[0];
			}

			if (args.length > 1 && args[1] != null) {
				// A non-numeric port throws NumberFormatException after the old connection has
				// already been closed.
				port = Integer.parseInt(args[1]);
			}

			if (args.length > 2 && args[2] != null) {
				if (args[2] != null) {
					username = args[2];
					// args[3] exists here because the count check excludes exactly three
					// arguments.
					password = args[3];
				}
			}

			final XTCconnection connection = XTCdriver.getConnection(hostname,
					port, username, password);

			this.commandUtil.setConnection(connection);

			final String message = String.format("Connected to %s.", hostname);
			result = new XTCxqueryResult(message);
		} else {
			throw new XTCexception("Invalid number of parameters.\n\n"
					+ getUsage());

		}

		return result;
	}

}
