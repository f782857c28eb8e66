package xtc.server.xmlSvc.procedure;

import static org.junit.Assert.assertEquals;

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
		String second = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book@xtc:id=\"book3\"")
				.getStringResult();
		assertEquals("Required  for 1 matches", second.replaceAll("\\d+ ms", ""));
	}

	/** The walk asks only elements for their first or last child; a text node has none. */
	@Test
	public void internalDomWalkerOverTexts() throws Throwable {
		assertEquals("2 bad steps",
				metaDataMgr.executeProcedure(tx, "internaldomwalker", "/sample.xml", "pre", "5").getStringResult());
		assertEquals("2 bad steps",
				metaDataMgr.executeProcedure(tx, "internaldomwalker", "/sample.xml", "post", "5").getStringResult());
	}

	/** An element counts once, not again with its text, and its value is compared on its text. */
	@Test
	public void xpathScanOfElements() throws Throwable {
		String all = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book/title").getStringResult();
		assertEquals("Required  for 3 matches", all.replaceAll("\\d+ ms", ""));
		String value = metaDataMgr.executeProcedure(tx, "xpathscan", "/sample.xml", "//book/author=\"Author3\"")
				.getStringResult();
		assertEquals("Required  for 1 matches", value.replaceAll("\\d+ ms", ""));
	}
}
