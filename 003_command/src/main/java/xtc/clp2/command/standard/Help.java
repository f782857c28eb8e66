/*
 * Builds help text for the shell from the command registry held by CommandUtil. With no arguments
 * it lists each registered command's names next to its info, padded with tabs into rough columns.
 * With one argument it shows that command's help, usage and synonyms. With more than one it
 * returns only its own usage. The text is gathered in one buffer and returned as a single query
 * result.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Help extends AbstractCommand {

	public static final String[] NAMES = { "HELP", "?" };
	private static final String USAGE = "? or ? command";
	private static final String INFO = "Help screen listing all avaliable commands";
	private static final String HELP = null;

	private final CommandUtil commandUtil;

	public Help(final CommandUtil commanUtil) {
		super(NAMES, USAGE, INFO, HELP);
		this.commandUtil = commanUtil;
	}

	@Override
	public XTCxqueryResult call(final XTCconnection connection,
			final String... args) throws XTCexception {
		final StringBuffer buffer = new StringBuffer();

		if (args.length > 1) {
			buffer.append(this.getUsage());
		} else if (args.length == 0) {

			// list all commands
			String tmpStr = "";
			for (final Command command : this.commandUtil.getCommands()) {
				tmpStr = printArray(command.getNames());
				// Tabs pad the joined names toward a common column: under 8 characters gets three
				// tabs, under 16 gets two, and longer names get one. For example, "HELP, ?" is 7
				// characters long and gets three.
				if (tmpStr.length() < 8) {
					buffer.append(String.format("%s%s%s%s\n", tmpStr,
							"\t\t\t", command.getInfo(), ""));
				} else if (tmpStr.length() < 16) {
					buffer.append(String.format("%s%s%s%s\n", tmpStr,
							"\t\t", command.getInfo(), ""));
				} else {
					buffer.append(String.format("%s%s%s%s\n", tmpStr, "\t",
							command.getInfo(), ""));
				}
			}
			buffer.append("\nTo exit:\t enter Q or QUIT\n");
			buffer.append("\nFor further help:\n");
			buffer.append("\t\t? command\t - help for specific command\n");

		} else {
			// Lookup is left to CommandUtil; a null reply is reported in the text as an invalid
			// command rather than thrown.
			final Command command = this.commandUtil.getCommand(args[0]);
			if (command != null) {
				if (command.getHelp() != null) {
					buffer.append("Help:\n" + command.getHelp() + "\n");
				} else {
					buffer.append("No help available!.\n");
				}
				if (command.getUsage() != null) {
					buffer.append("\nUsage:\n" + command.getUsage() + "\n");
				} else {
					buffer.append("\nNo usage available!.\n");
				}
				// Synonyms are shown only when the command has more than one name, and the printed
				// list includes the primary name.
				if (command.getNames().length > 1) {
					buffer.append("\nSynonyms: " + printArray(command.getNames())
							+ "\n");
				}
			} else {
				buffer.append("Invalid command: " + args[0] + "\n"
						+ "\t\t Try help\n");
			}
		}
		return new XTCxqueryResult(buffer.toString());

	}

	// ==========================================================================
	// HELPER
	// ==========================================================================

	/**
	 * Joins the given strings with ", ".
	 */
	private static String printArray(final String[] array) {
		// Each name is followed by ", " and the last two characters are then cut off. For {"HELP",
		// "?"} this builds "HELP, ?, " and returns "HELP, ?". An empty array would make setLength
		// negative and throw.
		final StringBuilder builder = new StringBuilder();
		for (final String str : array) {
			builder.append(str);
			builder.append(", ");
		}
		builder.setLength(builder.length() - 2);
		return builder.toString();
	}
}
