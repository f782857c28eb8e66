package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;

/**
 * Installs a server in a temporary directory (which stores the sample document /sample.xml) and
 * runs a query over the stored document with the configured query processor.
 */
public class StoredDocumentQueryTest extends InstalledServerTest {

	@Test
	public void queryOverStoredDocument() throws Throwable {
		XQueryResult result = metaDataMgr.executeXQuery(tx,
				"for $b in doc(\"/sample.xml\")//book where $b/price > 2 return $b/title",
				XQueryResult.ResultType.STRING, false);

		assertEquals("<title> Book2 </title> <title> Book3 </title>",
				result.getStringResult().replaceAll("\\s+", " ").trim());
	}

	/** the preceding siblings under the last parent are returned as well */
	@Test
	public void precedingSiblingsOfEveryParent() throws Throwable {
		XQueryResult result = metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//price/preceding-sibling::*",
				XQueryResult.ResultType.STRING, false);

		assertEquals("<title> Book1 </title> <author> Author1 </author> <title> Book2 </title> <publisher> Publisher2 </publisher>"
				+ " <title> Book3 </title> <author> Author3 </author>",
				result.getStringResult().replaceAll("\\s+", " ").trim());
	}

	/** a positional predicate after an or predicate counts the books the or predicate keeps */
	@Test
	public void positionAfterOrPredicate() throws Throwable {
		XQueryResult result = metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//book[title = \"Book1\" or price > 3][2]/title",
				XQueryResult.ResultType.STRING, false);

		assertEquals("<title> Book3 </title>", result.getStringResult().replaceAll("\\s+", " ").trim());
	}
}
