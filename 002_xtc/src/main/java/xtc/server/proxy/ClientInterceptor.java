/*
 * Runs each proxied call as a ClientInvocationJob on the scheduler. That job prepares and cleans
 * up the connection named by the first argument around the call. When schedule returns true, the
 * caller gets the job's result. Otherwise the job's throwable is printed and rethrown.
 */
package xtc.server.proxy;

import java.lang.reflect.Method;

import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.JobScheduler;

public final class ClientInterceptor extends Interceptor {
	private final JobScheduler scheduler;
	private final ConnectionManager connectionManager;

	public ClientInterceptor(Object impl,
			ConnectionManager connectionManager, JobScheduler scheduler) {
		super(impl);
		this.scheduler = scheduler;
		this.connectionManager = connectionManager;

	}

	@Override
	public Object interceptCall(Method method, Object[] args) throws Throwable {
		ClientInvocationJob job = new ClientInvocationJob(connectionManager,
				impl, method, args);
		if (scheduler.schedule(job, true)) {
			job.getResult();
			return job.getResult();
		} else {
			job.getThrowable().printStackTrace();
			throw job.getThrowable();
		}
	}
}
