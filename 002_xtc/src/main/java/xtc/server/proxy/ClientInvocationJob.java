package xtc.server.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;
import xtc.server.XTCruntimeException;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.Job;

/**
 * Job that invokes impl and brackets the call with connection prepare and cleanup when the first
 * argument is a connection id.
 */
public final class ClientInvocationJob extends Job {
	private final ConnectionManager connectionManager;
	private final Object impl;
	private final Method method;
	private final Object[] args;
	private Object result;

	public ClientInvocationJob(ConnectionManager connectionManager,
			Object impl, Method method, Object... args) {
		this.connectionManager = connectionManager;
		this.impl = impl;
		this.method = method;
		this.args = args;
	}

	@Override
	public void doWork() throws Throwable {
		XTCconnectionID id = null;
		boolean success = true;
		// The first argument is treated as a connection id whenever at least one argument is
		// passed, but not for ping: the driver pings from its own thread while other calls of the
		// connection run, and a cleanup here would end their implicit transaction.
		if (args != null && args.length > 0 && args[0] instanceof XTCconnectionID
				&& (args.length > 1 || !method.getName().equals("ping")))
			id = (XTCconnectionID) args[0];
		try {
			if (id != null)
				connectionManager.prepare(id);
			result = method.invoke(impl, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A cause-less InvocationTargetException is thrown as XTCruntimeException, and the
			// cleanup below does not run then.
			if (cause == null)
				throw new XTCruntimeException(
						"An invocation error with unknown cause occured.");
			cause.printStackTrace();
			setThrowable(cause);
			success = false;
		}
		// Cleanup runs after a target failure as well, with success false. An XTCexception from
		// cleanup is also recorded via setThrowable.
		try {
			if (id != null) {
				connectionManager.cleanup(id, success);
			}
		} catch (XTCexception ex) {
			setThrowable(ex);
		}
	}

	public Object getResult() {
		return result;
	}

	@Override
	public String toString() {
		return String.format("%s#%s (%s)", impl.getClass().getName(), method
				.getName(), printArgs(args));

	}

	/**
	 * Formats as "[a,b]"; null args give "[]".
	 */
	private String printArgs(Object[] args) {
		StringBuilder builder = new StringBuilder("[");
		if (args != null)
			for (int i = 0; i < args.length; i++) {
				builder.append(args[i]);
				if (i < args.length - 1)
					builder.append(",");
			}
		builder.append("]");
		return builder.toString();
	}
}
