package xtc.clp2;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jline.Completor;
import jline.ConsoleReader;
import jline.MultiCompletor;
import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.clp2.command.Show;
import xtc.clp2.command.standard.Connect;
import xtc.clp2.command.standard.Help;
import xtc.clp2.command.standard.Man;
import xtc.clp2.command.standard.Quit;
import xtc.clp2.command.standard.Set;
import xtc.clp2.command.standard.XQuery;
import xtc.driver.XTCexception;
import xtc.driver.XTCnode;
import xtc.driver.XTCxqueryResult;

/**
 * The command line processor: reads lines, runs them as commands (a line that is no command runs
 * as XQuery, a lone document name is shown) and prints the results. Ends on QUIT or at the end of
 * the input.
 */
public class CommandLineProcessor {

	private static final String PROMPT = "xtc> ";

	private final CommandUtil commandUtil;
	private final PrintStream out;
	/**
	 * Holds the lines collected while the delimiter switch is on. It lives across calls of
	 * processLine until a line ends with the delimiter.
	 */
	private final StringBuilder pending = new StringBuilder();

	public CommandLineProcessor(final CommandUtil commandUtil, final PrintStream out) {
		this.commandUtil = commandUtil;
		this.out = out;
	}

	/**
	 * Reads until the end of the input, where readLine returns null, then closes any open
	 * connection before exiting.
	 */
	public static void main(final String[] args) throws IOException {
		final CommandUtil commandUtil = new CommandUtil();
		final CommandLineProcessor clp = new CommandLineProcessor(commandUtil, System.out);

		final ConsoleReader reader = new ConsoleReader();
		final List<Completor> completors = new ArrayList<Completor>();
		// Each command completes its own names; MultiCompletor offers the candidates of all of
		// them.
		for (final Command command : commandUtil.getCommands()) {
			completors.add(command.getCompletor());
		}
		reader.addCompletor(new MultiCompletor(completors.toArray(new Completor[completors.size()])));

		String line;
		while ((line = reader.readLine(PROMPT)) != null) {
			clp.processLine(line);
		}
		if (commandUtil.getConnection() != null) {
			commandUtil.getConnection().close();
		}
		System.exit(0);
	}

	/**
	 * Takes one input line. With the delimiter switch on, lines are collected until one ends with
	 * the command delimiter; otherwise each line is a command.
	 */
	public void processLine(final String line) {
		final CommandUtil.Config config = commandUtil.getConfig();
		if (config.getBoolean(Set.USE_COMMAND_DELIMITER)) {
			final String delimiter = config.get(Set.COMMAND_DELIMITER);
			final String trimmed = line.trim();
			// Joined lines are separated by a newline, but none is put before the first line.
			if (pending.length() > 0) {
				pending.append('\n');
			}
			// An empty delimiter would match every line (endsWith("") is true), so with no
			// delimiter lines keep collecting. Example: delimiter ";" and line "man set;" run "man
			// set".
			if (delimiter != null && !delimiter.isEmpty() && trimmed.endsWith(delimiter)) {
				pending.append(trimmed, 0, trimmed.length() - delimiter.length());
				final String commandLine = pending.toString();
				pending.setLength(0);
				execute(commandLine);
			} else {
				// Lines without the delimiter are kept untrimmed; only the closing line is
				// trimmed.
				pending.append(line);
			}
		} else {
			execute(line);
		}
	}

	/**
	 * Runs one command line and prints its result or error. With the pipe switch on, the output of
	 * a line containing the pipe token is appended to the file named after the token instead.
	 */
	public void execute(final String commandLine) {
		String line = commandLine.trim();
		if (line.isEmpty()) {
			return;
		}
		final CommandUtil.Config config = commandUtil.getConfig();
		String pipeFile = null;
		final String pipeToken = config.get(Set.PIPE_TOKEN);
		if (config.getBoolean(Set.USE_PIPE) && pipeToken != null && !pipeToken.isEmpty()) {
			// Splits at the last pipe token, so an earlier token stays part of the command.
			// Example: "a >> b >> out.txt" runs "a >> b" into out.txt.
			final int pos = line.lastIndexOf(pipeToken);
			if (pos != -1) {
				pipeFile = line.substring(pos + pipeToken.length()).trim();
				line = line.substring(0, pos).trim();
			}
		}

		final String output = run(line);
		if (output == null) {
			return;
		}
		// A pipe token with no file name after it prints to the console as usual.
		if (pipeFile == null || pipeFile.isEmpty()) {
			out.println(output);
			return;
		}
		try {
			// Opened in append mode, so each piped result adds to the file.
			final PrintWriter writer = new PrintWriter(new FileWriter(pipeFile, true));
			try {
				if (config.getBoolean(Set.USE_PIPE_TIMESTAMP)) {
					writer.println(new Date());
				}
				writer.println(output);
			} finally {
				writer.close();
			}
		} catch (final IOException e) {
			// On a write error the result is lost; only the error message is printed.
			out.println("Error: could not write to " + pipeFile + ": " + e.getMessage());
		}
	}

	/**
	 * @return the text to print, or null for nothing
	 */
	String run(final String line) {
		final String[] tokens = tokenize(line);
		if (tokens.length == 0) {
			return null;
		}
		Command command = commandUtil.getCommand(tokens[0]);
		final String[] args;
		if (command instanceof XQuery) {
			// the query is the rest of the line after the first word, blanks included
			int end = 0;
			while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
				end++;
			}
			String rest = line.substring(end).trim();
			// a query in quotes loses that pair of quotes, as a quoted argument of any command does
			if (rest.length() > 1 && (rest.charAt(0) == '"' || rest.charAt(0) == '\'')
					&& rest.indexOf(rest.charAt(0), 1) == rest.length() - 1) {
				rest = rest.substring(1, rest.length() - 1);
			}
			args = rest.isEmpty() ? new String[0] : new String[] { rest };
		} else if (command == null) {
			// Matches one word with an extension, such as d1/x.xml. Anything else, including a
			// multi-word line, runs as XQuery.
			if (tokens.length == 1 && tokens[0].matches("[\\w.\\-/]+\\.\\w+")) {
				// a lone document name prints the document
				command = commandUtil.getCommand(Show.NAMES[0]);
				args = new String[] { tokens[0] };
			} else {
				// any other line is an XQuery expression
				command = commandUtil.getCommand(XQuery.NAMES[0]);
				// The query is the whole line, not the tokens.
				args = new String[] { line };
			}
		} else {
			args = new String[tokens.length - 1];
			System.arraycopy(tokens, 1, args, 0, args.length);
		}

		// Only these commands run without a connection. For all others the call is refused, so
		// call may get a null connection only for them.
		if (commandUtil.getConnection() == null && !(command instanceof Connect || command instanceof Help
				|| command instanceof Man || command instanceof Quit || command instanceof Set)) {
			return "Not connected. Use Connect [<HOST>] [<PORT>] [<USERNAME> <PASSWORD>].";
		}

		try {
			final XTCxqueryResult result = command.call(commandUtil.getConnection(), args);
			return format(result);
		} catch (final XTCexception e) {
			return "Error: " + message(e);
		} catch (final RuntimeException e) {
			// Runtime errors are printed too, so one bad command does not end the read loop.
			return "Error: " + message(e);
		}
	}

	private static String message(final Throwable e) {
		// String.valueOf prints a null message as "null". The cause's message is added only when
		// it is not already part of the text.
		final StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
		if (e.getCause() != null && e.getCause().getMessage() != null
				&& !sb.toString().contains(e.getCause().getMessage())) {
			sb.append("\n").append(e.getCause().getMessage());
		}
		return sb.toString();
	}

	/**
	 * Takes the string result first, then the single node, then the node list. Returns null, so
	 * nothing is printed, when all are empty.
	 */
	private static String format(final XTCxqueryResult result) {
		if (result == null) {
			return null;
		}
		if (result.getStringResult() != null) {
			return result.getStringResult();
		}
		if (result.getNodeResult() != null) {
			return result.getNodeResult().toString();
		}
		if (result.getNodeListResult() != null) {
			final StringBuilder sb = new StringBuilder();
			for (final XTCnode node : result.getNodeListResult()) {
				// Each node goes on its own line, including a trailing newline after the last.
				sb.append(node).append('\n');
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Splits a line at white space; a token opened by a double or single quote runs to the
	 * matching quote (the quotes are removed).
	 */
	public static String[] tokenize(final String line) {
		final List<String> tokens = new ArrayList<String>();
		int i = 0;
		final int n = line.length();
		while (i < n) {
			final char c = line.charAt(i);
			// A quote counts only at the start of a token, so doc('a.xml') stays one token with
			// its quotes.
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				int end = line.indexOf(c, i + 1);
				// An unclosed quote runs to the end of the line; i then passes n and the loop
				// ends.
				if (end == -1) {
					end = n;
				}
				// "" yields an empty token.
				tokens.add(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < n && !Character.isWhitespace(line.charAt(end))) {
					end++;
				}
				tokens.add(line.substring(i, end));
				i = end;
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}
}
