package xtc.clp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Document, directory and BLOB commands of the command line processor against an in-process
 * server: GET rebuilds a document, LS lists a sub-directory, RENAME/RNDIR/DELETE/RMDIR change
 * the catalog, PUTBLOB/GETBLOB round-trip bytes, and a restarted server still has the data
 * (a word book compressed document and a BLOB).
 */
public class DocumentCommandsEndToEndTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;

	/**
	 * The server runs in-process; the timeout keeps a hung server from blocking the build.
	 */
	@Test(timeout = 120000)
	public void getListRenameDelete() throws Throwable {
		start();
		File document = write("m.xml", "<a x=\"1\" y=\"q&amp;\"><b>in b</b>tail<c/><d z=\"2\"/></a>");
		run("MKDIR d1");
		run("MKDIR d1/d2");
		// Quoting makes a path with blanks one token.
		assertOk(run("PUT \"" + document.getPath() + "\" AS d1/x.xml"));

		// a sub-directory lists its own entries only
		String list = run("LS d1");
		// The leading blank and trailing newline match whole entry names only.
		assertTrue(list, list.contains(" d2\n") && list.contains(" x.xml\n"));
		assertFalse(list, list.contains("_master.xml"));

		// the read caches the document's locator, which the rename moves to the new name
		assertTrue(run("SHOW d1/x.xml").contains("in b"));
		run("RENAME d1/x.xml d1/y.xml");
		assertFalse(run("SHOW d1/x.xml").contains("in b"));
		assertTrue(run("SHOW d1/y.xml").contains("in b"));

		run("RNDIR d1 e1");
		File copy = new File(folder.getRoot(), "copy.xml");
		// GET takes a bare name, so it runs on a document of the root directory
		assertOk(run("PUT \"" + document.getPath() + "\" FULL AS m.xml"));
		assertOk(run("GET m.xml \"" + copy.getPath() + "\""));
		// The document comes back with empty elements written as start and end tag pairs and &amp;
		// kept escaped.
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
		// A fixed seed gives the same bytes on every run.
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

		// stop clears the field, so tearDown does not stop the same server twice.
		stop();
		start();
		assertTrue(run("SHOW k.xml").contains("kept and kept"));
		// Deleting the copy shows that the GETBLOB after the restart writes the file anew.
		assertTrue(back.delete());
		assertOk(run("GETBLOB b.bin \"" + back.getPath() + "\""));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@After
	public void tearDown() throws Throwable {
		// server is null when the test never started one or stopped it last.
		if (server != null)
			server.stop();
	}

	private void start() throws Throwable {
		server = new TestServer(folder.getRoot());
		server.start(false);
	}

	private void stop() throws Throwable {
		server.stop();
		server = null;
	}

	private String run(String line) {
		return server.run(line);
	}

	private static void assertOk(String text) {
		// A result counts as successful whenever it does not contain "Error".
		assertFalse(text, text.contains("Error"));
	}

	private File write(String name, String xml) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write("<?xml version=\"1.0\"?>" + xml);
		writer.close();
		return file;
	}
}
