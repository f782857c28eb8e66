package xtc.server.xmlSvc.procedure;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import xtc.server.InstalledServerTest;

/**
 * Runs a procedure (EXECUTE) twice on the installed sample document /sample.xml.
 */
public class ProcedureRunTest extends InstalledServerTest {

	/** A second run of a procedure does not see the parameters of the first. */
	@Test
	public void xpathScanTwice() throws Throwable {
		metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book@xtc:id=\"book3\"");
		// The second run with the same arguments must report 1 match, not one carried over from
		// the first.
		String second = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book@xtc:id=\"book3\"")
				.getStringResult();
		// Timings are stripped, leaving a double space where they stood.
		assertEquals("Required  for 1 matches", second.replaceAll("\\d+ ms", ""));
	}

	/** A walk line whose path matches no node is reported, and the workload goes on to its next line. */
	@Test
	public void workloadWithEmptyPathResult() throws Throwable {
		File file = dir.newFile("workload.txt");
		// Two of the three lines match no node. "3 uow finished" shows the workload still ran all
		// three.
		Files.write(file.toPath(), "1;//nosuch;fs\n2;//nosuch;p;3\n0;//book\n".getBytes("UTF-8"));
		String result = metaDataMgr.executeProcedure(tx, "workload", "/sample.xml", file.getPath())
				.getStringResult();
		// The leading millisecond count is stripped.
		assertEquals("ms ==> 3 uow finished.", result.replaceAll("^\\d+", ""));
	}

	/** The walk asks only elements for their first or last child; a text node has none. */
	@Test
	public void internalDomWalkerOverTexts() throws Throwable {
		// Both walk orders must report the same two steps that ask a text node for a child.
		assertEquals("2 bad steps",
				metaDataMgr.executeProcedure(tx, "internaldomwalker", "/sample.xml", "pre", "5").getStringResult());
		assertEquals("2 bad steps",
				metaDataMgr.executeProcedure(tx, "internaldomwalker", "/sample.xml", "post", "5").getStringResult());
	}

	/** An element counts once, not again with its text, and its value is compared on its text. */
	@Test
	public void xpathScanOfElements() throws Throwable {
		String all = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book/title").getStringResult();
		// Three titles, not six: the text inside a title is not counted again.
		assertEquals("Required  for 3 matches", all.replaceAll("\\d+ ms", ""));
		String value = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book/author=\"Author3\"")
				.getStringResult();
		assertEquals("Required  for 1 matches", value.replaceAll("\\d+ ms", ""));
	}
}
