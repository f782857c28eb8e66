package xtc.driver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RemoteException;

import xtc.driver.api.XTCapiRmi;

/**
 * Entry point of the client driver: connects to, pings and stops a server.
 */
public final class XTCdriver {

	private XTCdriver() {
	}

	/**
	 * Looks up the server API in the RMI registry at host:port and logs in.
	 */
	public static XTCconnection getConnection(String host, int port, String user, String password)
			throws XTCexception {
		XTCapiRmi api;
		try {
			// Every lookup failure, including a missing binding, ends in this same XTCexception.
			api = lookup(host, port);
		} catch (Exception e) {
			throw new XTCexception("Could not establish a connection to the XTC server. "
					+ "Make sure that the server is running and the connection "
					+ "parameters provided as input are correct.");
		}
		XTCconnectionID id;
		try {
			// A failed login is reported with the remote exception's message.
			id = api.login(user, password);
		} catch (RemoteException e) {
			throw new XTCexception(e.getMessage());
		}
		return new XTCconnection(host, port, id, api);
	}

	/**
	 * @return true iff the server API can be looked up at host:port and answers
	 */
	public static boolean ping(String host, int port) {
		try {
			// getVersion makes a real remote call, so a binding that no longer answers counts as
			// not reachable.
			lookup(host, port).getVersion();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Sends the stop byte to the server's control port.
	 */
	public static void stop(String host, int port) throws XTCexception {
		try {
			Socket socket = new Socket(host, port);
			try {
				OutputStream out = socket.getOutputStream();
				// A single byte is sent and no reply is awaited, so returning does not mean the
				// server has stopped.
				out.write(Connection.STOP_BYTE);
				out.flush();
			} finally {
				// Closed in finally, so a failed write still releases the socket.
				socket.close();
			}
		} catch (IOException e) {
			throw new XTCexception(e);
		}
	}

	private static XTCapiRmi lookup(String host, int port) throws Exception {
		// The binding name is the fully qualified interface name; the server must bind under the
		// same name.
		return (XTCapiRmi) Naming.lookup("rmi://" + host + ":" + port + "/" + XTCapiRmi.class.getName());
	}
}
