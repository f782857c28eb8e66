package xtc.server.autoIndex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Auto indexing in mode SCHEDULED with query processor version 1, the only one that gathers index
 * candidates, over the installed sample document /sample.xml.
 */
public class AutoIndexSchedulingTest extends InstalledServerTest {

	private static final String QUERY = "doc(\"/sample.xml\")//book[price > 2]/title";

	@Override
	public void install() throws Throwable {
		set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "1");
		super.install();
	}

	private String query() throws Throwable {
		return metaDataMgr.executeXQuery(tx, QUERY, XQueryResult.ResultType.STRING, false).getStringResult()
				.replaceAll("\\s+", " ").trim();
	}

	/**
	 * The candidates of a fresh installation get virtual IDs, so the control job hands the best
	 * one to a materialization job, which builds a real index; later queries keep their result.
	 */
	@Test(timeout = 60000)
	public void repeatedQueryGetsAMaterializedIndex() throws Throwable {
		metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("scheduled");
		try {
			for (int i = 0; i < 5; i++)
				query();
			Locator sample = metaDataMgr.getLocator(tx, "/sample.xml");
			for (int i = 0; i < 100 && sample.getIndexes(tx).getIdxDefinitions().isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(1, sample.getIndexes(tx).getIdxDefinitions().size());
		} finally {
			metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("none");
		}
		assertEquals("<title> Book2 </title> <title> Book3 </title>", query());
		// a step over the materialized index (a PATH index on //title)
		assertEquals("<title> Book1 </title> <title> Book2 </title> <title> Book3 </title>",
				metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//title", XQueryResult.ResultType.STRING, false)
						.getStringResult().replaceAll("\\s+", " ").trim());
	}
}
