/*
 * Forwards each proxied call unchanged to the wrapped object and records nothing. It rethrows the
 * target method's own exception instead of the reflection wrapper.
 */
package xtc.server.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TimeRecordingInterceptor implements InvocationHandler {

	private Object impl;

	public TimeRecordingInterceptor(Object impl) {
		this.impl = impl;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// forward to implementation
		try {
			return method.invoke(impl, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
