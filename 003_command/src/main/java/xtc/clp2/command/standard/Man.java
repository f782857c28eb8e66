/*
 * Shows the info, the usage and, when present, the help text of another registered command, looked
 * up through CommandUtil. It also supplies a completor so the shell can suggest command names
 * after MAN.
 */
package xtc.clp2.command.standard;

import java.util.ArrayList;
import java.util.List;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.NullCompletor;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.clp2.command.completor.CaseInsensitiveSimpleCompletor;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Returns info about another command.
 * 
 */
public class Man extends AbstractCommand implements Command {

	public static final String[] NAMES = { "MAN" };

	// Help strings
	private static final String USAGE = Man.NAMES[0] + " <COMMAND>";
	private static final String INFO = "Returns info about another command";
	private static final String HELP = null;

	// command data
	private final CommandUtil commandUtil;

	public Man(final CommandUtil commandUtil) {
		super(NAMES, USAGE, INFO, HELP);
		this.commandUtil = commandUtil;
	}

	/**
	 * Flattens the names of every registered command, synonyms included, into one array. The
	 * registry is read again on each getCompletor call.
	 */
	private String[] getAllCommandNames() {
		final List list = new ArrayList();
		for (final Command command : this.commandUtil.getCommands()) {
			for (final String commandName : command.getNames()) {
				list.add(commandName);
			}
		}
		return (String[]) list.toArray(new String[] {});
	}

	/**
	 * ArgumentCompletor matches word by word. The first word is matched against MAN and the second
	 * against all command names in lower or upper case. The NullCompletor offers nothing for any
	 * later word.
	 */
	@Override
	public Completor getCompletor() {
		// use a argument completor to suggest commands for the first
		// parameter
		return new ArgumentCompletor(new Completor[] {
				new CaseInsensitiveSimpleCompletor(NAMES),
				new CaseInsensitiveSimpleCompletor(getAllCommandNames()),
				new NullCompletor() });

	}

	@Override
	public XTCxqueryResult call(final XTCconnection connection,
			final String... args) throws XTCexception {

		String strResult = null; // return values
		// Any count other than exactly one returns the usage text instead of an error.
		if (args.length != 1) {
			strResult = this.getUsage();
		} else {
			final String commandName = args[0];
			final Command command = this.commandUtil.getCommand(commandName);
			// An unknown name is reported in the result text rather than thrown.
			if (command == null) {
				strResult = String.format("Unknown command:  \"%s\"",
						commandName);
			} else {
				strResult = "Info:\t" + command.getInfo() + "\n" + "Usage:\t"
						+ command.getUsage();
				// Help is appended only when it is non-null. Info and usage are joined as they
				// are, so a null usage prints as "null".
				if (command.getHelp() != null) {
					strResult = strResult + "\n\n" + "Help:\n"
							+ command.getHelp();
				}
			}
		}
		return new XTCxqueryResult(strResult);
	}
}
