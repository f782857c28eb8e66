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
}
