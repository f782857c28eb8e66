package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;
import xtc.server.util.Config;

/**
 * Runs a query over the installed sample document with query processor version 1, the query
 * optimizer.
 */
public class QueryOptimizerTest extends InstalledServerTest {

	private static final String VERSION = "xtc.server.xmlSvc.XTCxqueryProcessor.version";
	private String previous;

	@Override
	public void install() throws Throwable {
		previous = Config.getString(VERSION);
		Config.set(VERSION, "1");
		super.install();
	}

	@Override
	public void shutdown() throws Throwable {
		try {
			super.shutdown();
		} finally {
			Config.set(VERSION, previous);
		}
	}

	/** The query optimizer reads the shipped optimizer configuration from the class path. */
	@Test
	public void queryOptimizerOverStoredDocument() throws Throwable {
		assertEquals("<title> Book2 </title> <title> Book3 </title>",
				metaDataMgr.executeXQuery(tx, "doc(\"/sample.xml\")//book[price > 2]/title", XQueryResult.ResultType.STRING,
						false).getStringResult().replaceAll("\\s+", " ").trim());
	}
}
