/*
 * Signals failures in document handling as a ServerException; each of the five constructors hands
 * its arguments unchanged to the matching superclass constructor, combining an optional int type,
 * cause, and message with parameters.
 */
package xtc.server.nodeSvc;

import xtc.server.util.ServerException;

/**
 * Used for internal exceptions occurring in document handling.
 */
public class DocumentException extends ServerException {

	public DocumentException(int type, Throwable cause, String message,
			Object... params) {
		super(type, cause, message, params);
	}

	public DocumentException(int type, Throwable cause) {
		super(type, cause);
	}

	public DocumentException(int type, String message, Object... params) {
		super(type, message, params);
	}

	public DocumentException(String message, Object... params) {
		super(message, params);
	}

	public DocumentException(Throwable cause, String message, Object... params) {
		super(cause, message, params);
	}

}
