/*
 * Sessions live in a concurrent map keyed by the counter part of their connection id, and every
 * lookup goes through find, which also demands the full id to match. Login, ping, logout, prepare
 * and cleanup act on that map alone, while start and stop of the client interfaces are
 * synchronized and share the registry, binding and export lists. stopClientInterfaces undoes
 * exactly what startClientInterfaces recorded, and shutdown logs out every session that is open at
 * that moment.
 */
package xtc.server.interfaceSvc.connection;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import xtc.driver.XTCconnectionID;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.jcr.JcrRmi;
import xtc.driver.sax.XTCsaxRmi;
import xtc.server.XTCexception;
import xtc.server.interfaceSvc.agent.XTCca;
import xtc.server.interfaceSvc.agent.XTCls;
import xtc.server.interfaceSvc.api.XTCapiRmi01;
import xtc.server.interfaceSvc.dom.XTCdomRmi01;
import xtc.server.interfaceSvc.jcr.JcrRmiImpl;
import xtc.server.interfaceSvc.sax.XTCsaxRmi01;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.proxy.ProxyService;
import xtc.server.proxy.ProxyType;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;

/**
 * Connection manager of the server: holds the sessions and exports the API, DOM, SAX and JCR
 * services in an RMI registry (bound under their interface names); each call runs through a
 * client-interceptor proxy as a job of the scheduler, bracketed by prepare and cleanup. Also starts
 * the HTTP agent when an HTTP port is configured.
 */
public class ConnectionManager01 implements ConnectionManager {

	/** Port of the RMI registry. */
	public static final String RMI_PORT = "xtc.server.interfaceSvc.connection.rmiPort";
	/**
	 * Used when RMI_PORT is not configured.
	 */
	public static final int DEFAULT_RMI_PORT = 24203;
	/** Host name the exported services announce to their clients. */
	public static final String HOST = "xtc.server.interfaceSvc.connection.host";
	/** Port of the HTTP agent; 0 or less starts none. */
	public static final String HTTP_PORT = "xtc.server.interfaceSvc.agent.httpPort";
	public static final String HTTP_MAX_CLIENTS = "xtc.server.interfaceSvc.agent.httpMaxClients";
	public static final String HTTP_TIMEOUT = "xtc.server.interfaceSvc.agent.httpTimeout";
	/**
	 * Unset means no limit; the value is trimmed and parsed on every login.
	 */
	public static final String MAX_CONNECTIONS = "xtc.server.interfaceSvc.connection.maxConnections";

	private final XTCtaMgr taMgr;
	private final XTCnodeMgr nodeMgr;
	private final MetaDataMgr metaDataMgr;
	private final JobScheduler scheduler;

	/**
	 * The key is only the counter part of the id; the random part is checked in find.
	 */
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final AtomicInteger nextID = new AtomicInteger(1);
	/**
	 * Gives each id a second part, so a session is found only when counter value and random value
	 * both match.
	 */
	private final SecureRandom random = new SecureRandom();

	private Registry registry;
	/**
	 * These two lists record what was bound and exported so stopClientInterfaces can undo it.
	 */
	private final List<String> boundNames = new ArrayList<String>();
	private final List<Remote> exported = new ArrayList<Remote>();
	private XTCls httpListener;
	private int httpPort;

	public ConnectionManager01(XTCtaMgr taMgr, XTCnodeMgr nodeMgr, MetaDataMgr metaDataMgr,
			JobScheduler scheduler) {
		this.taMgr = taMgr;
		this.nodeMgr = nodeMgr;
		this.metaDataMgr = metaDataMgr;
		this.scheduler = scheduler;
	}

	public XTCconnectionID login(String user, String password) throws XTCexception {
		String max = Config.check(MAX_CONNECTIONS);
		// With max "10" and ten open sessions the eleventh login is rejected.
		if (max != null && sessions.size() >= Integer.parseInt(max.trim())) {
			throw new XTCexception(ConnectionManager01.class, "login",
					"Maximum number of connections (" + max.trim() + ") reached.");
		}
		// The counter starts at 1 and is never reused, so each new session gets a distinct map
		// key.
		XTCconnectionID id = new XTCconnectionID(nextID.getAndIncrement(), random.nextInt());
		sessions.put(id.ID, new Session(id, taMgr));
		return id;
	}

	public void ping(XTCconnectionID id) {
		Session session = find(id);
		if (session != null) {
			session.touch();
		}
	}

	public void logout(XTCconnectionID id) {
		Session session = find(id);
		if (session == null) {
			return;
		}
		// Removed before the rollback, so the session is dropped even when the rollback fails;
		// that failure is only logged.
		sessions.remove(id.ID);
		try {
			session.rollback();
		} catch (XTCexception e) {
			XTCdiagMgr.println("ConnectionManager01 [logout]: rollback of " + id + " failed: " + e.getMessage());
		}
	}

	public Session getSession(XTCconnectionID id) throws XTCexception {
		Session session = find(id);
		if (session == null) {
			throw new XTCexception(ConnectionManager01.class, "getSession", "Unknown connection " + id + ".");
		}
		return session;
	}

	private Session find(XTCconnectionID id) {
		if (id == null) {
			return null;
		}
		Session session = sessions.get(id.ID);
		// A hit whose random part differs counts as unknown.
		if (session == null || !session.getConnectionID().equals(id)) {
			return null;
		}
		return session;
	}

	public void prepare(XTCconnectionID id) throws XTCexception {
		getSession(id).prepare();
	}

	public void cleanup(XTCconnectionID id, boolean success) throws XTCexception {
		// Unlike prepare, which throws through getSession, an unknown id is ignored here.
		Session session = find(id);
		if (session != null) {
			session.cleanup(success);
		}
	}

	public synchronized void startClientInterfaces() throws XTCexception {
		String host = Config.check(HOST);
		// An already set system property wins over the configured host.
		if (host != null && System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", host.trim());
		}
		int port = Config.check(RMI_PORT) != null ? Config.getInteger(RMI_PORT) : DEFAULT_RMI_PORT;
		try {
			// The registry must exist before export, which rebinds into it.
			registry = LocateRegistry.createRegistry(port);
			ProxyService proxyService = new ProxyService(this, scheduler);
			export(proxyService, XTCapiRmi.class, new XTCapiRmi01(metaDataMgr, this));
			export(proxyService, XTCdomRmi.class, new XTCdomRmi01(taMgr, metaDataMgr, nodeMgr, this));
			export(proxyService, XTCsaxRmi.class, new XTCsaxRmi01(taMgr, metaDataMgr, nodeMgr, this));
			export(proxyService, JcrRmi.class, new JcrRmiImpl(taMgr, nodeMgr, metaDataMgr, this));
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
		XTCdiagMgr.println("ConnectionManager01 [startClientInterfaces]: RMI registry on port " + port + ".");

		// 0 or less starts no HTTP listener.
		httpPort = Config.check(HTTP_PORT) != null ? Config.getInteger(HTTP_PORT) : 0;
		if (httpPort > 0) {
			// Must run before the listener is built, because each client agent copies the shared
			// managers in its constructor.
			XTCca.init(taMgr, metaDataMgr);
			httpListener = new XTCls("XTChttpLs", XTCls.LISTEN_HTTP, httpPort,
					Config.getInteger(HTTP_MAX_CLIENTS), Config.getInteger(HTTP_TIMEOUT));
			httpListener.setDaemon(true);
			httpListener.start();
		}
	}

	private <T extends Remote> void export(ProxyService proxyService, Class<T> iface, Object impl)
			throws RemoteException {
		// The proxy, not impl, is exported, so each remote call passes through the client
		// interceptor.
		T proxy = proxyService.createProxy(ProxyType.clientInterceptor, impl, iface);
		// Port 0 lets RMI pick an anonymous port for the stub.
		Remote stub = UnicastRemoteObject.exportObject(proxy, 0);
		exported.add(proxy);
		// rebind replaces any binding already under this interface name.
		registry.rebind(iface.getName(), stub);
		boundNames.add(iface.getName());
	}

	public synchronized void stopClientInterfaces() throws XTCexception {
		if (httpListener != null) {
			// stopMgr closes the listener's socket, which ends its accept loop
			httpListener.stopMgr();
			httpListener = null;
		}
		// Null when start never ran or stop already ran, so a repeated stop does nothing.
		if (registry == null) {
			return;
		}
		try {
			for (String name : boundNames) {
				try {
					registry.unbind(name);
				} catch (java.rmi.NotBoundException e) {
					// already unbound
				}
			}
			for (Remote remote : exported) {
				// force true unexports even while calls are still running.
				UnicastRemoteObject.unexportObject(remote, true);
			}
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		} finally {
			// Cleared even after a failure, so the next start begins with empty lists and a new
			// registry.
			boundNames.clear();
			exported.clear();
			registry = null;
		}
	}

	public void shutdown() throws XTCexception {
		// Iterates a copy, because logout removes entries from the map.
		for (Session session : new ArrayList<Session>(sessions.values())) {
			logout(session.getConnectionID());
		}
	}
}
