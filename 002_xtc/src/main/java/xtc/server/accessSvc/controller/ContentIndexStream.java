/*
 * Wraps a ContentIndexIterator as a stream of XTCnode hits for one document. The iterator's
 * current entry is the stream's current element: hasNext checks it, next turns it into a text or
 * attribute node and advances, and close releases the iterator.
 */
package xtc.server.accessSvc.controller;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * A stream to access content index results iteratively.
 *
 */
public class ContentIndexStream implements Stream<XTCnode> {

	private static final Logger log = Logger.getLogger(ContentIndexStream.class);
	
	/**
	 * Set false when the iterator reports no further entry or on close; after that hasNext is
	 * false even if the iterator still holds an ID.
	 */
	private boolean open = true;
	private final ContentIndexIterator iterator;

	/**
	 * The owning document.
	 */
	private final Locator locator;
	
	@SuppressWarnings("unused")
	private final XTCtransaction transaction; 
	
	public ContentIndexStream(ContentIndexIterator iterator, Locator locator, XTCtransaction transaction) {
		this.iterator = iterator;
		this.locator = locator;
		this.transaction = transaction;
	}
	
	/**
	 * Tells whether or not this stream contains more nodes.
	 * @throws DocumentException 
	 */
	public boolean hasNext() throws DocumentException {
		try {
			// On an iterator failure this throws but, unlike next, leaves the stream open.
			return open && iterator.getDeweyID() != null;
		} catch (IndexAccessException e) {
			throw new DocumentException(e, " Iterator invalid");
		}
	}

	/**
	 * @return The next XTCnode in the stream.
	 * @throws DocumentException
	 */
	public XTCnode next() throws DocumentException {
		if (hasNext()) {
			XTCnode cnode;
			try {
				int type = XTCnode.NODETYPE_TEXT;
				if (iterator.getDeweyID().isAttribute()) { // Set attribute flag
					type = XTCnode.NODETYPE_ATTRIBUTE;
				}
				// No name is looked up, so attribute hits also carry a null name and vocabulary ID
				// -1.
				cnode = new XTCnode(iterator.getDeweyID(), locator, (byte) type, null, iterator.getContent(),
						-1);
				// The node must be built first, because advancing moves off the entry whose ID and
				// content were just read.
				open = iterator.next();
				return cnode;
			} catch (IndexAccessException e) {
				close();
				throw new DocumentException(e, "Error in the underlying index.");
			}
		} else {
		// Calling next past the end also closes the iterator.
		close();
		throw new DocumentException("Reached end of stream.");
		}
	}

	/**
	 * Closes this stream.
	 */
	public void close() {
		try {
			this.iterator.close();
		} catch (IndexAccessException e) {
			log.error("Error closing content index stream.", e);
		} finally {
			this.open = false;
		}
	}

}
