package xtc.server.accessSvc.controller;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;

/**
 * A stream to access element index results iteratively.
 * 
 */
public class ElementIndexStream implements Stream<XTCnode> {

	// Static logging object
	private static final Logger log = Logger.getLogger(ElementIndexStream.class);

	/**
	 * The {@link ElementIndexIterator} to access the results iteratively.
	 */
	private final ElementIndexIterator iterator;
	/**
	 * State of stream.
	 */
	private boolean open = true;
	/**
	 * The vocabulary represented by this stream.
	 */
	private final String name;
	/**
	 * The ID of the vocabulary represented by this stream.
	 */
	private final int vocID;
	/**
	 * The owning document.
	 */
	private final Locator docLocator;

	/**
	 * @param iterator
	 *            The iterator for the element index this stream operates on.
	 * @param docLocator
	 *            The owning document of the result elements.
	 * @param name
	 *            The name of the vocabulary this stream iterates over.
	 * @param vocID
	 *            The id of the vocabulary this stream iterates over.
	 */
	public ElementIndexStream(ElementIndexIterator iterator, Locator docLocator, String name, int vocID) {
		this.iterator = iterator;
		this.name = name;
		this.vocID = vocID;
		this.docLocator = docLocator;
	}

	/**
	 * Returns true if this stream has more elements, false otherwise.
	 * 
	 * @throws DocumentException
	 */
	@Override
	public boolean hasNext() throws DocumentException {
		try {
			// Unlike the CAS and content streams, an index error here closes the stream before it
			// is rethrown.
			return open && iterator.getDeweyID() != null;
		} catch (IndexAccessException e) {
			close();
			throw new DocumentException(e, "Error in the underlying index.");
		}
	}

	/**
	 * Returns the next element in this stream.
	 */
	@Override
	public XTCnode next() throws DocumentException {
		if (hasNext()) {
			try {
				// Every result is an element (type 0) sharing the single name and vocID given at
				// construction; no content is read from the index.
				XTCnode cnode = new XTCnode(iterator.getDeweyID(), docLocator, XTCnode.NODETYPE_ELEMENT, name, null, vocID);
				// A false result from advancing marks the stream as closed for later hasNext
				// calls.
				open = iterator.next();
				return cnode;
			} catch (IndexAccessException e) {
				close();
				throw new DocumentException(e, "Error in the underlying index.");
			}
		}
		close();
		throw new DocumentException("Reached end of stream.");
	}

	/**
	 * Close errors are only logged, and open is cleared in finally, so after close() hasNext is
	 * false even if the iterator failed to close.
	 */
	@Override
	public void close() {
		try {
			iterator.close();
		} catch (IndexAccessException e) {
			log.error("Error closing element index stream.", e);
		} finally {
			open = false;
		}
	}
}
