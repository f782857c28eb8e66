package xtc.server.accessSvc.controller;

import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * A Stream to access CAS index results iteratively.
 *
 */
public class CasIndexStream implements Stream<XTCnode> {

	// Static logging object
	private static final Logger log = Logger.getLogger(CasIndexStream.class);

	/**
	 * State of the stream.
	 */
	private boolean open = true;
	/**
	 * Never assigned in this class; hasNext and next do not consult it, so the stream's upper
	 * bound comes only from the iterator.
	 */
	private String highKey;
	private boolean includeHighKey;
	@SuppressWarnings("unused")
	private Set<Integer> filter;
	/**
	 * Owned by this stream: close() closes it, and every failure path in next() closes it before
	 * throwing.
	 */
	private CASIndexIterator iterator;
	@SuppressWarnings("unused")
	private boolean hasNext = true;

	/**
	 * The locator of the document.
	 */
	private final Locator locator;
	/**
	 * The current transaction.
	 */
	private final XTCtransaction transaction;

	/**
	 * @param iterator
	 * @param locator
	 * @param transaction
	 */
	public CasIndexStream(CASIndexIterator iterator, Locator locator, XTCtransaction transaction) {
		this.iterator = iterator;
		this.locator = locator;
		this.transaction = transaction;
	}

	/**
	 * Close this stream and the underlying index iterator.
	 * Further partial results will be lost.
	 */
	public void close() {
		try {
			this.iterator.close();
		} catch (IndexAccessException e) {
			log.error("Error while closing index.", e);
		} finally {
			this.open = false;
		}
	}

	/**
	 * Tells whether or not this stream has more elements.
	 *
	 */
	public boolean hasNext() throws DocumentException {
		try {
			// A null DeweyID from the iterator marks exhaustion; open becomes false once the
			// iterator's next() returns false or close() runs.
			return open && iterator.getDeweyID() != null;
		} catch (IndexAccessException e) {
			throw new DocumentException(e, " Iterator invalid");
		}
	}

	/**
	 * Returns the next element in the stream.
	 */
	public XTCnode next() throws DocumentException {
		if (hasNext()) {
			try {
				// Type 2 is used for every entry that is not an attribute; attributes get 1 below.
				int type = XTCnode.NODETYPE_TEXT;
				XTCdeweyID deweyID = iterator.getDeweyID();
				int vocID = -1;
				String name = null;
				if (deweyID.isAttribute()) {
					type = XTCnode.NODETYPE_ATTRIBUTE; // Set attribute flag
					try {
						// Only attributes have their vocabulary ID and name resolved, through the
						// path synopsis node of the DeweyID's PCR; other nodes keep vocID -1 and a
						// null name.
						PsNode node = locator.getPathSynopsisMgr().get(transaction, locator, deweyID.getPCR());
						vocID = node.getVocID();
						name = node.getName();
					} catch (XTCexception e) {
						// Close before rethrowing so the index iterator is not left open after a
						// failed lookup.
						close();
						throw new DocumentException(e, "Error resolving attribute's vocID or name.");
					}
				}

				// The node is built before the iterator moves on, because getDeweyID and
				// getContent read the current entry.
				XTCnode cnode = new XTCnode(iterator.getDeweyID(), locator, (byte) type, name, iterator.getContent(), vocID);
				// The result of advancing becomes the open state, so a false return ends the
				// stream even when the next read would still work.
				open = iterator.next();
				return cnode;
			} catch (IndexAccessException e) {
				close();
				throw new DocumentException(e, "Error in the underlying index.");
			}
		}
		// Calling next on an exhausted stream closes it and throws instead of returning null.
		close();
		throw new DocumentException("Reached end of stream.");
	}

}
