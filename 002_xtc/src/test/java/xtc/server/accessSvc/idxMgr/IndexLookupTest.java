package xtc.server.accessSvc.idxMgr;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.PutInfoObject;
import xtc.server.XTCdbMgr;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Content and CAS indexes looked up by queries for a value.
 */
public class IndexLookupTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String[][] settings = { { "xtc.server.store.store.root", "data" }, { "dirTempFiles", "tmp" },
			{ "dirLogFiles", "log" }, { "xtc.server.taSvc.taMgr.logDirectory", "log" },
			{ "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", "tmp" },
			{ "xtc.server.xmlSvc.queryOptimizer.planOutput", "tmp" } };
	private final String[] previous = new String[settings.length];
	private XTCdbMgr db;
	private MetaDataMgr metaDataMgr;
	private XTCtransaction tx;

	private static Object field(Object o, String name) throws Throwable {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Before
	public void install() throws Throwable {
		for (int i = 0; i < settings.length; i++) {
			previous[i] = Config.getString(settings[i][0]);
			Config.set(settings[i][0], dir.getRoot().getPath() + "/" + settings[i][1]);
		}
		db = new XTCdbMgr();
		db.start(XTCdbMgr.STARTMODE_INSTALL);
		metaDataMgr = (MetaDataMgr) field(db, "metadataMgr");
		tx = ((XTCtaMgr) field(db, "xtcTaMgr")).begin(IsolationLevel.COMMITTED, null, false);
	}

	@After
	public void shutdown() throws Throwable {
		try {
			tx.commit();
			db.shutdown();
		} finally {
			for (int i = 0; i < settings.length; i++)
				Config.set(settings[i][0], previous[i]);
		}
	}

	/** Stores the document and creates the index. */
	private void store(String index) throws Throwable {
		PutInfoObject info = new PutInfoObject("d.xml", "/d.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		metaDataMgr.putDocument(tx, info, new DocumentParser("<a><b><c>x</c></b><b><c>y</c></b></a>"));
		metaDataMgr.createIndexes(tx, "/d.xml", index);
	}

	/** A value that no text has finds nothing, not the next larger value. */
	@Test
	public void contentIndexLookupOfAbsentValue() throws Throwable {
		store("CREATE CONTENT INDEX");
		assertEquals("", metaDataMgr.executeXQuery(tx, "doc(\"/d.xml\")//b[c = \"w\"]/c",
				XQueryResult.ResultType.STRING, false).getStringResult().trim());
	}

	/** The same for a CAS index. */
	@Test
	public void casIndexLookupOfAbsentValue() throws Throwable {
		store("CREATE CAS INDEX PATHS //c");
		assertEquals("", metaDataMgr.executeXQuery(tx, "doc(\"/d.xml\")//b[c = \"w\"]/c",
				XQueryResult.ResultType.STRING, false).getStringResult().trim());
	}
}
