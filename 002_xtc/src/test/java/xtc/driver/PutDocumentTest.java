package xtc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.TestServer;

/**
 * Documents stored over the driver on a running server: a rolled-back store leaves nothing that
 * answers for its name, a bare target is stored in the current directory, a renamed or removed
 * directory no longer answers for its documents, a rolled-back rename leaves the new name
 * unanswered, and a program that stores a document, or whose store is refused, ends by itself.
 */
public class PutDocumentTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static TestServer server;
	private static XTCconnection connection;

	@BeforeClass
	public static void startServer() throws Throwable {
		// One server for the whole class: tests share its documents and directories, so each test
		// uses names of its own.
		server = new TestServer(folder.getRoot());
		server.start(true);
		connection = server.connect();
	}

	@AfterClass
	public static void stopServer() throws Throwable {
		connection.close();
		server.stop();
	}

	@Test(timeout = 60000)
	public void rolledBackDocumentDoesNotAnswer() throws Exception {
		connection.beginWork("rb");
		put("rb.xml", "<rb>rolled back</rb>");
		assertTrue(query("rb.xml").contains("rolled back"));
		connection.rollbackWork();
		// Any exception from the query counts as not answering.
		assertFalse(answers("rb.xml"));
		// the next document takes the pages the rolled-back one had
		put("next.xml", "<next>next content</next>");
		// Checked again after the reuse, so pages now holding next.xml must not answer for the old
		// name.
		assertFalse(answers("rb.xml"));
	}

	@Test(timeout = 60000)
	public void bareTargetIsStoredInCurrentDirectory() throws Exception {
		connection.createDirectory("projects");
		connection.changeDirectory("projects");
		try {
			put("p.xml", "<p>in projects</p>");
		} finally {
			// Changed back in finally so a failing put does not leave later tests working in
			// projects.
			connection.changeDirectory("..");
		}
		// The leading space keeps a name like xp.xml from counting as p.xml.
		assertTrue(connection.listDirectory("/projects/").contains(" p.xml"));
		assertFalse(connection.listDirectory("/").contains(" p.xml"));
	}

	@Test(timeout = 60000)
	public void renamedAndRemovedDirectoriesDoNotAnswer() throws Exception {
		connection.createDirectory("s1");
		connection.createDirectory("s2");
		put("s1/c.xml", "<c>in s1</c>");
		put("s2/c.xml", "<c>in s2</c>");
		// read once, so that both are cached under the names given here
		assertTrue(query("s1/c.xml").contains("in s1"));
		assertTrue(query("s2/c.xml").contains("in s2"));
		// Both were read under their old names before, so these checks see whether the old names
		// still answer after the change.
		connection.renameDirectory("s1", "t1");
		connection.removeDirectory("s2");
		assertFalse(answers("s1/c.xml"));
		assertFalse(answers("s2/c.xml"));
		assertTrue(query("t1/c.xml").contains("in s1"));
	}

	@Test(timeout = 60000)
	public void rolledBackRenameLeavesNewNameUnanswered() throws Exception {
		put("a.xml", "<a><book/></a>");
		// read once, so that it is cached
		assertTrue(query("a.xml").contains("book"));
		connection.beginWork("rn");
		connection.rename("a.xml", "b.xml");
		connection.rollbackWork();
		// The rename is undone, so the new name has no document and does not answer a query, while
		// the old one still does.
		assertEquals(null, connection.getDocument("b.xml"));
		assertFalse(answers("b.xml"));
		assertTrue(query("a.xml").contains("book"));
	}

	/**
	 * The program of the tests below: stores args[1] as args[2] on the server of RMI port args[0],
	 * printing the message of a refused store.
	 */
	public static void main(String[] args) throws Exception {
		// Runs in a JVM of its own; a refused store is caught and printed, so the exit value stays
		// 0 and the test can read the message.
		XTCconnection connection = XTCdriver.getConnection("localhost", Integer.parseInt(args[0]), "xtc", "xtc");
		try {
			connection.put(new PutInfoObject(args[1], args[2], PutInfoObject.DOCUMENT_SOURCE.CLIENT));
		} catch (XTCexception e) {
			System.out.println(e.getMessage());
		}
		connection.close();
	}

	@Test(timeout = 60000)
	public void programThatStoresEnds() throws Exception {
		runProgram(write("e.xml", "<e>ended</e>"), "e.xml");
		assertTrue(query("e.xml").contains("ended"));
	}

	@Test(timeout = 60000)
	public void programWhoseStoreIsRefusedEnds() throws Exception {
		put("r.xml", "<r/>");
		// The target already holds a document, so the server refuses and the program must still
		// end.
		assertTrue(runProgram(write("r2.xml", "<r/>"), "r.xml").contains("already exists"));
	}

	private static String runProgram(File source, String target) throws Exception {
		// Starts the same java and class path as the test, with this class as main.
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), PutDocumentTest.class.getName(), Integer.toString(server.rmiPort),
				source.getPath(), target).redirectErrorStream(true).start();
		// Output is read only once the program has ended; destroyForcibly makes sure a hung
		// program does not outlive the test.
		boolean ended = program.waitFor(30, TimeUnit.SECONDS);
		String output = ended ? new String(program.getInputStream().readAllBytes()) : "";
		program.destroyForcibly();
		assertTrue("the program did not end", ended);
		// Also 0 for a refused store, since main catches it.
		assertEquals(0, program.exitValue());
		return output;
	}

	private static void put(String target, String xml) throws Exception {
		// '/' becomes '_' so "s1/c.xml" is written as s1_c.xml in the flat temporary folder.
		File file = write(target.replace('/', '_'), xml);
		connection.put(new PutInfoObject(file.getPath(), target, PutInfoObject.DOCUMENT_SOURCE.CLIENT));
	}

	private static File write(String name, String xml) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(xml);
		writer.close();
		return file;
	}

	private static String query(String name) throws Exception {
		return connection.executeXQuery("doc(\"" + name + "\")", XTCxqueryResult.ResultType.STRING, false)
				.getStringResult();
	}

	/**
	 * False on any failure of doc(name), not only on a missing document.
	 */
	private static boolean answers(String name) {
		try {
			query(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
