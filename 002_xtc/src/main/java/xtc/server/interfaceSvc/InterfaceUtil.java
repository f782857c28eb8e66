/*
 * Converts between the server's node, Dewey ID and XQuery result types and the matching driver
 * types that share their names. Every single-object builder returns null for a null input instead
 * of failing. The node builders call the Dewey ID builders, and the list and result builders call
 * the node builders. Each enum case is mapped to the constant of the same name on the other side.
 */
package xtc.server.interfaceSvc;

import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.XTCxqueryResult;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * InterfaceUtil is utility for the Interface Service classes.
 *
 */
public final class InterfaceUtil {
	/**
	 * Only the Dewey ID is converted; the type, value and name are passed across as they are.
	 */
	public static XTCnode buildDriverNode(xtc.server.nodeSvc.XTCnode node) {
		if (node == null) {
			return null;
		} else {
			return new XTCnode(buildDriverXTCdeweyID(node.getDeweyID()), 
					node.type, node.getValue(), node.getName());
		}
	}
	
	@Deprecated
	public static xtc.server.nodeSvc.XTCnode buildServerNode(XTCnode node,
			Locator locator) {
		if (node == null) {
			return null;
		} else {
			// length parameter is not known, no practical use
			return new xtc.server.nodeSvc.XTCnode(
					buildServerXTCdeweyID(node.getDeweyID()), locator, 
					node.getType(), node.getName(), node.getValue(), -1);
		}
	}

	/**
	 * The server DocID is wrapped in a new driver DocID. The division values and the elementless
	 * flag are passed unchanged.
	 */
	public static XTCdeweyID buildDriverXTCdeweyID(xtc.server.nodeSvc.XTCdeweyID deweyID) {
		if (deweyID == null) {
			return null;
		} else {
			return new XTCdeweyID(new DocID(deweyID.docID), 
					deweyID.divisionValues, deweyID.storedElementless());
		}
	}
	
	public static xtc.server.nodeSvc.XTCdeweyID buildServerXTCdeweyID(XTCdeweyID deweyID) {
		if (deweyID == null) {
			return null;
		} else {
			// The level count passed here is the full length of the division values array.
			xtc.server.nodeSvc.XTCdeweyID result = 
				new xtc.server.nodeSvc.XTCdeweyID(deweyID.getDocID().getDocID(),
						deweyID.getDivisionValues(),
						deweyID.getDivisionValues().length);
			// The elementless flag is not part of this constructor, so it is set afterwards to
			// keep the round trip from driver to server complete.
			result.setStoredElementless(deweyID.isElementless());
			return result;
		}
	}
	
	/**
	 * The list keeps its input order and size, and a null element becomes a null element in the
	 * result.
	 */
	public static ArrayList<XTCnode> buildDriverNodes(
			ArrayList<xtc.server.nodeSvc.XTCnode> nodes) {
		if (nodes == null) {
			return null;
		} else {
			ArrayList<XTCnode> newNodes = new ArrayList<XTCnode>(nodes.size());
			for (xtc.server.nodeSvc.XTCnode node: nodes) {
				newNodes.add(buildDriverNode(node));
			}
			return newNodes;
		}
	}
	
	/**
	 * The string result goes into the constructor. The document, node list, node, processing time
	 * and info objects are copied or converted, and the result type is taken from the server
	 * result.
	 */
	public static XTCxqueryResult buildDriverXqueryResult(XQueryResult xqueryResult) {
		XTCxqueryResult result = new XTCxqueryResult(xqueryResult.getStringResult());
		
		result.setDocumentResult(xqueryResult.getDocumentResult());
		result.setNodeListResult(buildDriverNodes(xqueryResult.getNodeListResult()));
		result.setNodeResult(buildDriverNode(xqueryResult.getNodeResult()));
		result.setProcessingTime(xqueryResult.getProcessingTime());
		
		// An enum constant with no case here leaves the driver result type unset.
		switch (xqueryResult.getResultType()) {
		case DOCUMENT: 
			result.setResultType(XTCxqueryResult.ResultType.DOCUMENT);
			break;
		case STRING:
			result.setResultType(XTCxqueryResult.ResultType.STRING);
			break;
		case NODE:
			result.setResultType(XTCxqueryResult.ResultType.NODE);
			break;
		case ELEMENT_NODES: 
			result.setResultType(XTCxqueryResult.ResultType.ELEMENT_NODES);
			break;
		case SEQUENCE:
			result.setResultType(XTCxqueryResult.ResultType.SEQUENCE);
			break;
		case STRING_SEQUENCE:
			result.setResultType(XTCxqueryResult.ResultType.STRING_SEQUENCE);
			break;
		case STATISTICS_ONLY:
			result.setResultType(XTCxqueryResult.ResultType.STATISTICS_ONLY);
			break;
		}
		
		result.setInfoObject(xqueryResult.getInfoObjects());
		
		return result;
	}
	
	/**
	 * Fills the same fields as the single-argument overload, but the result type comes from the
	 * caller and not from the server result.
	 */
	public static XTCxqueryResult buildDriverXqueryResult(XQueryResult xqueryResult, XTCxqueryResult.ResultType type) {
		XTCxqueryResult result = new XTCxqueryResult(xqueryResult.getStringResult());
		
		result.setDocumentResult(xqueryResult.getDocumentResult());
		result.setNodeListResult(buildDriverNodes(xqueryResult.getNodeListResult()));
		result.setNodeResult(buildDriverNode(xqueryResult.getNodeResult()));
		result.setProcessingTime(xqueryResult.getProcessingTime());
		
		switch (type) {
		case DOCUMENT: 
			result.setResultType(XTCxqueryResult.ResultType.DOCUMENT);
			break;
		case STRING:
			result.setResultType(XTCxqueryResult.ResultType.STRING);
			break;
		case NODE:
			result.setResultType(XTCxqueryResult.ResultType.NODE);
			break;
		case ELEMENT_NODES: 
			result.setResultType(XTCxqueryResult.ResultType.ELEMENT_NODES);
			break;
		case SEQUENCE:
			result.setResultType(XTCxqueryResult.ResultType.SEQUENCE);
			break;
		case STRING_SEQUENCE:
			result.setResultType(XTCxqueryResult.ResultType.STRING_SEQUENCE);
			break;
		case STATISTICS_ONLY:
			result.setResultType(XTCxqueryResult.ResultType.STATISTICS_ONLY);
			break;
		}
		
		result.setInfoObject(xqueryResult.getInfoObjects());
		
		return result;
	}
	
	/**
	 * Maps each driver result type to the server constant of the same name.
	 */
	public static XQueryResult.ResultType buildServerResultType(XTCxqueryResult.ResultType resultType) {
		switch (resultType) {
		case DOCUMENT: 
			return XQueryResult.ResultType.DOCUMENT;
		case STRING:
			return XQueryResult.ResultType.STRING;
		case NODE:
			return XQueryResult.ResultType.NODE;
		case ELEMENT_NODES: 
			return XQueryResult.ResultType.ELEMENT_NODES;
		case SEQUENCE:
			return XQueryResult.ResultType.SEQUENCE;
		case STRING_SEQUENCE:
			return XQueryResult.ResultType.STRING_SEQUENCE;
		case STATISTICS_ONLY:
			return XQueryResult.ResultType.STATISTICS_ONLY;
		}
		// Reached only when no case matches.
		return null;
	}
	
}
