package xtc.server.xmlSvc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xtc.server.InstalledServerTest;
import xtc.server.metaData.Locator;

/**
 * Evaluates XPath expressions over the installed sample document /sample.xml (bib with three books).
 */
public class XPathQueryTest extends InstalledServerTest {

	private int count(String path) throws Throwable {
		// The locator is looked up anew for each call, in the test's transaction.
		Locator loc = metaDataMgr.getLocator(tx, "/sample.xml");
		return metaDataMgr.executeXPath(tx, loc, new XTCxpathExpression(path)).size();
	}

	/** A relative path with a one-character first step is read as if it began with "./". */
	@Test
	public void relativePathWithOneCharacterFirstStep() throws Throwable {
		assertEquals(1, count("*"));
		assertEquals(3, count("./*/book"));
		assertEquals(3, count("*/book"));
	}
}
