package xtc.clp2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCdriver;
import xtc.server.XTCserver;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.sam.SamProperties;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;

/**
 * Server and command line processor in one JVM: install and start, PUT a document, SHOW it, query
 * it, list it, SHUTDOWN the server.
 */
public class ServerClientEndToEndTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 120000)
	public void putShowQueryListShutdown() throws Throwable {
		File dir = folder.getRoot();
		int rmiPort = freePort();
		Config.set(StoreProperties.STORE_ROOT, new File(dir, "data").getPath());
		String tmp = new File(dir, "tmp").getPath();
		Config.set("dirTempFiles", tmp);
		Config.set("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", tmp);
		Config.set("xtc.server.xmlSvc.queryOptimizer.planOutput", tmp);
		Config.set("xtc.server.xmlSvc.queryOptimizer.qgmoutput", tmp + File.separator);
		Config.set("dirLogFiles", new File(dir, "log").getPath());
		Config.set("xtc.server.taSvc.taMgr.logDirectory", new File(dir, "log").getPath());
		Config.set(ConnectionManager01.RMI_PORT, Integer.toString(rmiPort));
		Config.set(ConnectionManager01.HTTP_PORT, "0");
		// the SHUTDOWN command always uses port 24201
		Config.set(XTCserver.CONTROL_PORT, "24201");
		Config.set(XTCserver.HOST, "localhost");
		Config.set(SamProperties.SAM_PORT, Integer.toString(freePort()));

		final XTCserver server = new XTCserver();
		server.start(true);
		final Throwable[] failure = new Throwable[1];
		Thread control = new Thread() {
			public void run() {
				try {
					server.serveControlPort();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		control.start();

		File document = new File(dir, "books.xml");
		FileWriter writer = new FileWriter(document);
		writer.write("<?xml version=\"1.0\"?><books><book>Dewey</book></books>");
		writer.close();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		CommandLineProcessor clp = new CommandLineProcessor(new CommandUtil(), new PrintStream(output, true));

		clp.processLine("Connect localhost " + rmiPort);
		assertTrue(output.toString(), output.toString().contains("Connected to localhost."));

		output.reset();
		clp.processLine("PUT \"" + document.getPath() + "\" SINGLE AS e2e.xml");
		assertFalse(output.toString(), output.toString().contains("Error"));

		output.reset();
		clp.processLine("SHOW e2e.xml");
		assertTrue(output.toString(), output.toString().contains("Dewey"));

		output.reset();
		clp.processLine("doc(\"e2e.xml\")//book/text()");
		assertTrue(output.toString(), output.toString().contains("Dewey"));

		output.reset();
		clp.processLine("LS");
		assertTrue(output.toString(), output.toString().contains("e2e.xml"));

		output.reset();
		clp.processLine("SHUTDOWN");
		assertTrue(output.toString(), output.toString().contains("Server stopped."));
		control.join(60000);
		assertFalse(control.isAlive());
		if (failure[0] != null)
			throw failure[0];
		assertFalse(XTCdriver.ping("localhost", rmiPort));
	}

	/** Ports handed out so far: a port just closed may come back from the next ServerSocket(0). */
	private static final java.util.Set<Integer> usedPorts = new java.util.HashSet<Integer>();

	private static int freePort() throws Exception {
		while (true) {
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			if (usedPorts.add(port))
				return port;
		}
	}
}
