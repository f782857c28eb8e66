package xtc.server.autoIndex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Queries the installed sample document /sample.xml with auto indexing switched on (AUTOINDEXMODE).
 */
public class AutoIndexModeQueryTest extends InstalledServerTest {

	/** The plan run of the auto-indexing modes does not fail the query. */
	@Test
	public void queryInManualMode() throws Throwable {
		metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("manual");
		try {
			XQueryResult result = metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//book/title/text()",
					XQueryResult.ResultType.STRING, false);
			// Whitespace between result items is collapsed to single spaces before comparing.
			assertEquals("Book1 Book2 Book3", result.getStringResult().replaceAll("\\s+", " ").trim());
		} finally {
			// Resets the mode so later tests on the installed server run without auto indexing.
			metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("none");
		}
	}
}
