/*
 * Turns the entries of a path index iterator into element and attribute nodes, one per call of
 * next. For each entry it reads the DeweyID and PCR, looks the PCR up in the path synopsis to get
 * the name and vocID, and only then advances the iterator. The open flag is shared by hasNext,
 * next and close, and it ends the stream when the iterator runs out or a failure closes it.
 */
package xtc.server.accessSvc.controller;

import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * A Stream to access path index results iteratively. Path indexes hold elements and attributes;
 * names and vocIDs come from the path synopsis node of the entry's PCR.
 */
public class PathIndexStream implements Stream<XTCnode> {

	private static final Logger log = Logger.getLogger(PathIndexStream.class);

	/**
	 * Cleared by close, and by next when the iterator reports no further entry; once false,
	 * hasNext stays false whatever the iterator still holds.
	 */
	private boolean open = true;

	private final PathIndexIterator iterator;

	/**
	 * Kept but not consulted: the iterator already filters by these path classes.
	 */
	@SuppressWarnings("unused")
	private final Set<Integer> vocabularies;

	private final Locator locator;

	private final XTCtransaction transaction;

	public PathIndexStream(PathIndexIterator iterator, Locator locator, Set<Integer> vocabularies,
			XTCtransaction transaction) {
		this.iterator = iterator;
		this.locator = locator;
		this.vocabularies = vocabularies;
		this.transaction = transaction;
	}

	@Override
	public void close() {
		try {
			iterator.close();
		} catch (IndexAccessException e) {
			log.error("Error while closing index.", e);
		} finally {
			open = false;
		}
	}

	@Override
	public boolean hasNext() throws DocumentException {
		try {
			return open && iterator.getDeweyID() != null;
		} catch (IndexAccessException e) {
			throw new DocumentException(e, " Iterator invalid");
		}
	}

	@Override
	public XTCnode next() throws DocumentException {
		if (hasNext()) {
			try {
				XTCdeweyID deweyID = iterator.getDeweyID();
				// Entries are either attributes or elements, so anything not marked as an
				// attribute is built as an element.
				int type = deweyID.isAttribute() ? XTCnode.NODETYPE_ATTRIBUTE : XTCnode.NODETYPE_ELEMENT;
				PsNode node;
				try {
					node = locator.getPathSynopsisMgr().get(transaction, locator, iterator.getPCR());
				} catch (XTCexception e) {
					close();
					throw new DocumentException(e, "Error resolving the node's vocID or name.");
				}

				XTCnode cnode = new XTCnode(deweyID, locator, (byte) type, node.getName(), null, node.getVocID());
				// The iterator is advanced only after the node is built, because getDeweyID and
				// getPCR read the current entry; its result becomes the open flag.
				open = iterator.next();
				return cnode;
			} catch (IndexAccessException e) {
				close();
				throw new DocumentException(e, "Error in the underlying index.");
			}
		}
		// Calling next past the end closes the iterator before reporting the error.
		close();
		throw new DocumentException("Reached end of stream.");
	}
}
