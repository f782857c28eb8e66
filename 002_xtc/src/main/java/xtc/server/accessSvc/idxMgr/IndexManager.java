package xtc.server.accessSvc.idxMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.IndexController;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;

/**
 * The definition of the access methods to be implemented by all index
 * implementations for the XTC test bed.
 */
public interface IndexManager {

	/**
	 * Returns the index controller.
	 */
	public abstract IndexController getIndexController();

	/**
	 * Bulk loading a new index for a document.
	 *
	 * @param ta
	 *            The executing transaction.
	 * @param locator
	 *            DocID or name of the document for which indexes have to be
	 *            created.
	 * @param idxDefs
	 *            Index definitions.
	 * @param scanner
	 *            The subtree scanner to use.
	 * @throws XTCexception
	 */
	public abstract void createIndexes(XTCtransaction ta, Locator locator,
										IdxDefinitions idxDefs, SubtreeScanner scanner)
									throws XTCexception;

	/**
	 * Deletes an index.
	 *
	 * @param ta
	 *            The transaction.
	 * @param idxId
	 *            The index identifier.
	 * @throws XTCexception
	 *             If deletion cannot be performed.
	 */
	public abstract int deleteIndex(XTCtransaction ta, int idxId) throws XTCexception;

	/**
	 * Returns a list of available indexes, i.e., all or those matching the
	 * document name specified.
	 *
	 * @param ta
	 *            The transaction.
	 * @param locator
	 *            DocID or name of the document for which indexes have to be
	 *            listed; null returns all document level indexes.
	 * @param idxList
	 *            Available indexes, if provided.
	 * @return String representation of the index structure.
	 * @throws XTCexception
	 *             If listing cannot be performed.
	 */
	public abstract String listIndexes(XTCtransaction ta, Locator locator,
										List<SingleIdxDefinition> idxList) throws XTCexception;

	/**
	 * Collects all index-related pages of a given index.
	 *
	 * @param ta
	 *            The transaction.
	 * @param root
	 *            The page ID of the index's root directory
	 * @return The PageID array containing all the index's pages
	 * @throws XTCexception
	 *             If error occurs.
	 */
	public abstract ArrayList<PageID> getIndexPages(XTCtransaction ta, PageID root)
														throws XTCexception;

	/**
	 * Returns all elements that have a value that matches the search value 's.'
	 * This method implements T_{IA} operator mot_i
	 *
	 * @param ta
	 *        The executing transaction.
	 * @param locator The document specification to search in.
	 * @param idxId The desired CAS index.
	 * @param path Path expression independent of start context.
	 * @param value Value to search for.
	 * @param asc Return the nodes in the ideal ascending document order ?
	 * @return L_o, an ordered list of the IDs of all elements that fulfill the
	 *         requirements.
	 */
	public abstract ArrayList<XTCdeweyID> getFromCasIndex(XTCtransaction ta,
							Locator locator, int idxId, SimplePathExpr path, byte[] value,
							boolean asc) throws XTCexception;

	/**
	 * CAS index search with range pattern
	 */
	public abstract ArrayList<XTCdeweyID> getFromCasIndex( XTCtransaction ta
	, Locator locator, int idxId, SimplePathExpr path, byte[] startValue, byte[] endValue
	, boolean incUpperB, boolean incLowerB, boolean asc) throws XTCexception;

	/**
	 * Overload of the range search that takes a set of path class IDs in place of a path
	 * expression, so a caller that already resolved the path to its classes can search the CAS
	 * index directly. The inclusion flags are declared upper bound first, then lower bound, which
	 * is the reverse of the openCasIndex overloads, so callers porting code between the two must
	 * swap them.
	 */
	public abstract ArrayList<XTCdeweyID> getFromCasIndex( XTCtransaction ta
	, Locator locator, int idxId, Set<Integer> pathClassIDs,
	byte[] startValue, byte[] endValue, boolean incUpperB, boolean incLowerB,
	boolean asc) throws XTCexception;

	/**
	 * Returns the passed whitespace separated and sorted 's' elements of the
	 * list in the explicit p of the search pattern.
	 *
	 * @param ta
	 *            The transaction.
	 * @param locator
	 *            The document specification to search in.
	 * @param idxId
	 *            The desired CAS index.
	 * @param path
	 *            Path expression independent of start context.
	 * @param values
	 *            The 's' elements of the list in whitespace separated and
	 *            sorted form.
	 * @return L_o, an ordered list of the IDs of all elements that under the
	 *         passed p from the list s.
	 */
	public abstract ArrayList<XTCdeweyID> getFromFluxIndex(XTCtransaction ta,
								Locator locator, int idxId, SimplePathExpr path,
								byte[] values, boolean asc) throws XTCexception;

	/**
	 * Range form of the flux index search: startValues and endValues bound the search instead of a
	 * single list of values. Unlike the CAS range overloads it takes no inclusion flags, so
	 * whether the bounds are inclusive is left to the implementation.
	 */
	public abstract ArrayList<XTCdeweyID> getFromFluxIndex(XTCtransaction ta,
								Locator locator, int idxId, SimplePathExpr path,
								byte[] startValues, byte[] endValues, boolean asc)
														throws XTCexception;

	/**
	 * Scans a partition of the given idealized index and returns all matching
	 * nodes
	 *
	 * @param ta
	 *            The transaction
	 * @param boundingDlwRoot
	 *            The partition's root node's DLW
	 * @param boundingDlwDelimiter
	 *            The DLW delimiter
	 * @param shapeWithin
	 *            The node the shape test applies within
	 * @param idxName
	 *            The index name
	 * @param shape
	 *            The node test to match
	 * @param partition
	 *            The local partition nr
	 * @param asc
	 *            ascending?
	 * @param loc
	 *            The document specification
	 * @return a collection of nodes scanning the partition
	 * @throws XTCexception
	 *             A general error has occurred.
	 */
	public abstract ArrayList<XTCnode> getElIdxScanPartition(XTCtransaction ta,
		XTCdeweyID boundingDlwRoot, XTCdeweyID boundingDlwDelimiter,
		XTCdeweyID shapeWithin, String idxName, PalExtendedNodeTest shape
	,	int partition, boolean asc, Locator loc) throws XTCexception;

	/**
	 * Returns the ID of the next element in the named index, limited to the subtree under
	 * rootLimiter, scanning in ascending or descending order as asc selects. Callers step through
	 * the index by repeated calls; the iterator-based openElementIndex is the alternative for a
	 * full scan.
	 */
	public abstract XTCdeweyID getNextElementID( XTCtransaction ta
		, XTCdeweyID rootLimiter, String idxName, boolean asc
		) throws XTCexception;
	/**
	 * Iterators
	 */
	public abstract ElementIndexIterator openElementIndex(XTCtransaction ta, Locator loc,
			int idxId, int nameId, XTCdeweyID rootLimiter, SearchMode mode) throws IndexAccessException;


	/**
	 * Opens a path index over the given set of path class node IDs. Unlike the bulk getters above,
	 * the iterator methods raise IndexAccessException rather than XTCexception, so callers need
	 * separate handling for the two groups.
	 */
	public abstract PathIndexIterator openPathIndex(	XTCtransaction ta, Locator loc,
		int idxId, Set<Integer> nodeIds, SearchMode mode)
	throws IndexAccessException;

	// Open content index with int
	public abstract ContentIndexIterator openContentIndex( XTCtransaction ta, Locator loc,
		int idxId, int lowerBound, int upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	// Open content index with long
	public abstract ContentIndexIterator openContentIndex( XTCtransaction ta, Locator loc,
		int idxId, long lowerBound, long upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	/**
	 * Open content index with double. Each numeric overload is chosen by the static types of the
	 * bound arguments, so passing an int literal where a double range is meant selects the int
	 * overload; cast the bounds explicitly to pick the intended key type.
	 */
	public abstract ContentIndexIterator openContentIndex( XTCtransaction ta, Locator loc,
		int idxId, double lowerBound, double upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	// Open content index with string
	public abstract ContentIndexIterator openContentIndex( XTCtransaction ta, Locator loc,
		int idxId, String lowerBound, String upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	// Search CAS index with a value range (start + end defined)
	public abstract CASIndexIterator openCasIndex( XTCtransaction ta, Locator loc,
		int idxId, Set<Integer> nodeIds, String lowerBound, String upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	/**
	 * Search CAS index with a double value range. As with the content index, the overload is fixed
	 * at compile time by the bound types, and the chosen type must match how the index stores its
	 * keys. The inclusion flags here come lower bound first, unlike getFromCasIndex.
	 */
	public abstract CASIndexIterator openCasIndex( XTCtransaction ta, Locator loc,
		int idxId, Set<Integer> nodeIds, double lowerBound, double upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	/**
	 * Search CAS index with an int value range; see the double overload for how the bound type
	 * selects the method.
	 */
	public abstract CASIndexIterator openCasIndex( XTCtransaction ta, Locator loc,
		int idxId, Set<Integer> nodeIds, int lowerBound, int upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	/**
	 * Search CAS index with a long value range; see the double overload for how the bound type
	 * selects the method.
	 */
	public abstract CASIndexIterator openCasIndex( XTCtransaction ta, Locator loc,
		int idxId, Set<Integer> nodeIds, long lowerBound, long upperBound, boolean includeLowerBound, boolean includeUpperBound
	, SearchMode mode)
	throws IndexAccessException;

	/**
	 * Builds doc. statistics -- histograms etc.
	 */
	public abstract void createIndexStatistics( XTCtransaction ta
													, Locator locator
													, List<SingleIdxDefinition> definitions
													) throws XTCexception;

	/**
	 * Collects filters and returns these as listener elements. Can be used to
	 * include the index as a listener during navigation or scans
	 *
	 * @param ta
	 *            The transaction.
	 * @param listenMode
	 *            The listen mode.
	 * @param collectionName
	 *            The document specification.
	 * @throws XTCexception
	 */
	public abstract Collection<? extends SubtreeListener> getIndexListener(
	XTCtransaction ta, ListenMode listenMode, Locator collectionName
	) throws XTCexception;
}
