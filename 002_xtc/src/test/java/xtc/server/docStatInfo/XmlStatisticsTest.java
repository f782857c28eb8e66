package xtc.server.docStatInfo;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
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
 * Builds, lists, views, uses and deletes a statistics structure (RXS, LXS, VXS, EXPE, DXS) of the
 * installed sample document /sample.xml.
 */
public class XmlStatisticsTest {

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
		tx = ((XTCtaMgr) field(db, "xtcTaMgr")).begin(IsolationLevel.COMMITTED, null, true);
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

	/** The structure is written to a new index whose root the descriptor records. */
	@Test
	public void pathSynopsisStructure() throws Throwable {
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String built = statInfo.runXmlStats(tx, "/sample.xml", XTCestimatorType.ps, false, null);
		assertTrue(built, built.contains("successfully built"));
		String list = statInfo.listXmlStats(tx, "/sample.xml");
		assertTrue(list, list.startsWith("0 - ps"));
		String view = statInfo.viewXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(view, view.contains("title <LEVEL 2"));
		String estimate = statInfo.estimate(tx, "/sample.xml", XTCestimatorType.ps, null, "", "/bib/book/title");
		assertTrue(estimate, estimate.contains("STEP CARD ->1.0000000000\t3.0000000000\t3.0000000000"));
		String deleted = statInfo.deleteXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(deleted, deleted.contains("successfully removed"));
	}
}
