/*
 * Serves index lookups by asking the IndexManager for an iterator over a CAS, content, element or
 * path index and wrapping it in the matching Stream of XTCnode results, which the caller then
 * reads and closes. Each open method passes the transaction, document locator and index ID
 * straight through. Each turns an IndexAccessException into a DocumentException that names the
 * index ID and the document's ID. The element lookup also resolves the vocabulary name through the
 * DictionaryMgr, so each element node it yields carries that name. Index creation and removal end
 * in a DocumentException.
 */
package xtc.server.accessSvc.controller;

import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.IndexController;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * Implementation of the {@link IndexController}.
 * 
 */
public class IndexControllerImpl implements IndexController {

	/**
	 * Reference to a {@link MetaDataMgr} instance.
	 */
	private final MetaDataMgr metaDataMgr;

	/**
	 * Reference to a {@link DictionaryMgr} instance.
	 */
	private final DictionaryMgr dictionaryMgr;

	/**
	 * The {@link IndexManager} to access all indices.
	 */
	private final IndexManager indexMgr;

	/**
	 * The {@link XTCnodeMgr} responsible for document related actions.
	 */
	@SuppressWarnings("unused")
	private final XTCnodeMgr nodeMgr;

	/**
	 * @param metaDataMgr
	 * @param dictionaryMgr
	 * @param nodeMgr
	 * @param indexMgr
	 */
	public IndexControllerImpl(final MetaDataMgr metaDataMgr, final DictionaryMgr dictionaryMgr,
			final XTCnodeMgr nodeMgr, final IndexManager indexMgr) {
		this.metaDataMgr = metaDataMgr;
		this.dictionaryMgr = dictionaryMgr;
		this.nodeMgr = nodeMgr;
		this.indexMgr = indexMgr;
	}

	@Override
	public void createIndex(XTCtransaction transaction, Locator docLocator, SingleIdxDefinition index)
			throws DocumentException {
		throw new DocumentException("Not implemented yet");
	}

	@Override
	public void dropIndex(XTCtransaction transaction, Locator docLocator, int indexID) throws DocumentException {
		throw new DocumentException("Not implemented yet");
	}

	/**
	 * String bounds select a range of CAS keys over the given path set. incLow and incHigh decide
	 * whether low and high themselves fall inside that range, and mode reaches openCasIndex
	 * unchanged. The returned CasIndexStream owns the iterator and closes it when the caller
	 * closes the stream, reads past its end or hits an index error.
	 */
	@Override
	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			String low, String high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException {
		try {
			CASIndexIterator iterator = indexMgr.openCasIndex(tx, docLocator, indexId, paths, low, high, incLow, incHigh, mode);
			return new CasIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			// The index ID and the document's ID fill the two %s placeholders, and the original
			// exception is kept as cause.
			throw new DocumentException(e, "Error opening CAS index %s of document %s.", indexId, docLocator.getID());
		}
	}

	/**
	 * Same as the String form, with double bounds.
	 */
	@Override
	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			double low, double high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException {
		try {
			CASIndexIterator iterator = indexMgr.openCasIndex(tx, docLocator, indexId, paths, low, high, incLow, incHigh, mode);
			return new CasIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening CAS index %s of document %s.", indexId, docLocator.getID());
		}
	}

	/**
	 * Same lookup with int bounds.
	 */
	@Override
	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths, int low,
			int high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException {
		try {
			CASIndexIterator iterator = indexMgr.openCasIndex(tx, docLocator, indexId, paths, low, high, incLow, incHigh, mode);
			return new CasIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening CAS index %s of document %s.", indexId, docLocator.getID());
		}
	}

	/**
	 * Same lookup with long bounds.
	 */
	@Override
	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			long low, long high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException {
		try {
			CASIndexIterator iterator = indexMgr.openCasIndex(tx, docLocator, indexId, paths, low, high, incLow, incHigh, mode);
			return new CasIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening CAS index %s of document %s.", indexId, docLocator.getID());
		}
	}

	/**
	 * Content lookups take no path set; only the key range, the inclusion flags and the mode reach
	 * openContentIndex. Results come back as unnamed text or attribute nodes.
	 */
	@Override
	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, double low, double high, boolean incLow, boolean incHigh,
			SearchMode mode) throws DocumentException {
		try {
			ContentIndexIterator iterator = indexMgr.openContentIndex(tx, docLocator, indexId, low, high, incLow, incHigh, mode);
			return new ContentIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening content index %s of document %s.", indexId, docLocator.getID());
		}
	}

	@Override
	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, String low, String high, boolean incLow, boolean incHigh,
			SearchMode mode) throws DocumentException {
		try {
			ContentIndexIterator iterator = indexMgr.openContentIndex(tx, docLocator, indexId, low, high, incLow, incHigh, mode);
			return new ContentIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening content index %s of document %s.", indexId, docLocator.getID());
		}
	}

	@Override
	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, int low, int high, boolean incLow, boolean incHigh,
			SearchMode mode) throws DocumentException {
		try {
			ContentIndexIterator iterator = indexMgr.openContentIndex(tx, docLocator, indexId, low, high, incLow, incHigh, mode);
			return new ContentIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening content index %s of document %s.", indexId, docLocator.getID());
		}
	}

	@Override
	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, long low, long high,
			boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException {
		try {
			ContentIndexIterator iterator = indexMgr.openContentIndex(tx, docLocator, indexId, low, high, incLow, incHigh, mode);
			return new ContentIndexStream(iterator, docLocator, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening content index %s of document %s.", indexId, docLocator.getID());
		}
	}

	/**
	 * The vocabulary name is resolved before the iterator is opened, so a failed lookup throws
	 * before any iterator exists and nothing needs closing. The name and vocID are then stamped on
	 * every element node the stream returns. The limit Dewey ID goes to openElementIndex
	 * unchanged.
	 */
	@Override
	public Stream<XTCnode> openElementIndex(XTCtransaction tx, Locator docLocator, int indexId, int vocID,
			XTCdeweyID limit, SearchMode mode) throws DocumentException {
		try {
			String name = dictionaryMgr.resolveVocabularyName(tx, vocID);
			ElementIndexIterator iterator = indexMgr.openElementIndex(tx, docLocator, indexId, vocID, limit, mode);
			return new ElementIndexStream(iterator, docLocator, name, vocID);
		} catch (XTCexception e) {
			// Dictionary failures (XTCexception) and index access failures produce the same
			// message.
			throw new DocumentException(e, "Error opening element index %s of document %s.", indexId,
					docLocator.getID());
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening element index %s of document %s.", indexId,
					docLocator.getID());
		}
	}

	/**
	 * The vocabulary set is handed both to openPathIndex and to the PathIndexStream built over its
	 * iterator.
	 */
	@Override
	public Stream<XTCnode> openPathIndex(XTCtransaction tx, Locator docLocator, int indexId,
			Set<Integer> vocabularies, XTCdeweyID limit, SearchMode mode) throws DocumentException {
		try {
			PathIndexIterator iterator = indexMgr.openPathIndex(tx, docLocator, indexId, vocabularies, mode);
			return new PathIndexStream(iterator, docLocator, vocabularies, tx);
		} catch (IndexAccessException e) {
			throw new DocumentException(e, "Error opening path index %s of document %s.", indexId, docLocator.getID());
		}
	}
}
