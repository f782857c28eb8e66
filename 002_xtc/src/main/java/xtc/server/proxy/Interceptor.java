package xtc.server.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * A general interceptor
 * 
 */
public abstract class Interceptor implements InvocationHandler {

	protected final Object impl;
	/**
	 * Methods in this set bypass interceptCall and go straight to impl. It starts empty, so every
	 * call is intercepted.
	 */
	protected final HashSet<Method> skip;

	public Interceptor(Object impl) {
		this.impl = impl;
		skip = new HashSet<Method>();
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Lookup uses Method equality, so the entry must be the interface method the proxy
		// reports.
		if (!skip.contains(method))
			return interceptCall(method, args);
		else
			return method.invoke(impl, args);
	}

	/**
	 * Place code here that should be executed when the interception applies
	 * 
	 * @param method
	 * @param args
	 * @returns the result of invoking method
	 */
	public abstract Object interceptCall(Method method, Object[] args)
			throws Throwable;

}
