/*
 * Drives the command line processor without a server: tokenizing, the delimiter and pipe switches,
 * and the connection check. Each test gets a fresh CommandUtil, so the settings start at their
 * defaults. Output goes to a byte stream, which tests reset to drop the messages of their setup
 * lines.
 */
package xtc.clp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;

public class CommandLineProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ByteArrayOutputStream output;
	private CommandLineProcessor clp;

	@Before
	public void setUp() {
		output = new ByteArrayOutputStream();
		clp = new CommandLineProcessor(new CommandUtil(), new PrintStream(output, true));
	}

	@Test
	public void quotedTokenKeepsBlanks() {
		assertArrayEquals(new String[] { "PUT", "my file.xml", "AS", "x y" },
				CommandLineProcessor.tokenize("  PUT \"my file.xml\"  AS 'x y'"));
	}

	@Test
	public void delimiterSwitchJoinsLinesUntilConfiguredDelimiter() {
		// The delimiter is changed to # before the switch is turned on, so a line ending in #
		// completes a command.
		clp.processLine("Set commandDelimiter #");
		clp.processLine("set DELIMITER on");
		output.reset();
		clp.processLine("man");
		assertEquals("", output.toString());
		// SET# ends the command: the pending man and SET are joined with a newline into man\nSET,
		// and the trailing # is cut off.
		clp.processLine("SET#");
		// MAN got "SET" as its argument from the second line
		assertTrue(output.toString(), output.toString().contains("Set ([<PROPERTY>]"));
	}

	@Test
	public void commandsAndQueriesNeedConnection() {
		clp.processLine("ls");
		clp.processLine("doc('a.xml')//b");
		String text = output.toString();
		// Both lines must be refused. Splitting with limit -1 keeps trailing empty pieces, so the
		// piece count minus one equals the number of messages, here 2.
		assertEquals(2, text.split("Not connected", -1).length - 1);
	}

	@Test
	public void pipeSwitchAloneAppendsOutputAfterDefaultToken() throws Exception {
		File file = new File(tmp.getRoot(), "out.txt");
		clp.processLine("Set pipe on");
		output.reset();
		// Only the pipe switch was set, so the default token >> from CommandUtil applies. The text
		// before it runs as the command, and its output is appended to the file instead of
		// printed.
		clp.processLine("man set >> " + file);
		assertEquals("", output.toString());
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Set ([<PROPERTY>]"));
	}
}
