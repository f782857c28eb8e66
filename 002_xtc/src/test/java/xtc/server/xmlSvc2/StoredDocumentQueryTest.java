package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.XTCdbMgr;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;

/**
 * Installs a server in a temporary directory (which stores the sample document /sample.xml) and
 * runs a query over the stored document with the configured query processor.
 */
public class StoredDocumentQueryTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** the server keeps its managers private; the test reads them like the connection manager gets them */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void queryOverStoredDocument() throws Throwable {
		String root = dir.getRoot().getPath();
		String[][] settings = { { "xtc.server.store.store.root", root + "/data" }, { "dirTempFiles", root + "/tmp" },
				{ "dirLogFiles", root + "/log" }, { "xtc.server.taSvc.taMgr.logDirectory", root + "/log" },
				{ "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", root + "/tmp" } };
		String[] previous = new String[settings.length];
		for (int i = 0; i < settings.length; i++) {
			previous[i] = Config.getString(settings[i][0]);
			Config.set(settings[i][0], settings[i][1]);
		}

		XTCdbMgr db = new XTCdbMgr();
		try {
			db.start(XTCdbMgr.STARTMODE_INSTALL);
			MetaDataMgr metaDataMgr = (MetaDataMgr) field(db, "metadataMgr");
			XTCtransaction tx = ((XTCtaMgr) field(db, "xtcTaMgr")).begin(IsolationLevel.COMMITTED, null, true);
			XQueryResult result = metaDataMgr.executeXQuery(tx,
					"for $b in doc(\"/sample.xml\")//book where $b/price > 2 return $b/title",
					XQueryResult.ResultType.STRING, false);
			tx.commit();

			assertEquals("<title> Book2 </title> <title> Book3 </title>",
					result.getStringResult().replaceAll("\\s+", " ").trim());
		} finally {
			db.shutdown();
			for (int i = 0; i < settings.length; i++)
				Config.set(settings[i][0], previous[i]);
		}
	}
}
