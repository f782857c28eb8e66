package xtc.server.interfaceSvc.agent;

import java.net.Socket;
import java.net.SocketException;

import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtaMgr;

/**
 * Client agent: a thread that serves the sockets an XTCls hands to it. The subclass's run loop
 * sets active, waits for socket, serves it, calls xtcLs.setCaUnUsed and resets socket.
 */
public abstract class XTCca extends Thread {

	/** Managers of the server, set once by the starter (init) before the first agent is built. */
	private static XTCtaMgr sharedTaMgr;
	private static MetaDataMgr sharedMetaDataMgr;

	protected final int id;
	protected final int actTimeOutVal;
	protected XTCls xtcLs;

	protected volatile boolean active = false;
	protected volatile Socket socket = null;

	protected XTCtaMgr xtcTaMgr;
	protected MetaDataMgr metaDataMgr;

	/**
	 * Sets the managers that agents built from now on use.
	 */
	public static void init(XTCtaMgr taMgr, MetaDataMgr metaDataMgr) {
		sharedTaMgr = taMgr;
		sharedMetaDataMgr = metaDataMgr;
	}

	public XTCca(int id, int actTimeOutVal, XTCls ls) {
		this.id = id;
		this.actTimeOutVal = actTimeOutVal;
		this.xtcLs = ls;
		// The managers are copied at construction; a later init changes only agents built after
		// it.
		this.xtcTaMgr = sharedTaMgr;
		this.metaDataMgr = sharedMetaDataMgr;
		setDaemon(true);
	}

	public boolean isActive() {
		return active;
	}

	public String getConnectionState() {
		Socket s = socket;
		// Read once, because the run loop may set socket to null between a check and its use.
		return s == null ? "idle" : "serving " + s.getInetAddress();
	}

	/**
	 * Hands a client socket to this agent.
	 */
	public void serveSocket(Socket s) {
		// 0 or less leaves the socket's timeout unchanged.
		if (actTimeOutVal > 0) {
			try {
				s.setSoTimeout(actTimeOutVal);
			} catch (SocketException e) {
				// served without timeout
			}
		}
		// Set last, because the run loop starts serving as soon as socket is not null.
		socket = s;
	}
}
