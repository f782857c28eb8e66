package xtc.clp2.command;

import jline.Completor;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * A command of the command line processor.
 */
public interface Command {

	String[] getNames();

	String getUsage();

	String getInfo();

	/**
	 * @return the help text, or null if there is none
	 */
	String getHelp();

	Completor getCompletor();

	/**
	 * args exclude the command name. connection is null when no connection is open, which
	 * CommandLineProcessor allows only for Connect, Help, Man, Quit and Set.
	 */
	XTCxqueryResult call(XTCconnection connection, String... args) throws XTCexception;
}
