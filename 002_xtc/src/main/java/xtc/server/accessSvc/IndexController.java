/*
 * Declares how secondary indexes of one document are created, dropped and opened as node streams,
 * each call naming the transaction and the document's locator. The CAS and content openers come in
 * four overloads that differ only in the type of the low and high keys (String, double, int,
 * long), with two flags for including each bound. The CAS openers also take a set of path numbers.
 * Element and path openers select by a vocabulary id or a set of them and take a Dewey ID limit.
 * Each opener's SearchMode sets where the returned stream starts, compared against the low key.
 */
package xtc.server.accessSvc;

import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Opens the secondary indexes of a document as node streams.
 */
public interface IndexController {

	public void createIndex(XTCtransaction transaction, Locator docLocator, SingleIdxDefinition index)
			throws DocumentException;

	public void dropIndex(XTCtransaction transaction, Locator docLocator, int indexID) throws DocumentException;

	/**
	 * Only the key type separates this from the three overloads below, so a call with int literals
	 * binds to the int version, not the long or double one.
	 */
	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			String low, String high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			double low, double high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			int low, int high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openCASIndex(XTCtransaction tx, Locator docLocator, int indexId, Set<Integer> paths,
			long low, long high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, double low,
			double high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, String low,
			String high, boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, int low, int high,
			boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openContentIndex(XTCtransaction tx, Locator docLocator, int indexId, long low, long high,
			boolean incLow, boolean incHigh, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openElementIndex(XTCtransaction tx, Locator docLocator, int indexId, int vocID,
			XTCdeweyID limit, SearchMode mode) throws DocumentException;

	public Stream<XTCnode> openPathIndex(XTCtransaction tx, Locator docLocator, int indexId,
			Set<Integer> vocabularies, XTCdeweyID limit, SearchMode mode) throws DocumentException;
}
