package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.InstalledServerTest;
import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.nodeSvc.parser.DocumentParser;

/**
 * Creates indexes (the ON command's server side) on the installed sample document /sample.xml,
 * queries it through them with the configured query processor, lists and deletes them (LISTINDEX,
 * DELETEINDEX).
 */
public class IndexedQueryTest extends InstalledServerTest {

	private String query(String query) throws Throwable {
		return metaDataMgr.executeXQuery(tx, query, XQueryResult.ResultType.STRING, false).getStringResult()
				.replaceAll("\\s+", " ").trim();
	}

	/** A plan over an element index scan finds the index definition of the name. */
	@Test
	public void elementIndex() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE ELEMENT INDEX");
		assertEquals("<title> Book1 </title> <title> Book2 </title> <title> Book3 </title>",
				query("doc(\"/sample.xml\")//book/title"));
	}

	/** A content index over all content knows its leaf names, so a value predicate can use it. */
	@Test
	public void contentIndex() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CONTENT INDEX");
		assertEquals("<title> Book2 </title>", query("doc(\"/sample.xml\")//book[price = \"2.99\"]/title"));
	}

	/** A point lookup in a content index returns no entry that only follows the key. */
	@Test
	public void contentIndexPointLookup() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CONTENT INDEX");
		assertEquals("", query("doc(\"/sample.xml\")//book[price = \"2\"]/title"));
	}

	/** A range scan of a content index starts at its lower bound, or at the first entry without one. */
	@Test
	public void contentIndexRange() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CONTENT INDEX");
		assertEquals("<title> Book2 </title> <title> Book3 </title>",
				query("doc(\"/sample.xml\")//book[price >= \"2.99\"]/title"));
		assertEquals("<title> Book1 </title> <title> Book2 </title>",
				query("doc(\"/sample.xml\")//book[price < \"3\"]/title"));
	}

	/**
	 * An integer is searched in a DOUBLE CAS index as a double; a range open above ends at the
	 * last entry, a point lookup returns no entry that only follows the key.
	 */
	@Test
	public void casIndexWithIntegerKey() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CAS INDEX PATHS //price OF TYPE double");
		assertEquals("<title> Book2 </title> <title> Book3 </title>", query("doc(\"/sample.xml\")//book[price > 2]/title"));
		assertEquals("", query("doc(\"/sample.xml\")//book[price = 2]/title"));
	}

	/** A CAS index returns a range in key order; the plan sorts it into document order. */
	@Test
	public void casIndexRangeInDocumentOrder() throws Throwable {
		PutInfoObject info = new PutInfoObject("v.xml", "/v.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b><v>20</v></b><b><v>10</v></b></a>"));
		metaDataMgr.createIndexes(tx, "/v.xml", "CREATE CAS INDEX PATHS //v OF TYPE integer");
		assertEquals("<v> 20 </v> <v> 10 </v>", query("doc(\"/v.xml\")//b[v < 50]/v"));
	}

	/** The query optimizer applies a predicate that is no range over a CAS index scan with a select. */
	@Test
	public void casIndexScanWithAndPredicate() throws Throwable {
		set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "1");
		restart();
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CAS INDEX PATHS //price OF TYPE double");
		assertEquals("<price> 3.99 </price>", query("doc(\"/sample.xml\")//book/price[. > 2 and . != 2.99]"));
	}

	/**
	 * The query optimizer over a content index: an empty index scanned to no node; a not-equal scan,
	 * which is in key order, sorted into document order; a value it cannot look up, a constructor's
	 * value in the key type, an operand that is no function call and a predicate that is no range,
	 * each filtered with a select.
	 */
	@Test
	public void contentIndexComparisonsOnOptimizer() throws Throwable {
		set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "1");
		restart();
		PutInfoObject info = new PutInfoObject("v.xml", "/v.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b x=\"3\">p</b><b x=\"1\">q</b><b x=\"2\">r</b></a>"));
		metaDataMgr.createIndexes(tx, "/v.xml", "CREATE CONTENT INDEX FOR ATTRIBUTE CONTENT");
		metaDataMgr.putDocument(tx, new PutInfoObject("w.xml", "/w.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER),
				new DocumentParser("<a><b>1</b></a>"));
		metaDataMgr.createIndexes(tx, "/w.xml", "CREATE CONTENT INDEX FOR ATTRIBUTE CONTENT");
		assertEquals("", query("doc(\"/w.xml\")//b[@x > 2]"));
		assertEquals("<b x=\"3\"> p </b> <b x=\"1\"> q </b>", query("doc(\"/v.xml\")//b[@x != 2]"));
		assertEquals("<b x=\"2\"> r </b>", query("doc(\"/v.xml\")//b[@x = string(2)]"));
		assertEquals("<b x=\"3\"> p </b> <b x=\"2\"> r </b>", query("doc(\"/v.xml\")//b[@x >= string(2)]"));
		assertEquals("<b x=\"2\"> r </b>", query("doc(\"/v.xml\")//b[@x = xs:integer(2)]"));
		assertEquals("<b x=\"3\"> p </b> <b x=\"1\"> q </b> <b x=\"2\"> r </b>", query("doc(\"/v.xml\")//b[@x > -1]"));
		assertEquals("<b x=\"2\"> r </b>", query("doc(\"/v.xml\")//b[@x[. > 1 and . != 3]]"));
	}

	/** A range scan of a CAS index steps over entries of its other paths before and between its matches. */
	@Test
	public void casIndexRangeOverOtherPaths() throws Throwable {
		PutInfoObject info = new PutInfoObject("v.xml", "/v.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b><w>1</w><v>2</v><w>3</w></b><b><v>4</v></b></a>"));
		metaDataMgr.createIndexes(tx, "/v.xml", "CREATE CAS INDEX PATHS //v, //w OF TYPE integer");
		assertEquals("<v> 2 </v> <v> 4 </v>", query("doc(\"/v.xml\")//b[v >= 1]/v"));
	}

	/** An element index with only an EXCLUDING list holds every other element. */
	@Test
	public void excludingElementIndex() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE ELEMENT INDEX (EXCLUDING title, price)");
		SingleIdxDefinition def = metaDataMgr.getLocator(tx, "/sample.xml").getIndexes(tx).getIdxDefinitions().get(0);
		assertTrue(def.getIndexStatistics().toBriefString(), def.getIndexStatistics().getIndexTuples() > 0);
	}

	/** LISTINDEX shows a created index, DELETEINDEX removes it by its id. */
	@Test
	public void listAndDeleteIndex() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CAS INDEX PATHS //price OF TYPE double");
		assertTrue(metaDataMgr.listIndexes(tx, "/sample.xml").contains("type=CAS"));
		int id = metaDataMgr.getLocator(tx, "/sample.xml").getIndexes(tx).getIdxDefinitions().get(0).getIDasInt();
		assertEquals("Index deletion successful", metaDataMgr.deleteIndex(tx, id));
		assertFalse(metaDataMgr.listIndexes(tx, "/sample.xml").contains("type=CAS"));
	}

	/** A step below a node of a document stored FULL scans only that node's subtree. */
	@Test
	public void queryOverFullDocument() throws Throwable {
		PutInfoObject info = new PutInfoObject("full.xml", "/full.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		info.setStorageMode(PutInfoObject.STORAGE_MODE.FULL);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b><c>1</c></b><d><c>2</c></d></a>"));
		assertEquals("<c> 1 </c>", query("doc(\"/full.xml\")/a/b//c"));
	}

	/** CAS indexes need a path synopsis, which a document stored FULL does not have. */
	@Test
	public void casIndexOnFullDocument() throws Throwable {
		PutInfoObject info = new PutInfoObject("full.xml", "/full.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		info.setStorageMode(PutInfoObject.STORAGE_MODE.FULL);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b>1</b></a>"));
		try {
			metaDataMgr.createIndexes(tx, "/full.xml", "CREATE CAS INDEX PATHS //b");
			fail();
		} catch (XTCexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("path synopsis"));
		}
	}

	/** An element index scan on the following axis returns the context node's next sibling too. */
	@Test
	public void followingThroughElementIndex() throws Throwable {
		PutInfoObject info = new PutInfoObject("d.xml", "/d.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<r><a>1</a><b>2</b><c><b>3</b></c><b>4</b></r>"));
		metaDataMgr.createIndexes(tx, "/d.xml", "CREATE ELEMENT INDEX");
		assertEquals("<b> 2 </b> <b> 3 </b> <b> 4 </b>", query("doc(\"/d.xml\")//a/following::b"));
	}
}
