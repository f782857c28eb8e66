/*
 * Carries one reflective call, made of a target, a method and its arguments, as a scheduler job.
 * doWork stores either the return value in result or the target's own exception through
 * setThrowable, and JobInterceptor reads these after scheduling.
 */
package xtc.server.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.server.taSvc.thread.Job;

/**
 * The job, that is issued by the JobInterceptor.
 * 
 * 
 */
public class DynamicInvocationJob extends Job {
	protected final Object impl;
	protected final Method method;
	protected final Object[] args;
	protected Object result;

	public DynamicInvocationJob(Object impl, Method method, Object... args) {
		this.impl = impl;
		this.method = method;
		this.args = args;
	}

	@Override
	public void doWork() throws Throwable {
		try {
			result = method.invoke(impl, args);
		} catch (InvocationTargetException e) {
			// Records the cause instead of throwing it, so doWork returns normally and the failure
			// is read from the job.
			setThrowable(e.getCause());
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
	 * Brackets the comma-separated arguments, e.g. [a,b]; null args give [].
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
