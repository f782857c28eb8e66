/*
 * Exception type for the buffer layer; each of the four constructors forwards its error code,
 * format string with arguments, or cause to a ServerException constructor.
 */
package xtc.server.propCtrl.buffer;

import xtc.server.util.ServerException;

@SuppressWarnings("serial")
public class BufferException extends ServerException
{
	public BufferException(int code, String format, Object... args)
	{
		super(code, format, args);
	}

	public BufferException(String format, Object... args)
	{
		super(format, args);
	}

	public BufferException(Throwable cause, int code)
	{
		// The superclass takes code first and cause second, the reverse of this constructor's
		// parameter order.
		super(code, cause);
	}

	public BufferException(Throwable cause, String format, Object... args)
	{
		super(cause, format, args);
	}
}
