/*
 * Holds the command line processor's shared state: the list of commands looked up by name, a
 * string-keyed configuration seeded with defaults, and the current connection. The connection
 * stays null until setConnection is called. The constructor both fills the config and registers
 * the commands, and the registration order decides which command a lookup returns when two
 * commands share a name.
 */
package xtc.clp2.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import xtc.clp2.command.autoindex.AutoIndexMode;
import xtc.clp2.command.standard.Connect;
import xtc.clp2.command.standard.Help;
import xtc.clp2.command.standard.Man;
import xtc.clp2.command.standard.Quit;
import xtc.clp2.command.standard.Set;
import xtc.clp2.command.standard.XQuery;
import xtc.clp2.command.statInfo.DeleteXmlStats;
import xtc.clp2.command.statInfo.EstimateXPath;
import xtc.clp2.command.statInfo.ListXmlStats;
import xtc.clp2.command.statInfo.RunXmlStats;
import xtc.clp2.command.statInfo.ViewXmlStats;
import xtc.driver.XTCconnection;

/**
 * Registry of the commands, the configuration of the command line processor and its current
 * connection.
 */
public class CommandUtil {

	/**
	 * Properties of the command line processor. Keys are compared case-insensitively: Set stores
	 * plain property names in lower case.
	 */
	public static class Config {

		/**
		 * Keys are lower-cased on both set and get, so "Port" and "port" address the same entry.
		 */
		private final Properties props = new Properties();

		public String get(final String key) {
			return props.getProperty(key.toLowerCase());
		}

		public int getInt(final String key) {
			// Throws NumberFormatException when the key is unset or not a number, because parseInt
			// rejects null and non-digits.
			return Integer.parseInt(get(key));
		}

		public boolean getBoolean(final String key) {
			// Anything but a case-insensitive "true" reads as false, and that includes an unset
			// key.
			return Boolean.parseBoolean(get(key));
		}

		public void set(final String key, final String value) {
			// A null value throws NullPointerException, because Properties does not accept null
			// values.
			props.setProperty(key.toLowerCase(), value);
		}
	}

	private final List<Command> commands = new ArrayList<Command>();

	private final Config config = new Config();

	private XTCconnection connection;

	public CommandUtil() {
		// Defaults for the connection and for the delimiter and pipe switches. Both switches start
		// off, with ; and >> ready once they are turned on.
		config.set("hostname", "localhost");
		config.set("port", "24203");
		config.set("username", "xtc");
		config.set("password", "xtc");
		config.set(Set.USE_COMMAND_DELIMITER, "false");
		config.set(Set.COMMAND_DELIMITER, ";");
		config.set(Set.USE_PIPE, "false");
		config.set(Set.PIPE_TOKEN, ">>");
		config.set(Set.USE_PIPE_TIMESTAMP, "false");

		// Only the first five commands receive this registry; the rest are built without access to
		// the config or the connection.
		commands.add(new Connect(this));
		commands.add(new Help(this));
		commands.add(new Man(this));
		commands.add(new Quit(this));
		commands.add(new Set(this));
		commands.add(new XQuery());
		commands.add(new CreateIndex());
		commands.add(new DeleteDocument());
		commands.add(new DeleteIndex());
		commands.add(new Execute());
		commands.add(new GetBlob());
		commands.add(new GetDocument());
		commands.add(new IsolationLevel());
		commands.add(new ListDirectory());
		commands.add(new ListIndex());
		commands.add(new LockDepth());
		commands.add(new MakeDirectory());
		commands.add(new MasterDocument());
		commands.add(new Ping());
		commands.add(new Put());
		commands.add(new PutBlob());
		commands.add(new RemoveDirectory());
		commands.add(new Rename());
		commands.add(new RenameDirectory());
		commands.add(new Rollback());
		commands.add(new Show());
		commands.add(new Shutdown());
		commands.add(new ToggleNodeID());
		commands.add(new AutoIndexMode());
		commands.add(new DeleteXmlStats());
		commands.add(new EstimateXPath());
		commands.add(new ListXmlStats());
		commands.add(new RunXmlStats());
		commands.add(new ViewXmlStats());
	}

	/**
	 * @return the commands in registration order
	 */
	public List<Command> getCommands() {
		// Callers get a read-only view, so the command list changes only in the constructor.
		return Collections.unmodifiableList(commands);
	}

	/**
	 * @return the command with the given name (ignoring case), or null
	 */
	public Command getCommand(final String name) {
		// Scans every name of every command in registration order, and the first match wins. A
		// word that matches no name gives null; for example, a query line gives null, and the
		// processor then runs it as XQuery.
		for (final Command command : commands) {
			for (final String commandName : command.getNames()) {
				if (commandName.equalsIgnoreCase(name)) {
					return command;
				}
			}
		}
		return null;
	}

	public XTCconnection getConnection() {
		return connection;
	}

	public void setConnection(final XTCconnection connection) {
		this.connection = connection;
	}

	public Config getConfig() {
		return config;
	}
}
