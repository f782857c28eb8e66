/*
 * Writes CLP settings into the shared configuration held by CommandUtil, and requires exactly two
 * arguments. A first argument found in the switch table is treated as a boolean switch and stored
 * as "true" or "false" under its canonical name. Any other name is stored as a plain property with
 * the value as given.
 */
package xtc.clp2.command.standard;

import java.util.HashMap;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * 
 * Set command switch the CLPs mode.
 * 
 */
public class Set extends AbstractCommand {

	/** Static command data */
	public static final String[] NAMES = { "Set" };
	private static final String USAGE = "Set ([<PROPERTY>] [<VALUE>] | [<SWITCH>] (ON|OFF))";
	private static final String INFO = "Sets a CLP property or switch";
	private static final String HELP = "Sets a CLP property or switch.\n";

	// command switches
	public static final String USE_PIPE_TIMESTAMP = "usePipeTimestamp";
	public static final String PIPE_TOKEN = "pipeToken";
	public static final String USE_PIPE = "usePipe";
	public static final String COMMAND_DELIMITER = "commandDelimiter";
	public static final String USE_COMMAND_DELIMITER = "useCommandDelimiter";

	// command switches, keyed in lower case as the lookup lowercases the input
	private static final HashMap<String, String> switches = new HashMap<String, String>();
	static {
		// Each switch is reachable by a short alias and by its full name in lower case; "pipe" and
		// "usepipe" both map to usePipe. PIPE_TOKEN and COMMAND_DELIMITER have no entry, so they
		// are set as ordinary properties.
		switches.put("delimiter", Set.USE_COMMAND_DELIMITER);
		switches.put(Set.USE_COMMAND_DELIMITER.toLowerCase(), Set.USE_COMMAND_DELIMITER);
		switches.put("pipe", Set.USE_PIPE);
		switches.put(Set.USE_PIPE.toLowerCase(), Set.USE_PIPE);
		switches.put("timestamp", Set.USE_PIPE_TIMESTAMP);
		switches.put(Set.USE_PIPE_TIMESTAMP.toLowerCase(), Set.USE_PIPE_TIMESTAMP);
	}
	private CommandUtil commandUtil;

	public Set(final CommandUtil commandUtil) {
		super(NAMES, USAGE, INFO, HELP);
		this.commandUtil = commandUtil;
	}

	@Override
	public XTCxqueryResult call(final XTCconnection connection,
			final String... args) throws XTCexception {

		if (args.length != 2) {
			throw new XTCexception("Invalid number of parameters.\n\n"
					+ getUsage());
		}
		// Only the name is lowercased, so "Set Pipe ON" finds the "pipe" alias, while the value
		// keeps its case for plain properties.
		final String property = args[0].toLowerCase();
		final String value = args[1];
		final String switchName = switches.get(property);
		if (switchName != null) {
			// Switch values are compared case-insensitively, so ON, on and On all work. Any other
			// value returns a message and leaves the configuration unchanged.
			if (value.toLowerCase().equals("off")) {
				this.commandUtil.getConfig().set(switchName,
						Boolean.FALSE.toString());
				return new XTCxqueryResult(String.format("Switched '%s' off.",
						switchName));
			} else if (value.toLowerCase().equals("on")) {
				this.commandUtil.getConfig().set(switchName,
						Boolean.TRUE.toString());
				return new XTCxqueryResult(String.format("Switched '%s' on.",
						switchName));
			} else {
				return new XTCxqueryResult(
						String
								.format(
										"Invalid value %s for boolean "
												+ "switch '%s' (on/off). ",
										value, switchName));
			}
		} else {
			// Plain properties are stored under the lowercased key, so "Set pipeToken |" writes
			// "pipetoken", not the PIPE_TOKEN spelling.
			this.commandUtil.getConfig().set(property, value);
			return new XTCxqueryResult(String.format(
					"Set property '%s' to '%s'.", property, value));
		}
	}
}
