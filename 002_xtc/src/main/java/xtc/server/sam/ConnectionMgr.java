/*
 * Gives each thread its own client connection to the server on the local host at the default RMI
 * port. The ThreadLocal creates that connection on the thread's first getConnection call. Before
 * connecting, it checks that the server's API is bound in the RMI registry and ends the process if
 * it is not. If connecting then fails, it yields null.
 */
package xtc.server.sam;

import java.rmi.Naming;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.api.XTCapiRmi;
import xtc.server.interfaceSvc.connection.ConnectionManager01;

public class ConnectionMgr {

	private static ThreadLocal<XTCconnection> conn = new ThreadLocal<XTCconnection>() {
		@Override
		public XTCconnection initialValue() {
			return createConnection();
		}
	};

	public static XTCconnection getConnection() {
		return conn.get();
	}

	private static XTCconnection createConnection() {
		String host = "localhost";
		int port = ConnectionManager01.DEFAULT_RMI_PORT;
		String user = "xtc";
		String password = "xtc";

		if (!isServerAlive()) {
			System.err.println("Server is not running at " + host + ":" + port);
			System.exit(1);
		}

		XTCconnection cconnection = null;
		try {
			cconnection = XTCdriver.getConnection(host, port,
					user, password);
		} catch (Throwable e) {
			System.err
					.println("Could not connect to server. Make sure the server is running at "
							+ host + ":" + port);
		}
		return cconnection;
	}

	public static boolean isServerAlive() {
		String host = "localhost";
		int port = ConnectionManager01.DEFAULT_RMI_PORT;
		try {
			// Any failure of the lookup, such as no registry listening, counts as the server not
			// being alive.
			return Naming.lookup("rmi://" + host + ":"
					+ port + "/" + XTCapiRmi.class.getName()) != null;
		} catch (Throwable e) {
			return false;
		}
	}
}
