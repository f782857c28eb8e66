package xtc.server;

/**
 * Exceptions of type XTCexception should only be thrown if the XTC server (or
 * an extension of it) can continue to run normally. XTC errors that require
 * a shutdown of the whole server have to be indicated by throwing a 
 * <code>java.lang.Error</code> or a subclass of it.
 * Each exception message is constructed by a identifier (typically the class
 * name) followed by an additional message.
 */

public class XTCexception extends Throwable {
        /**
         * XTCexception extends Throwable directly, so it is checked and is not caught by catch
         * (Exception).
         */
        static final long serialVersionUID = 1L;
        /**
	 * Generate an exception with a message that consists of the prefix 
	 * "clsName [methodName] " plus the given message.
	 * @param eCls - Class to get the classname from  
	 * @param methodName - name of the method
	 * @param msg - message
	 */
	public XTCexception(Class eCls, String methodName, String msg) {
		// msg is used as is, so a '%' in it is harmless; a call with three Strings picks this
		// constructor rather than the varargs one.
		super(XTCexception.createMsg(eCls, methodName, msg));
	}

	/**
	 * Generate an exception with a message that will be created with two steps:
	 * <ol>
	 * <li>Format eMsg with the given arlist.</li>
	 * <li>Prepend the prefix "clsName [methodName] " to the formatted message.</li>
	 * </ol>
	 * See {@link java.lang.String#format(String, Object...)} for details about formatting the string.
	 * @param eCls - Class to get the classname from  
	 * @param methodName - name of the method
	 * @param eMsg - format string
	 * @param arlist - arguments referenced by the format specifiers in the format string
	 */
	public XTCexception(Class eCls, String methodName, String eMsg,
			Object... arlist) {
		// eMsg is always a format string, even with no arguments, so a literal '%' must be written
		// as "%%" or String.format throws.
		super(XTCexception.createMsg(eCls, methodName, String.format(eMsg,
				arlist)));
	}

	/**
	 * Constructs an XTCexception object that will wrap a given 
	 * <code>java.lang.Throwable</code> exception. This exception type can be 
	 * used for cases where a Throwable exception has been catched, but cannot
	 * be handled and has to be propagated as an XTCexception.
	 * @param th
	 */
	public XTCexception(Throwable th) {
		// Throwable(Throwable) takes cause.toString() as the message.
		super(th);
	}

	/**
	 * Constructs an XTCexception with specified message detail.
	 * @param msg - detail message
	 */
	public XTCexception(String msg) {
		super(msg);
	}

        /**
         * Generates an exception with default properties.
         */
	public XTCexception() {
	}
	
	/**
         * Constructs an XTCexception that wraps the given exception.
         * @param e 
         */
	public XTCexception(Exception e) {
		// An Exception argument picks this more specific overload; it behaves like the Throwable
		// one.
		super(e);
	}

	/**
         * @param eCls
         * @param methodName
         * @param eMsg
         * @return formatted message
         */
	private static String createMsg(Class eCls, String methodName, String eMsg) {
		// With XTCdbMgr.class, "boot" and "x" the message is "XTCdbMgr [boot] x:", ending in a
		// colon.
		return String.format("%s [%s] %s:", eCls.getSimpleName(), methodName,
				eMsg);
	}
}
