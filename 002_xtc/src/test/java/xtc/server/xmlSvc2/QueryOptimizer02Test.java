package xtc.server.xmlSvc2;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import xtc.server.InstalledServerTest;

/**
 * Runs a query over the installed sample document with query processor version 3, which runs every
 * plan the optimizer finds and returns their timings.
 */
public class QueryOptimizer02Test extends InstalledServerTest {

	@Override
	public void install() throws Throwable {
		set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "3");
		super.install();
	}

	/** The optimizer looks up the indexes of the queried document for an attribute step. */
	@Test
	public void predicateOverAttribute() throws Throwable {
		XQueryResult result = metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//book[@xtc:id = \"book2\"]/title",
				XQueryResult.ResultType.STRING, false);
		// Info objects carry the plan timings. A non-empty list means at least one plan ran.
		assertFalse(result.getInfoObjects().isEmpty());
	}
}
