/*
 * Signals UNXS synopsis errors; UNXS.setDPC declares it, and the SAX handler's endDocument prints
 * and swallows it.
 */
package xtc.server.docStatInfo.unxs;

import xtc.server.docStatInfo.DocStatException;

public class UNXSException extends DocStatException {
	private static final long serialVersionUID = -7484989737519790860L;

	public UNXSException(String message) {
		super(message);
	}

}
