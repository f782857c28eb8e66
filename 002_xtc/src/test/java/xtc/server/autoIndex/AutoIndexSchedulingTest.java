package xtc.server.autoIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
			// The same query is repeated so its candidate is recorded several times.
			for (int i = 0; i < 5; i++)
				query();
			Locator sample = metaDataMgr.getLocator(tx, "/sample.xml");
			// The index is built by a background job. This polls up to 100 times 100 ms (10 s) and
			// stops once an index exists.
			for (int i = 0; i < 100 && sample.getIndexes(tx).getIdxDefinitions().isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(1, sample.getIndexes(tx).getIdxDefinitions().size());
		} finally {
			metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("none");
		}
		// After switching the mode off, price > 2 still selects only Book2 and Book3.
		assertEquals("<title> Book2 </title> <title> Book3 </title>", query());
		// a step over the materialized index (a PATH index on //title)
		assertEquals("<title> Book1 </title> <title> Book2 </title> <title> Book3 </title>",
				metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//title", XQueryResult.ResultType.STRING, false)
						.getStringResult().replaceAll("\\s+", " ").trim());
	}

	/** An element index on other names does not cover an element candidate, which is kept. */
	@Test
	public void elementIndexOnOtherNamesKeepsCandidate() throws Throwable {
		// The existing element index covers only title, while the query asks for book.
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE ELEMENT INDEX (INCLUDING title)");
		metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("manual");
		try {
			metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//book", XQueryResult.ResultType.STRING, false);
		} finally {
			metaDataMgr.getAutoIndexMgr().changeAutoIndexMode("none");
		}
		Locator sample = metaDataMgr.getLocator(tx, "/sample.xml");
		int book = sample.getDictionary().getVocabularyID(tx, "book");
		// A virtual element index is listed as "<vocabulary ID>@SPLID".
		assertTrue(metaDataMgr.getAutoIndexMgr().listVirtualIndexes(tx, sample).contains(book + "@SPLID"));
	}
}
