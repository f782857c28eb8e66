package xtc.server;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.sam.SamProperties;
import xtc.server.util.Config;

/**
 * A whole server in this JVM on a folder of the test: its data, log and temporary files below the
 * folder, RMI, HTTP agent, control port and JMX endpoint on free ports (a key given to set keeps
 * its value instead). stop() shuts it down and restores every setting that start() changed.
 */
public class TestServer {

	/** Ports handed out so far: a port just closed may come back from the next ServerSocket(0). */
	private static final Set<Integer> usedPorts = new HashSet<Integer>();

	/**
	 * Synchronized because usedPorts is one static set shared by all servers; loops until the
	 * system gives a port not handed out before.
	 */
	public static synchronized int freePort() throws Exception {
		while (true) {
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			if (usedPorts.add(port))
				return port;
		}
	}

	private final File dir;
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	/** the values the settings had before start, restored by stop */
	private final Map<String, String> previous = new LinkedHashMap<String, String>();
	private Thread control;
	private Throwable failure;
	public int rmiPort, httpPort, controlPort, samPort;

	public TestServer(File dir) {
		this.dir = dir;
	}

	/** sets the key for the next starts */
	public TestServer set(String key, String value) {
		settings.put(key, value);
		return this;
	}

	/** installs (install) or opens the database in the folder and starts the server */
	public void start(boolean install) throws Throwable {
		String tmp = new File(dir, "tmp").getPath();
		String log = new File(dir, "log").getPath();
		// Made anew on each start, so every start gets fresh free ports for the keys not set by
		// the test.
		String[][] defaults = { { "xtc.server.store.store.root", new File(dir, "data").getPath() },
				{ "dirTempFiles", tmp }, { "dirLogFiles", log }, { "xtc.server.taSvc.taMgr.logDirectory", log },
				{ "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", tmp },
				{ "xtc.server.xmlSvc.queryOptimizer.planOutput", tmp },
				{ "xtc.server.xmlSvc.queryOptimizer.qgmoutput", tmp + File.separator },
				{ ConnectionManager01.RMI_PORT, Integer.toString(freePort()) },
				{ ConnectionManager01.HTTP_PORT, Integer.toString(freePort()) },
				{ XTCserver.CONTROL_PORT, Integer.toString(freePort()) }, { XTCserver.HOST, "localhost" },
				{ SamProperties.SAM_PORT, Integer.toString(freePort()) } };
		// Defaults only for keys not set; the keys set are applied after, and put records the old
		// value of each.
		for (String[] setting : defaults)
			if (!settings.containsKey(setting[0]))
				put(setting[0], setting[1]);
		for (Map.Entry<String, String> setting : settings.entrySet())
			put(setting.getKey(), setting.getValue());
		// Read back from Config so the fields show values given to set as well as the free ports.
		rmiPort = Config.getInteger(ConnectionManager01.RMI_PORT);
		httpPort = Config.getInteger(ConnectionManager01.HTTP_PORT);
		controlPort = Config.getInteger(XTCserver.CONTROL_PORT);
		samPort = Config.getInteger(SamProperties.SAM_PORT);

		final XTCserver server = new XTCserver();
		server.start(install);
		// Cleared so a failure from an earlier start does not surface again.
		failure = null;
		// The thread lives while the control port is served; stop and awaitStop take its end as
		// the server's end.
		control = new Thread() {
			public void run() {
				try {
					server.serveControlPort();
				} catch (Throwable t) {
					// Read by awaitStop after join, which makes this write visible there.
					failure = t;
				}
			}
		};
		control.start();
	}

	private void put(String key, String value) {
		// Only the first old value is kept, so after several starts stop restores the values from
		// before the first one.
		if (!previous.containsKey(key))
			previous.put(key, Config.getString(key));
		Config.set(key, value);
	}

	public XTCconnection connect() throws Exception {
		return XTCdriver.getConnection("localhost", rmiPort, "xtc", "xtc");
	}

	/** stops the server over its control port (unless the test stopped it) and restores the settings */
	public void stop() throws Throwable {
		try {
			// The test may have stopped the server itself.
			if (control.isAlive())
				XTCdriver.stop("localhost", controlPort);
			awaitStop();
		} finally {
			for (Map.Entry<String, String> setting : previous.entrySet())
				Config.set(setting.getKey(), setting.getValue());
			// Cleared so a later start records the values then in force.
			previous.clear();
		}
	}

	/** waits until the server has stopped and throws what its control port failed with */
	public void awaitStop() throws Throwable {
		// Waits at most 60 seconds.
		control.join(60000);
		if (control.isAlive())
			throw new AssertionError("the server did not stop");
		if (failure != null)
			throw failure;
	}
}
