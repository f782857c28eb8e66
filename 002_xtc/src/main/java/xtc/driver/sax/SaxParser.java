package xtc.driver.sax;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCexception;
import xtc.driver.XTCnode;
import xtc.driver.dom.Node;

/**
 * Implements the fragment query by using the SAX XML parser interface.
 * 
 * 
 */
public class SaxParser {
	private XTCconnectionID connectionID;

	private DocID docID;

	private XTCsaxRmi xtcSaxRmi;

	private ContentHandler contentHandler;

	/**
	 * False unless setDisplayNodeIDs is called; the constructor does not set it.
	 */
	private boolean displayNodeIDs;

	/**
	 * Creates a parser that reports the nodes of a document to a SAX content handler.
	 * 
	 * @param connectionID
	 *            RMI-key for connection
	 * @param xtcSaxRmi
	 *            remote object delivering the nodes in SAX order
	 * @param docID
	 *            the document to parse
	 * @param contentHandler
	 *            receives the SAX events
	 */
	public SaxParser(XTCconnectionID connectionID, XTCsaxRmi xtcSaxRmi,
			DocID docID, ContentHandler contentHandler) {
		this.connectionID = connectionID;
		this.xtcSaxRmi = xtcSaxRmi;
		this.docID = docID;
		this.contentHandler = contentHandler;
	}

	/**
	 * Streams the document as SAX events, fetching nodes from the remote server in batches, and
	 * rethrows every exception wrapped in XTCexception.
	 */
	public void parse() throws XTCexception {
		try {



			Stack elemStack = new Stack();
			AttributesImpl attrs = new AttributesImpl();
			// Level of the innermost open element, or -1 while none is open.
			int currentLevel = -1;
			// name of the attribute being added
			String attrName = "";

			ArrayList nodes = xtcSaxRmi.getSaxNodes(connectionID, docID, null);

			if (nodes != null && nodes.size() > 0) {

				int currIndex = 0;
				int nextIndex = 1;
				XTCnode currNode = (XTCnode) nodes.get(currIndex);
				XTCnode nextNode = null;
				try {
					// A first batch of only one node leaves nextNode null, which triggers a fetch
					// at the top of the loop.
					nextNode = (XTCnode) nodes.get(nextIndex);
				} catch (IndexOutOfBoundsException e) {
					nextNode = null;
				}

				contentHandler.startDocument();

				XTCdeweyID DeweyID;

				String nodeName = null;
				// element whose start is delayed until its attributes are collected
				String parentName = null;

				boolean concat = false;
				boolean alreadyClosed = false;

				ArrayList xtcNodeList = null;

				while (currNode != null) {
					DeweyID = currNode.getDeweyID();

					// current batch exhausted: fetch the nodes following the current one
					if (nextNode == null && DeweyID != null) {
						xtcNodeList = xtcSaxRmi.getSaxNodes(connectionID,
								docID, DeweyID);
						if (xtcNodeList != null && xtcNodeList.size() > 0) {
							nextNode = (XTCnode) xtcNodeList.get(0);
							// The switch to the new list waits until the current node is handled;
							// its first node is already nextNode, so reading goes on at index 1.
							concat = true;
						}
					}

					// type 0 element or type 2 text: close open elements not enclosing it
					if (currNode.getType() == Node.NODETYPE_ELEMENT || currNode.getType() == Node.NODETYPE_TEXT) {

						int currNodeLevel = currNode.getDeweyID().getLevel();

						int elemsClosed = 0;

						// Pops one element per level, from the current depth up to the new node's
						// level: with currentLevel 3 and a new element at level 2, two elements
						// close and currentLevel becomes 1.
						while (currNodeLevel <= currentLevel) {

							nodeName = (String) elemStack.pop();

							try {
								contentHandler.endElement("", "", nodeName);
							} catch (SAXException e) {
								throw new XTCexception(e);
							}

							currNodeLevel++;
							elemsClosed++;
						}

						currentLevel -= elemsClosed;
					}

					if (currNode.getType() == Node.NODETYPE_ELEMENT) {

						nodeName = prepareNodeData(currNode);

						if (nextNode != null && nextNode.getType() == Node.NODETYPE_ATTRIBUTE) {
							// The start is delayed so that the following attribute nodes can be
							// passed to startElement.
							parentName = nodeName;
						} else {
							if (nextNode != null
									&& !nextNode.getDeweyID().isDescendantOf(
											currNode.getDeweyID())) {
								try {
									// No descendant follows, so the element is closed at once and
									// never pushed.
									contentHandler.startElement("", "",
											nodeName, new AttributesImpl());
									contentHandler.endElement("", "", nodeName);
									alreadyClosed = true;
								} catch (SAXException e) {
									throw new XTCexception(e);
								}
							} else {
								try {
									contentHandler.startElement("", "",
											nodeName, new AttributesImpl());
								} catch (SAXException e) {
									throw new XTCexception(e);
								}
							}
						}

						if (!alreadyClosed) {
							elemStack.push(nodeName);
							currentLevel = currNode.getDeweyID().getLevel();
						}

						alreadyClosed = false;
					} else if (currNode.getType() == Node.NODETYPE_ATTRIBUTE) {
						// type 1: attribute, carrying its value (as the server's SaxParser reads it)
						attrName = prepareNodeData(currNode);
						attrs.addAttribute("", "", attrName, "",
								currNode.getValue());
						attrName = "";

						// This was the element's last attribute, so the delayed start is
						// emitted with all collected attributes.
						if (nextNode == null || nextNode.getType() != Node.NODETYPE_ATTRIBUTE) {
							if (parentName == null) {
								throw new XTCexception(
										"XTCconnection [saxParse] could not find parent element for attribute "
												+ currNode);
							}

							try {
								contentHandler.startElement("", "", parentName,
										attrs);
								// A new instance, so the next element does not inherit these
								// attributes.
								attrs = new AttributesImpl();
								parentName = null;

							} catch (SAXException e) {
								throw new XTCexception(e);
							}
						}
					} else if (currNode.getType() == Node.NODETYPE_TEXT) {
						// type 2: text
						try {
							char[] data = prepareNodeData(currNode)
									.toCharArray();
							contentHandler.characters(data, 0, data.length);
						} catch (SAXException e) {
							throw new XTCexception(e);
						}
					}

					currIndex = nextIndex;

					currNode = nextNode;
					if (concat) {
						currIndex = 0;
						nodes = xtcNodeList;
						concat = false;
					}
					nextIndex = currIndex + 1;
					try {
						nextNode = (XTCnode) nodes.get(nextIndex);
					} catch (IndexOutOfBoundsException e) {
						nextNode = null;
					}
				}
			}

			// Closes the elements still open when the nodes run out, innermost first.
			while (!elemStack.empty()) {
				String nodeName = (String) elemStack.pop();
				try {
					contentHandler.endElement("", "", nodeName);
				} catch (SAXException e) {
					throw new XTCexception(e);
				}
			}

			contentHandler.endDocument();

		} catch (Exception e) {
			throw new XTCexception(e);
		}

	}

	/**
	 * Elements and attributes give their name, text gives its value. With displayNodeIDs the
	 * DeweyID and a colon go in front.
	 */
	private String prepareNodeData(XTCnode xtcNode) {
		String nodeData = xtcNode.getName();

		if (xtcNode.getType() == Node.NODETYPE_TEXT) {
			nodeData = xtcNode.getValue();
		}

		if (displayNodeIDs) {
			nodeData = xtcNode.getDeweyID().toString() + ":" + nodeData;
		}

		return nodeData;
	}

	public boolean isDisplayNodeIDs() {
		return displayNodeIDs;
	}

	public void setDisplayNodeIDs(boolean displayNodeIDs) {
		this.displayNodeIDs = displayNodeIDs;
	}

}
