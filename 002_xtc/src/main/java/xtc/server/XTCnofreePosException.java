package xtc.server;

/**
 * Exception thrown when there is no free position available.
 */

public class XTCnofreePosException extends XTCexception {
        static final long serialVersionUID = 1L;
        /**
	 * Constructs an XTCnofreePosException with specified message detail.
	 * @param msg - detail message
	 */
	public XTCnofreePosException(String msg) {
		// The message carries no "clsName [methodName]" prefix.
		super(msg);
	}
}
