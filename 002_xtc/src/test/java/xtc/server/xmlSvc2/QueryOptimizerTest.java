package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;

/**
 * Runs queries over the installed sample document with query processor version 1, the query
 * optimizer, which reads the shipped optimizer configuration from the class path.
 */
public class QueryOptimizerTest extends InstalledServerTest {

	@Override
	public void install() throws Throwable {
		set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "1");
		super.install();
	}

	private String query(String query) throws Throwable {
		return metaDataMgr.executeXQuery(tx, query, XQueryResult.ResultType.STRING, false).getStringResult()
				.replaceAll("\\s+", " ").trim();
	}

	/** The plan holds a copy of the for input for each path over its variable; each copy scans for itself. */
	@Test
	public void forWithWhere() throws Throwable {
		// price > 2 keeps books 2 and 3, each copy of the input scanning on its own.
		assertEquals("<title> Book2 </title> <title> Book3 </title>",
				query("for $b in doc(\"/sample.xml\")//book where $b/price > 2 return $b/title"));
	}

	/** Steps over a PATH and a CAS index give what they give without them. */
	@Test
	public void pathAndCasIndex() throws Throwable {
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE PATH INDEX PATHS //title");
		metaDataMgr.createIndexes(tx, "/sample.xml", "CREATE CAS INDEX PATHS //author");
		assertEquals("<title> Book1 </title> <title> Book2 </title> <title> Book3 </title>",
				query("doc(\"/sample.xml\")//title"));
		// Only books 1 and 3 have an author. Index results must equal those of a scan.
		assertEquals("<author> Author1 </author> <author> Author3 </author>", query("doc(\"/sample.xml\")//author"));
	}

	/** Each operator of a mixed intersect/except chain applies its own mode, left to right. */
	@Test
	public void mixedIntersectExceptChain() throws Throwable {
		// The chain reads as (all intersect price > 2) except price > 3. That leaves book2 alone.
		assertEquals("<book xtc:id=\"book2\"> <title> Book2 </title> <publisher> Publisher2 </publisher> <price> 2.99 </price> </book>",
				query("doc(\"/sample.xml\")//book intersect doc(\"/sample.xml\")//book[price > 2] except doc(\"/sample.xml\")//book[price > 3]"));
	}

	/** The content of a computed attribute, a sequence of two paths, is atomized. */
	@Test
	public void computedAttributeOverSequenceOfPaths() throws Throwable {
		// Each book has either an author or a publisher. The one present becomes the attribute's
		// string value.
		assertEquals("<r by=\"Author1\"/> <r by=\"Publisher2\"/> <r by=\"Author3\"/>",
				query("for $b in doc(\"/sample.xml\")//book return <r>{attribute by {($b/author, $b/publisher)}}</r>"));
	}

}
