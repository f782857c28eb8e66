package xtc.server.docStatInfo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xtc.server.InstalledServerTest;

/**
 * Builds, lists, views, uses and deletes a statistics structure (RXS, LXS, VXS, EXPE, DXS) of the
 * installed sample document /sample.xml.
 */
public class XmlStatisticsTest extends InstalledServerTest {

	/** The structure is written to a new index whose root the descriptor records. */
	@Test
	public void pathSynopsisStructure() throws Throwable {
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String built = statInfo.runXmlStats(tx, "/sample.xml", XTCestimatorType.ps, false, null);
		assertTrue(built, built.contains("successfully built"));
		String list = statInfo.listXmlStats(tx, "/sample.xml");
		assertTrue(list, list.startsWith("0 - ps"));
		String view = statInfo.viewXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(view, view.contains("title <LEVEL 2"));
		String estimate = statInfo.estimate(tx, "/sample.xml", XTCestimatorType.ps, null, "", "/bib/book/title");
		assertTrue(estimate, estimate.contains("STEP CARD ->1.0000000000\t3.0000000000\t3.0000000000"));
		String deleted = statInfo.deleteXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(deleted, deleted.contains("successfully removed"));
	}
}
