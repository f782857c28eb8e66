/*
 * one server is started for the whole class in a temporary folder and stopped after the last test.
 * Each test writes an XML file, stores it with PUT ... WITH 0, either through the server's run
 * method or through a separate command line processor, and checks that SHOW returns the stored
 * text.
 */
package xtc.clp2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PUT WITH 0 (a compression table for the document) against an in-process server: huffman when no
 * TYPE is given, word books of a text in which no word occurs twice, and a relative source typed
 * in a command line processor whose working directory is not the server's.
 */
public class PutCompressionTest {

	/**
	 * a class rule, so the folder outlives every test; the server and the written documents both
	 * live in it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static TestServer server;

	@BeforeClass
	public static void startServer() throws Throwable {
		server = new TestServer(folder.getRoot());
		server.start(true);
	}

	@AfterClass
	public static void stopServer() throws Throwable {
		server.stop();
	}

	/**
	 * the timeout keeps a hanging server call from blocking the build.
	 */
	@Test(timeout = 60000)
	public void huffmanWithoutType() throws Exception {
		File document = write(folder.getRoot(), "books.xml", "<books><book>The Art of Programming</book></books>");
		assertOk(server.run("PUT \"" + document.getPath() + "\" AS h.xml WITH 0"));
		assertTrue(server.run("SHOW h.xml").contains("The Art of Programming"));
	}

	@Test(timeout = 60000)
	public void wordBooksWithoutRepeatedWords() throws Exception {
		File document = write(folder.getRoot(), "small.xml", "<s><a>alpha</a><b>beta gamma</b></s>");
		// each type stores under its own name, so the two stores of the same file do not overwrite
		// each other.
		for (String type : new String[] { "wordbook", "wordbookes" }) {
			assertOk(server.run("PUT \"" + document.getPath() + "\" AS " + type + ".xml WITH 0 TYPE " + type));
			assertTrue(server.run("SHOW " + type + ".xml").contains("beta gamma"));
		}
	}

	@Test(timeout = 60000)
	public void wordBookWithWordLongerThanOneRawEntry() throws Exception {
		StringBuilder word = new StringBuilder();
		// a single 200-letter word cycling a to z, e.g. the 27th letter is a again; it has no
		// blanks, so it stays one word.
		for (int i = 0; i < 200; i++)
			word.append((char) ('a' + i % 26));
		File document = write(folder.getRoot(), "long.xml", "<l>short " + word + " words</l>");
		for (String type : new String[] { "wordbook", "wordbookes" }) {
			assertOk(server.run("PUT \"" + document.getPath() + "\" AS long" + type + ".xml WITH 0 TYPE " + type));
			// the long word must come back intact between its neighbours "short" and "words".
			assertTrue(server.run("SHOW long" + type + ".xml").contains("short " + word + " words"));
		}
	}

	@Test(timeout = 60000)
	public void relativeSourceOfOtherWorkingDirectory() throws Exception {
		// the client's own directory, so the relative name r.xml resolves here and not in the
		// server's directory.
		File dir = folder.newFolder("client");
		write(dir, "r.xml", "<r>relative source</r>");
		// starts CommandLineProcessor in a new JVM with the same java and class path; errors are
		// merged into standard output so they appear in the assertion message.
		Process clp = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CommandLineProcessor.class.getName()).directory(dir)
				.redirectErrorStream(true).start();
		OutputStream input = clp.getOutputStream();
		// commands go to standard input: connect to the server's RMI port, store the relative
		// file, quit; closing the stream ends the input.
		input.write(("Connect localhost " + server.rmiPort + "\nPUT r.xml WITH 0 TYPE huffman\nQUIT\n").getBytes());
		input.close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = clp.getInputStream();
		// all output is read to the end before waitFor, so the child never blocks on a full pipe.
		for (int b; (b = in.read()) != -1;)
			output.write(b);
		clp.waitFor();
		assertTrue(output.toString(), output.toString().contains("successfully stored"));
		assertTrue(server.run("SHOW r.xml").contains("relative source"));
	}

	private static void assertOk(String text) {
		// any reply containing "Error" fails the test and shows the whole reply.
		assertFalse(text, text.contains("Error"));
	}

	private static File write(File dir, String name, String xml) throws Exception {
		File file = new File(dir, name);
		FileWriter writer = new FileWriter(file);
		writer.write(xml);
		writer.close();
		return file;
	}
}
