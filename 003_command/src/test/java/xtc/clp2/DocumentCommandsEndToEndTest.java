package xtc.clp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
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
 * Document, directory and BLOB commands of the command line processor against an in-process
 * server: GET rebuilds a document, LS lists a sub-directory, RENAME/RNDIR/DELETE/RMDIR change
 * the catalog, PUTBLOB/GETBLOB round-trip bytes, and a restarted server still has the data
 * (a word book compressed document and a BLOB).
 */
public class DocumentCommandsEndToEndTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int controlPort;
	private Thread control;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private CommandUtil util;
	private CommandLineProcessor clp;

	@Test(timeout = 120000)
	public void getListRenameDelete() throws Throwable {
		start();
		File document = write("m.xml", "<a x=\"1\" y=\"q&amp;\"><b>in b</b>tail<c/><d z=\"2\"/></a>");
		run("MKDIR d1");
		run("MKDIR d1/d2");
		assertOk(run("PUT \"" + document.getPath() + "\" AS d1/x.xml"));

		// a sub-directory lists its own entries only
		String list = run("LS d1");
		assertTrue(list, list.contains(" d2\n") && list.contains(" x.xml\n"));
		assertFalse(list, list.contains("_master.xml"));

		run("RENAME d1/x.xml d1/y.xml");
		assertFalse(run("SHOW d1/x.xml").contains("in b"));
		assertTrue(run("SHOW d1/y.xml").contains("in b"));

		run("RNDIR d1 e1");
		File copy = new File(folder.getRoot(), "copy.xml");
		// GET takes a bare name, so it runs on a document of the root directory
		assertOk(run("PUT \"" + document.getPath() + "\" FULL AS m.xml"));
		assertOk(run("GET m.xml \"" + copy.getPath() + "\""));
		assertEquals("<?xml version=\"1.0\"?><a x=\"1\" y=\"q&amp;\"><b>in b</b>tail<c></c><d z=\"2\"></d></a>",
				new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		// a missing document gives a message and writes no file
		File none = new File(folder.getRoot(), "none.xml");
		assertTrue(run("GET none.xml \"" + none.getPath() + "\"").contains("Document none.xml not found."));
		assertFalse(none.exists());

		assertTrue(run("DELETE m.xml").contains("m.xml deleted."));
		assertFalse(run("LS").contains("m.xml"));
		assertTrue(run("RMDIR e1").contains("Successfully removed directory"));
		assertFalse(run("LS").contains("e1"));
	}

	@Test(timeout = 120000)
	public void blobRoundTripAndRestart() throws Throwable {
		start();
		byte[] data = new byte[70000];
		new Random(7).nextBytes(data);
		File blob = new File(folder.getRoot(), "data.bin");
		Files.write(blob.toPath(), data);
		File document = write("k.xml", "<k>kept and kept</k>");
		assertOk(run("PUTBLOB \"" + blob.getPath() + "\" AS b.bin"));
		// the word book (compression table) is read back after the restart
		assertOk(run("PUT \"" + document.getPath() + "\" AS k.xml WITH 0 TYPE wordbook"));
		File back = new File(folder.getRoot(), "back.bin");
		assertOk(run("GETBLOB b.bin \"" + back.getPath() + "\""));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		// a missing BLOB is reported instead of a NullPointerException ("Error: null")
		String missing = run("GETBLOB none.bin \"" + back.getPath() + "\"");
		assertTrue(missing, missing.contains("could not find document"));

		stop();
		start();
		assertTrue(run("SHOW k.xml").contains("kept and kept"));
		assertTrue(back.delete());
		assertOk(run("GETBLOB b.bin \"" + back.getPath() + "\""));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@After
	public void tearDown() throws Throwable {
		if (control != null)
			stop();
	}

	private void start() throws Throwable {
		File dir = folder.getRoot();
		int rmiPort = freePort();
		controlPort = freePort();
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
		Config.set(XTCserver.CONTROL_PORT, Integer.toString(controlPort));
		Config.set(XTCserver.HOST, "localhost");
		Config.set(SamProperties.SAM_PORT, Integer.toString(freePort()));

		final XTCserver server = new XTCserver();
		server.start(false);
		control = new Thread() {
			public void run() {
				try {
					server.serveControlPort();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		control.start();
		util = new CommandUtil();
		clp = new CommandLineProcessor(util, new PrintStream(output, true));
		assertTrue(run("Connect localhost " + rmiPort).contains("Connected"));
	}

	private void stop() throws Throwable {
		if (util.getConnection() != null)
			util.getConnection().close();
		XTCdriver.stop("localhost", controlPort);
		control.join(60000);
		assertFalse(control.isAlive());
		control = null;
	}

	private String run(String line) {
		output.reset();
		clp.processLine(line);
		return output.toString();
	}

	private static void assertOk(String text) {
		assertFalse(text, text.contains("Error"));
	}

	private File write(String name, String xml) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write("<?xml version=\"1.0\"?>" + xml);
		writer.close();
		return file;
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
