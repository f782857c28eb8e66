package xtc.clp2;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import xtc.clp2.command.CommandUtil;

/**
 * The server of xtc.server.TestServer with a command line processor connected to it on each start.
 */
public class TestServer extends xtc.server.TestServer {

	/**
	 * One buffer is shared by all lines; run resets it, so each call returns only its own line's
	 * output.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public CommandUtil util;
	public CommandLineProcessor clp;

	public TestServer(File dir) {
		super(dir);
	}

	public void start(boolean install) throws Throwable {
		super.start(install);
		util = new CommandUtil();
		clp = new CommandLineProcessor(util, new PrintStream(output, true));
		assertTrue(run("Connect localhost " + rmiPort).contains("Connected"));
	}

	/** closes the command line processor's connection, then stops the server */
	public void stop() throws Throwable {
		// With no open connection, only the server is stopped.
		if (util.getConnection() != null)
			util.getConnection().close();
		super.stop();
	}

	/** @return what the command line processor printed for the line */
	public String run(String line) {
		output.reset();
		clp.processLine(line);
		return output.toString();
	}
}
