package xtc.server.accessSvc.elementless;

import xtc.server.XTCexception;
import xtc.server.accessSvc.record.NodeBuilder;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds the node of a DeweyID from an elementless record. The record may belong to the node
 * itself or to one of its descendants; names of elements come from the path synopsis.
 */
public class ElementlessNodeBuilder extends ElementlessRecordAccess implements NodeBuilder {

	private final PathSynopsisMgr pathSynopsisMgr;

	public ElementlessNodeBuilder(PathSynopsisMgr ps) {
		this.pathSynopsisMgr = ps;
	}

	@Override
	public XTCnode buildRecord(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, byte[] record)
			throws XTCexception {

		// The PCR comes from the record, not from the DeweyID; the DeweyID's PCR is overwritten
		// below.
		int pcr = getPCR(record);

		if (deweyID.isAttribute()) {
			PsNode attribute = pathSynopsisMgr.get(ta, locator, pcr);
			deweyID.setPCR(pcr);
			return new XTCnode(deweyID, locator, XTCnode.NODETYPE_ATTRIBUTE, attribute.getName(),
					getValue(record, locator.getTextCompressor()), attribute.getVocID());
		}

		// Gets the path synopsis node at the DeweyID's level, or the parent level for a text
		// record.
		PsNode psNode = pathSynopsisMgr.getAncestorOrParent(ta, locator, pcr, deweyID.getLevel());

		// A text record carries the PCR of its parent element, one level above the text itself.
		if (psNode.getLevel() == deweyID.getLevel() - 1) {
			deweyID.setPCR(psNode.getPCR());
			return new XTCnode(deweyID, locator, XTCnode.NODETYPE_TEXT, null,
					getValue(record, locator.getTextCompressor()), -1);
		}

		// At the DeweyID's own level the node is an element: either an empty element, or an
		// ancestor of the node owning the record.
		deweyID.setPCR(psNode.getPCR());
		return new XTCnode(deweyID, locator, XTCnode.NODETYPE_ELEMENT, psNode.getName(), null,
				psNode.getVocID());
	}
}
