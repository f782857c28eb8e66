/*
 * Logs every intercepted call to standard error, showing the target's simple class name, the
 * method name and the comma-separated arguments. It then runs the call on the wrapped object.
 */
package xtc.server.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallPrinterInterceptor extends Interceptor {

	public CallPrinterInterceptor(Object impl) {
		super(impl);
	}

	@Override
	public Object interceptCall(Method method, Object[] args) throws Throwable {
		System.err.println(String.format("\n CALL %s#%s(%s)", impl.getClass()
				.getSimpleName(), method.getName(), printArgs(args)));
		try {
			return method.invoke(impl, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the proxy's caller sees the exception the target
			// method itself threw.
			throw e.getCause();
		}
	}

	private String printArgs(Object[] args) {
		// Methods without parameters reach the handler with null args, which print as empty
		// parentheses.
		if (args == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			builder.append(args[i]);
			if (i < args.length - 1)
				builder.append(", ");
		}
		return builder.toString();
	}
}
