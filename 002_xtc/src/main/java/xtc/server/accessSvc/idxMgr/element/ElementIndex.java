package xtc.server.accessSvc.idxMgr.element;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Element index: a name directory maps every indexed vocabulary ID to an index of the element
 * nodes of that name.
 */
public interface ElementIndex {

	/**
	 * Returns a builder that fills an index for the given definition.
	 */
	public IndexBuilder createBuilder(XTCtransaction ta, int containerNo, SingleIdxDefinition indexDef);

	/**
	 * @param rootPageNo the root of the name directory (the definition's ID)
	 * @param start the first DeweyID of interest, may be null
	 */
	public ElementIndexIterator open(XTCtransaction ta, int docID, int rootPageNo, int vocID, SearchMode mode,
			XTCdeweyID start) throws IndexAccessException;

	/**
	 * Returns a listener for updates of the given mode on an index of this definition.
	 */
	public SubtreeListener createListener(XTCtransaction ta, ListenMode mode, SingleIdxDefinition indexDef,
			Locator locator);
}
