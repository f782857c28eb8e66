package xtc.server.propCtrl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import xtc.driver.PutInfoObject;
import xtc.server.InstalledServerTest;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Installs a server with each buffer and storage configuration (legacy container; block space with
 * BufferAdapter, impl 1, or with BufferAdapter2 and the REF policy's victim blocks), with a system
 * buffer of 16 frames, stores a document larger than the buffer, queries it, restarts the server
 * and queries it again.
 */
@RunWith(Parameterized.class)
public class BufferConfigurationTest extends InstalledServerTest {

	/**
	 * The order of the keys matches the order of the comma-separated values in each parameter.
	 */
	private static final String[] KEYS = { BufferProperties.STORAGE_NEW, BufferProperties.IMPL, BufferProperties.POLICY,
			"xtc.server.syscnt.buffersize" };

	/** storage.new, impl, policy, system buffer size */
	@Parameters(name = "{0}")
	public static Collection<Object[]> configurations() {
		// Each string splits into four values, one per key; the last gives the 16-frame system
		// buffer.
		return Arrays.asList(new Object[][] { { "false,2,LRU2,16" }, { "true,1,LRU2,16" }, { "true,1,LRUk2,16" },
				{ "true,2,REF,16" } });
	}

	private final String[] values;

	public BufferConfigurationTest(String values) {
		this.values = values.split(",");
	}

	@Override
	public void install() throws Throwable {
		// The properties must be set before super.install, so the server starts with them.
		for (int i = 0; i < KEYS.length; i++)
			set(KEYS[i], values[i]);
		super.install();
	}

	private String query() throws Throwable {
		// Whitespace is collapsed so that result formatting does not affect the comparison.
		return metaDataMgr.executeXQuery(tx, "doc(\"/v.xml\")//b[v > 15]/v", XQueryResult.ResultType.STRING, false)
				.getStringResult().replaceAll("\\s+", " ").trim();
	}

	@Test
	public void storeQueryRestartQuery() throws Throwable {
		StringBuilder doc = new StringBuilder("<a><b><v>20</v></b><b><v>10</v></b>");
		// 1000 extra elements make the document larger than the 16-frame buffer.
		for (int i = 0; i < 1000; i++)
			doc.append("<c>text ").append(i).append("</c>");
		metaDataMgr.putDocument(tx, new PutInfoObject("v.xml", "/v.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER),
				new DocumentParser(doc.append("</a>").toString()));
		assertEquals("<v> 20 </v>", query());
		// After the restart, the same result must come from the stored pages.
		restart();
		assertEquals("<v> 20 </v>", query());
	}
}
