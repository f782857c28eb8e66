package xtc.server;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;

/**
 * Tests on a server installed anew in a temporary folder for each test (it stores the sample
 * document /sample.xml), with a read-write transaction open; it is committed and the server shut
 * down after the test.
 */
public abstract class InstalledServerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * All paths lie below the test's own folder, so each test has its own data, logs and output.
	 */
	private final String[][] settings = { { "xtc.server.store.store.root", "data" }, { "dirTempFiles", "tmp" },
			{ "dirLogFiles", "log" }, { "xtc.server.taSvc.taMgr.logDirectory", "log" },
			{ "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", "tmp" },
			{ "xtc.server.xmlSvc.queryOptimizer.planOutput", "tmp" } };
	/** the values the settings had before the test, restored after it */
	private final Map<String, String> previous = new LinkedHashMap<String, String>();
	private XTCdbMgr db;
	protected MetaDataMgr metaDataMgr;
	protected XTCtransaction tx;

	/** the server keeps its managers private; the tests read them like the connection manager gets them */
	protected static Object field(Object o, String name) throws Throwable {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** sets the key for this test; a subclass sets its own keys before it calls install */
	protected void set(String key, String value) {
		// Only the first old value is kept, so after repeated sets the value from before the test
		// is restored.
		if (!previous.containsKey(key))
			previous.put(key, Config.getString(key));
		Config.set(key, value);
	}

	@Before
	public void install() throws Throwable {
		for (String[] setting : settings)
			set(setting[0], dir.getRoot().getPath() + "/" + setting[1]);
		db = new XTCdbMgr();
		db.start(XTCdbMgr.STARTMODE_INSTALL);
		// Read by reflection: the names must match the private fields of XTCdbMgr, or the test
		// fails only at run time.
		metaDataMgr = (MetaDataMgr) field(db, "metadataMgr");
		tx = ((XTCtaMgr) field(db, "xtcTaMgr")).begin(IsolationLevel.COMMITTED, null, false);
	}

	/**
	 * commits the transaction, shuts the server down, starts it again on its files (its RMI registry
	 * on a free port, no HTTP agent) and opens a new transaction
	 */
	protected void restart() throws Throwable {
		// Committed before shutdown so that what the test wrote is there when the server starts
		// again on the same files.
		tx.commit();
		db.shutdown();
		// Port 0 lets the system choose a free port; the socket is closed before the server binds
		// it.
		ServerSocket socket = new ServerSocket(0);
		set(ConnectionManager01.RMI_PORT, Integer.toString(socket.getLocalPort()));
		socket.close();
		set(ConnectionManager01.HTTP_PORT, "0");
		db = new XTCdbMgr();
		db.start(XTCdbMgr.STARTMODE_START);
		metaDataMgr = (MetaDataMgr) field(db, "metadataMgr");
		tx = ((XTCtaMgr) field(db, "xtcTaMgr")).begin(IsolationLevel.COMMITTED, null, false);
	}

	@After
	public void shutdown() throws Throwable {
		// Settings are restored in finally, so a failing commit or shutdown still leaves the
		// configuration as before the test.
		try {
			tx.commit();
			db.shutdown();
		} finally {
			for (Map.Entry<String, String> setting : previous.entrySet())
				Config.set(setting.getKey(), setting.getValue());
		}
	}
}
