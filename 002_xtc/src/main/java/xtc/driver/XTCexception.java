package xtc.driver;

/**
 * Exception of the client driver. Kept apart from the server's exception: callers catch both in
 * one try block (see JcrRmiImpl).
 */
public class XTCexception extends Exception {

	static final long serialVersionUID = 1L;

	public XTCexception(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString, as Throwable does.
	 */
	public XTCexception(Throwable cause) {
		super(cause);
	}

	public XTCexception(String msg, Throwable cause) {
		super(msg, cause);
	}
}
