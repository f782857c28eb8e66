package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.XTCdriver;
import xtc.server.XTCserver;

/**
 * Server and command line processor in one JVM: install and start, PUT a document, SHOW it, query
 * it, list it, SHUTDOWN the server.
 */
public class ServerClientEndToEndTest {

	/**
	 * Each test gets a fresh folder, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 120000)
	public void putShowQueryListShutdown() throws Throwable {
		File dir = folder.getRoot();
		TestServer server = new TestServer(dir);
		// the SHUTDOWN command always uses port 24201
		server.set(XTCserver.CONTROL_PORT, "24201");
		server.start(true);
		try {
			File document = new File(dir, "books.xml");
			FileWriter writer = new FileWriter(document);
			writer.write("<?xml version=\"1.0\"?><books><book>Dewey</book></books>");
			writer.close();

			String output = server.run("PUT \"" + document.getPath() + "\" SINGLE AS e2e.xml");
			assertFalse(output, output.contains("Error"));

			output = server.run("SHOW e2e.xml");
			assertTrue(output, output.contains("Dewey"));

			output = server.run("doc(\"e2e.xml\")//book/text()");
			assertTrue(output, output.contains("Dewey"));

			// a quoted query loses its quotes, as a quoted argument of any command does
			output = server.run("XQuery \"count(doc('e2e.xml')//book)\"");
			// The trimmed output must be exactly the count, so any extra text fails the test.
			assertEquals("1", output.trim());

			output = server.run("LS");
			assertTrue(output, output.contains("e2e.xml"));

			output = server.run("SHUTDOWN");
			assertTrue(output, output.contains("Server stopped."));
			// Waiting for the stop first keeps the ping from racing the shutdown.
			server.awaitStop();
			assertFalse(XTCdriver.ping("localhost", server.rmiPort));
		} finally {
			// This runs even when an assertion fails, so the server is stopped in every case.
			server.stop();
		}
	}
}
