package xtc.server;

/**
 * Generic RuntimeExceptions that might be thrown in an XTC system.
 * XTCruntimeExceptions are subclasses of <code>java.lang.RuntimeException</code>
 * and should only be used in cases where no conventional exception can be thrown.
 * Normally RuntimeExceptions are thrown at system errorneous with serious consequences
 * (e.g. shut down the whole system) and no recovery operation is possible.
 */

public class XTCruntimeException extends java.lang.RuntimeException {
        /**
         * Unchecked, so callers need not declare it.
         */
        static final long serialVersionUID = 1L;

        /**
	 * Constructs a RuntimeException with the message obtained by formatting
	 * eMsg with the given arlist.
	 * See {@link java.lang.String#format(String, Object...)} for details about
	 * formatting the string.
	 * 
	 * @param eMsg - format string
	 * @param arlist - arguments referenced by the format specifiers in the format string
	 */
	public XTCruntimeException(String eMsg, Object... arlist) {
		// eMsg is always formatted, so a literal '%' must be "%%"; a call with a single String
		// picks the deprecated String constructor instead.
		super(String.format(eMsg,
				arlist));
	}

        /**
	 * Constructs an XTCruntimeException object that wraps a given 
	 * <code>java.lang.Throwable</code> exception.  
	 *
	 * @param   cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is
	 *         permitted, and indicates that the cause is nonexistent or
	 *         unknown.)
         *
         * @param eMsg format string
         * @param arlist arguments referenced by the format specifiers in the format string
         */
	public XTCruntimeException(Throwable cause, String eMsg, Object... arlist) {
		// The cause is kept for getCause, and the message is formatted from eMsg, not taken from
		// the cause.
		super(String.format(eMsg,
				arlist), cause);
	}

	
	/**
	 * Constructs a RuntimeException with the given message that will be created with two steps:
	 * <ol>
	 * <li>Format eMsg with the given arlist.</li>
	 * <li>Prepend the prefix "clsName [methodName] " to the formatted message.</li>
	 * </ol>
	 * See {@link java.lang.String#format(String, Object...)} for details about
	 * formatting the string.
	 * 
	 * @param eCls - Class to get the classname from  
	 * @param methodName - name of the method
	 * @param eMsg - format string
	 * @param arlist - arguments referenced by the format specifiers in the format string
	 */
	@Deprecated
	public XTCruntimeException(Class eCls, String methodName, String eMsg,
			Object... arlist) {
		// Same layout as XTCexception, so "C [m] text:" keeps the trailing colon.
		super(XTCruntimeException.createMsg(eCls, methodName, String.format(eMsg,
				arlist)));
	}

	/**
	 * Generate an exception with a message that consists of the prefix 
	 * "clsName [methodName] " plus the given message.
	 * @param eCls - Class to get the classname from  
	 * @param methodName - name of the method
	 * @param msg - message
	 */
	@Deprecated
	public XTCruntimeException(Class eCls, String methodName, String msg) {
		super(XTCruntimeException.createMsg(eCls, methodName, msg));
	}

	
	/**
	 * Constructs a RuntimeException with specified detail message.
	 * @param msg - detail message
	 */
	@Deprecated
	public XTCruntimeException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a RuntimeException with default properties.
	 */
	@Deprecated
	public XTCruntimeException() {
	}

	/**
	 * Constructs a RuntimeException using the specified exception e.
	 * @param e
	 */
	@Deprecated
	public XTCruntimeException(java.lang.Exception e) {
		// The message becomes e.toString().
		super(e);
	}

	/**
	 * Static method to create an exception message
	 *
	 * @param eCls
	 * @param methodName
	 * @param eMsg
	 * @return formatted message
	 */
	private static String createMsg(Class eCls, String methodName, String eMsg) {
		return String.format("%s [%s] %s:", eCls.getSimpleName(), methodName,
				eMsg);
	}

}
