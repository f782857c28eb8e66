/*
 * Base for checked server errors that carry an integer code next to a message built with
 * String.format. Constructors without a code store -1. toString shows the class and method of the
 * top stack frame in front of the message.
 */
package xtc.server.util;

public abstract class ServerException extends Exception
{
	private final int errorCode;

	public ServerException(int errorCode, Throwable cause, String format, Object... objects)
	{
		super(String.format(format, objects), cause);
		this.errorCode = errorCode;
	}

	public ServerException(int errorCode, Throwable cause)
	{
		// Message comes from the cause, as Exception(Throwable) derives it from cause.toString().
		super(cause);
		this.errorCode = errorCode;
	}

	public ServerException(int errorCode, String format, Object... objects)
	{
		super(String.format(format, objects));
		this.errorCode = errorCode;
	}

	public ServerException(String format, Object... objects)
	{
		super(String.format(format, objects));
		this.errorCode = -1;
	}

	public ServerException(Throwable cause, String format, Object... objects)
	{
		super(String.format(format, objects), cause);
		this.errorCode = -1;
	}

	@Override
	public String toString()
	{
		// Frame 0 is the top of the stack trace recorded when the exception was created.
		StackTraceElement traceElement = getStackTrace()[0];
		return String.format("%s [%s] %s", traceElement.getClassName(), traceElement.getMethodName(), getMessage());
	}
}
