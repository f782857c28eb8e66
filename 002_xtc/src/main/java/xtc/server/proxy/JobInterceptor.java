package xtc.server.proxy;

import java.lang.reflect.Method;

import xtc.server.taSvc.thread.JobScheduler;

/**
 * An interceptor that wraps all calls in a job and issues them to a jobScheduler
 * 
 */
public class JobInterceptor extends Interceptor {

	protected final JobScheduler scheduler;

	public JobInterceptor(Object impl, JobScheduler scheduler) {
		super(impl);
		this.scheduler = scheduler;
	}

	@Override
	public Object interceptCall(Method method, Object[] args) throws Throwable {
		DynamicInvocationJob job = new DynamicInvocationJob(impl, method, args);
		// On failure the recorded throwable is the target's own exception, not
		// InvocationTargetException. It is printed and rethrown.
		if (scheduler.schedule(job, true)) {
			job.getResult();
			return job.getResult();
		} else {
			job.getThrowable().printStackTrace();
			throw job.getThrowable();
		}
	}
}
