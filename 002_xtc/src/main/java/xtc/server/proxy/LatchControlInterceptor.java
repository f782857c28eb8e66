/*
 * Reports to standard error when a call leaves the current thread holding more latches than
 * before. It reads ThreadControlBlock's latch count before and after invoking the wrapped object,
 * on both return and failure. The result passes through unchanged.
 */
package xtc.server.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.server.taSvc.thread.ThreadControlBlock;

public class LatchControlInterceptor extends Interceptor {

	public LatchControlInterceptor(Object impl) {
		super(impl);
	}

	@Override
	public Object interceptCall(Method method, Object[] args) throws Throwable {
		int latchedCount = ThreadControlBlock.get().getLatchedCount();
		try {
			Object result =  method.invoke(impl, args);
			int latchedCountAfter = ThreadControlBlock.get().getLatchedCount();
			// For example, 2 latches before and 3 after prints a warning naming 3; a lower count
			// is not reported.
			if ( latchedCountAfter > latchedCount)
				System.err.println(String.format("%s Holding still %s latches after op '%s'.",this.getClass().getName(), latchedCountAfter, method.getName()));
			return result;
		} catch (Throwable e) {
			int latchedCountAfter = ThreadControlBlock.get().getLatchedCount();
			if ( latchedCountAfter > latchedCount) {
				System.err.println(String.format("Holding still %s latches after exception.", latchedCountAfter));
				e.printStackTrace();
			}
			// Reflection wraps the target's exception, so its cause is rethrown; any other
			// throwable passes through as it is.
			throw e instanceof InvocationTargetException ? e.getCause() : e;
		
		}		
	}


	private String printArgs(Object[] args) {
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
