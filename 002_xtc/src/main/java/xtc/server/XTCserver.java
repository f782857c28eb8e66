package xtc.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import xtc.driver.Connection;
import xtc.server.sam.SamProperties;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;

/**
 * Starts the server: installs the database on first start (no system container in the store
 * directory yet, or argument "install"), starts it, and then serves the control port on which
 * the client driver's stop request (XTCdriver.stop) shuts the server down.
 */
public class XTCserver {

	/** Port of the control listener (stop and ping bytes). */
	public static final String CONTROL_PORT = "xtc.server.interfaceSvc.connection.controlPort";
	/**
	 * Used when CONTROL_PORT is not configured.
	 */
	public static final int DEFAULT_CONTROL_PORT = 24201;
	/** Host name the server's listeners use. */
	public static final String HOST = "xtc.server.interfaceSvc.connection.host";

	private XTCdbMgr db;
	private ServerSocket controlSocket;
	private Registry jmxRegistry;
	private JMXConnectorServer jmxServer;

	public static void main(String[] args) throws Throwable {
		XTCserver server = new XTCserver();
		// Only the first argument is checked, ignoring case; any other argument starts normally.
		server.start(args.length > 0 && args[0].equalsIgnoreCase("install"));
		server.serveControlPort();
		// Exiting also runs the shutdown hook, which calls shutdown on the database again after
		// serveControlPort already did.
		System.exit(0);
	}

	/**
	 * Installs the database if needed, starts it and opens the control port.
	 */
	public void start(boolean install) throws XTCexception, IOException {
		File root = new File(Config.getString(StoreProperties.STORE_ROOT));
		// The result of mkdirs is ignored; an existing directory is fine.
		root.mkdirs();
		File systemContainer = new File(root, Config.getString("xtc.server.syscnt.filename"));
		// Install runs in its own XTCdbMgr, shut down before the serving instance starts, so the
		// two never hold the store at once.
		if (install || !systemContainer.exists()) {
			XTCdbMgr installer = new XTCdbMgr();
			installer.start(XTCdbMgr.STARTMODE_INSTALL);
			installer.shutdown();
		}

		String host = Config.check(HOST) != null ? Config.getString(HOST).trim() : "localhost";
		int port = Config.check(CONTROL_PORT) != null ? Config.getInteger(CONTROL_PORT) : DEFAULT_CONTROL_PORT;
		// Bound before the database starts, so a port clash fails before the store is opened.
		// Backlog is 50 connections.
		controlSocket = new ServerSocket(port, 50, InetAddress.getByName(host));

		db = new XTCdbMgr();
		try {
			db.start(XTCdbMgr.STARTMODE_START);
		} catch (XTCexception e) {
			// Frees the port when start fails, so a retry can bind it.
			controlSocket.close();
			throw e;
		}
		// JMX runs only when SAM is enabled; otherwise jmxServer stays null, which
		// serveControlPort checks.
		if (Config.getBoolean(SamProperties.ENABLE)) {
			startJmxEndpoint();
		}
		final XTCdbMgr started = db;
		// Shuts the database down on exits that bypass the control port as well.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					started.shutdown();
				} catch (XTCexception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("XTCserver started, control port " + port + ".");
	}

	/**
	 * Opens the remote JMX endpoint of the platform MBean server, where the server's MXBeans are
	 * registered, as service:jmx:rmi:///jndi/rmi://host:port/jmxrmi.
	 */
	private void startJmxEndpoint() throws IOException {
		String host = Config.getString(SamProperties.SAM_HOST).trim();
		int port = Config.getInteger(SamProperties.SAM_PORT);
		final InetAddress bindAddress = InetAddress.getByName(host);
		RMIServerSocketFactory ssf = new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int p) throws IOException {
				// The registry and the connector share this factory, so both listen only on the
				// SAM host's address.
				return new ServerSocket(p, 50, bindAddress);
			}
		};
		jmxRegistry = LocateRegistry.createRegistry(port, null, ssf);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
		jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
		jmxServer.start();
		System.out.println("XTCserver monitoring on " + url + ".");
	}

	/**
	 * Serves the control port until a stop byte arrives, then shuts the server down. A ping byte
	 * is answered with a pong byte.
	 */
	public void serveControlPort() throws XTCexception {
		try {
			while (true) {
				// One request per connection, handled on this thread; a slow client delays the
				// next one.
				Socket socket = controlSocket.accept();
				try {
					InputStream in = socket.getInputStream();
					// Only the first byte counts. Any other byte, or -1 from an empty connection,
					// just closes the socket.
					int b = in.read();
					if (b == Connection.STOP_BYTE) {
						break;
					} else if (b == Connection.PING_BYTE) {
						socket.getOutputStream().write(Connection.PONG_BYTE);
						socket.getOutputStream().flush();
					}
				} catch (IOException e) {
					// A failing client is logged and serving goes on.
					System.out.println("XTCserver [serveControlPort]: " + e);
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						// closed anyway
					}
				}
			}
		} catch (IOException e) {
			// A failing accept ends the loop, and the server then shuts down as on a stop byte.
			System.out.println("XTCserver [serveControlPort]: " + e);
		} finally {
			try {
				controlSocket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
		// Reached after a stop byte or a failed accept.
		db.shutdown();
		if (jmxServer != null) {
			try {
				jmxServer.stop();
				// force=true closes the registry even while calls are in progress, freeing the SAM
				// port.
				UnicastRemoteObject.unexportObject(jmxRegistry, true);
			} catch (IOException e) {
				System.out.println("XTCserver [serveControlPort]: " + e);
			}
		}
		System.out.println("XTCserver stopped.");
	}
}
