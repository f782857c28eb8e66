package xtc.server.accessSvc.internalSax;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xtc.server.XTCexception;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * Replays stored nodes in document order as SAX events, reading them in partitions from either a
 * record or a node manager.
 */
public class InternalSaxParser implements InternalSaxParserInterface {

	private final XTCrecordMgr recordMgr;
	private final XTCnodeMgr nodeMgr;
	private final XTCdeweyID rootID;
	private final Type type;

	private enum Type {
		RECORD, NODE
	}

	public InternalSaxParser(XTCnodeMgr nodeMgr, XTCdeweyID rootID) {
		this.nodeMgr = nodeMgr;
		this.recordMgr = null;
		this.rootID = rootID;
		this.type = Type.NODE;
	}

	public InternalSaxParser(XTCrecordMgr recordMgr, XTCdeweyID rootID) {
		this.nodeMgr = null;
		this.recordMgr = recordMgr;
		this.rootID = rootID;
		this.type = Type.RECORD;
	}

	private ArrayList<XTCnode> getScanPartition(XTCtransaction ta,
			Locator loc, XTCdeweyID deweyID, XTCdeweyID nextNodeDeweyID,
			XTCdeweyID rootNodeDeweyID, NodeTest nodeTest, int partitionSize,
			boolean scanTillEnd, boolean scanForward) throws XTCexception {
		switch (type) {
		case RECORD:
			return recordMgr.getScanPartition(ta, loc, deweyID,
					nextNodeDeweyID, rootNodeDeweyID, nodeTest, partitionSize,
					scanTillEnd, scanForward);
		case NODE:
			return nodeMgr.getScanPartition(ta, loc, deweyID,
					nextNodeDeweyID, rootNodeDeweyID, nodeTest, partitionSize,
					scanTillEnd, scanForward);
		}
		// Reached only if type matches neither case, which the constructors never allow.
		return new ArrayList<XTCnode>();
	}

	public void saxParse(XTCtransaction ta, Locator loc,
			InternalContentHandler handler) throws XTCexception {
		try {
			/**
			 * A stack to store the element names. This is needed to issue a
			 * endElement call.
			 */
			Stack stack = new Stack();

			/**
			 * An attribute list of the current node.
			 */
			AttributesImpl attrs = new AttributesImpl();

			/**
			 * An attribute list ot the current node including the deweyIDs
			 */
			InternalAttributesImpl iattrs = new InternalAttributesImpl();

			/**
			 * The current level of the current element. It is needed to
			 * distinguish if previously opened elements needed to be closed.
			 * This happens after a sublevel element has been closed.
			 */
			int currentLevel = -1;

			/**
			 * A buffer to be transmitted via a characters call to the
			 * handler.
			 */
			char[] characters = null;

			/**
			 * the root id of the document or subtree
			 */
			XTCdeweyID docRootID;

			/**
			 * the current node
			 */
			XTCnode currentNode = null;

			/**
			 * the next node, used for a look ahead
			 */
			XTCnode nextNode = null;

			/**
			 * a partition of nodes, out of which single nodes can be gotten and
			 * returned
			 */
			ArrayList<XTCnode> partition;

			/**
			 * a partition which is needed if we have to scan for valid nodes
			 * behind the already scanned ones.
			 */
			ArrayList<XTCnode> largePartition = null;

			/**
			 * debug: max partition size
			 */
			int partitionSize = 25000;

			/**
			 * refers a node which is traveled through a partition of nodes
			 */
			XTCdeweyID nodeID = null;

			/**
			 * indicates if we are in the traverse of nodes from an existing
			 * partition or already scanning for a new one.
			 */
			boolean inScan = false;

			if (this.rootID == null) {
				/**
				 * if we parse a document, we have to create the rootID of it
				 * via the newRootID method and scan all nodes beginning from
				 * this point on
				 */
				docRootID = XTCdeweyID.newRootID(loc);
				/**
				 * test if stored element is of type empty
				 */
				if (loc.hasPathSynopsis())
					docRootID.setStoredElementless(true);
			} else {
				/**
				 * if we parse a subtree, the given id has to be the root id for
				 * this tree and we scan from this point on
				 */
				docRootID = this.rootID;
				// Levels at or below the subtree root's parent close elements, so starting one
				// below the root level lets the root open without popping anything.
				currentLevel = docRootID.getLevel() - 1;
			}

			// The first scan has no next-node bound and scans to the end; later scans continue
			// forward from the last node of this document.
			partition = getScanPartition(ta, loc, docRootID, null, null, null,
					partitionSize, true, false);

			/**
			 * specifies if a start- followed by an end element is scanned. If
			 * the next node is no descendant of the current element, an
			 * additional end element is triggered.
			 */
			boolean emptyTag = false;
			String elementName = null;
			XTCdeweyID elementID = null;

			/**
			 * position of the next node within the current partition
			 */
			int position = 1;

			/*
			 * For all nodes: walk through the partition; when its end is
			 * reached, scan for a new partition behind the last node and
			 * continue there.
			 */
			if (partition != null && partition.size() > 0) {
				currentNode = partition.get(0);

				try {
					nextNode = partition.get(position);
				} catch (IndexOutOfBoundsException iobe) {
				}

				handler.startDocument();
				while (currentNode != null) {

					/**
					 * Only nodes of the document currently processed are
					 * remembered as the last traveled node.
					 */
					if (currentNode.getDeweyID().getDocID() == loc.getID())
						nodeID = currentNode.getDeweyID();

					/**
					 * if we are at the end of the scan partition, we have to
					 * initiate a new scan beginning from the current node.
					 */
					if ((nextNode == null) && (nodeID != null)
							&& (nodeID.compareTo(docRootID) != 0)) {
						largePartition = getScanPartition(ta, loc, docRootID,
								nodeID, null, null, partitionSize, false, true);
						if (largePartition != null && largePartition.size() > 0
								&& largePartition.size() > 0) {
							nextNode = largePartition.get(0);
							inScan = true;
						}
					}

					// node types: 0 = element, 1 = attribute, 2 = text
					if (currentNode.getType() == XTCnode.NODETYPE_ELEMENT
							|| currentNode.getType() == XTCnode.NODETYPE_TEXT) {

						int currentCounter = 0;
						// get the level of the current node
						int nodeLevel = currentNode.getDeweyID().getLevel();
						// Each step closes one open element; the loop runs until the new node's
						// level exceeds the top of the stack, e.g. level 3 after an element at
						// level 5 pops levels 5, 4 and 3.
						while (nodeLevel <= currentLevel) {
							String closeElement = (String) stack.pop();
							try {
								handler.endElement("", "", closeElement);
								currentCounter++;
							} catch (SAXException e) {
								throw new XTCexception(getClass(), "saxParse",
										e.getMessage());
							}
							nodeLevel++;
						}
						currentLevel = currentLevel - currentCounter;
					}

					if (currentNode.getType() == XTCnode.NODETYPE_ELEMENT) {

						String name = currentNode.getName();
						// Attributes follow their element, so the start event is delayed until the
						// last attribute is read and the whole list is known.
						if ((nextNode != null) && nextNode.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
							elementName = name;
							elementID = currentNode.getDeweyID();
						} else {
							// An element whose next node is not inside it is opened and closed at
							// once and never pushed, so its end event is not sent twice.
							if ((nextNode != null)
									&& (!nextNode.getDeweyID()
											.isDescendantOf(
													currentNode.getDeweyID()))) {
								try {
									// open and close an empty element
									handler.startElement("", "", name, new AttributesImpl());
									handler.startElement("", "", name, new InternalAttributesImpl(),
											currentNode.getDeweyID());
									handler.endElement("", "", name);
									emptyTag = true;
								} catch (SAXException e) {
									throw new XTCexception(getClass(),
											"saxParse", e.getMessage());
								}
							} else {
								try {
									handler.startElement("", "", name, new AttributesImpl());
									handler.startElement("", "", name, new InternalAttributesImpl(),
											currentNode.getDeweyID());
								} catch (SAXException e) {
									throw new XTCexception(getClass(),
											"saxParse", e.getMessage());
								}
							}
						}
						// only if the current node is no empty element push it
						// on
						// the stack
						if (!emptyTag) {
							// then push the current node on the stack
							stack.push(name);
							currentLevel = currentNode.getDeweyID().getLevel();

						} else
							emptyTag = false;
					} else if (currentNode.getType() == XTCnode.NODETYPE_ATTRIBUTE) {

						attrs.addAttribute("", "", currentNode.getName(), "",
								currentNode.getValue());
						iattrs.addAttribute("", "", currentNode.getName(), "",
								currentNode.getValue(), currentNode.getDeweyID());
						
						// The last attribute of a run releases the delayed element start; fresh
						// lists are created afterwards because the handler may keep the old ones.
						if ((nextNode != null && nextNode.getType() != XTCnode.NODETYPE_ATTRIBUTE) || nextNode == null) {
							// An attribute with no pending element, for example at the start of a
							// subtree scan, cannot be emitted.
							if (elementName == null)
								throw new XTCexception(getClass(), "saxParse",
										"could not find parent element for attribute "
												+ currentNode);
							try {

								handler.startElement("", "", elementName, attrs);	
								handler.startElement("", "", elementName, iattrs,elementID);
								
								attrs = new AttributesImpl();
								iattrs = new InternalAttributesImpl();
								elementName = null;
							} catch (SAXException e) {
								throw new XTCexception(getClass(), "saxParse",
										e.getMessage());
							}
						}
						
					} else if (currentNode.getType() == XTCnode.NODETYPE_TEXT) {
						try {
							characters = currentNode.getValue().toCharArray();
							// Empty text nodes produce no characters events.
							if (characters.length > 0) {
								handler.characters(characters, 0,
										characters.length);
								handler.characters(characters, 0,
										characters.length,
										currentNode.getDeweyID());
							}
						} catch (SAXException e) {
							throw new XTCexception(getClass(), "saxParse",
									e.getMessage());
						}
					}

					currentNode = nextNode;

					// The next node was taken from a new partition at index 0, so the position
					// restarts there before being advanced to 1.
					if (inScan) {
						// continue in the newly scanned partition, whose
						// first node is the current node now
						position = 0;
						partition = largePartition;
						inScan = false;
					}

					position++;
					try {
						nextNode = partition.get(position);
					} catch (IndexOutOfBoundsException iobe) {
						nextNode = null;
					}
					
				}
			}
			// close all elements that have not been closed yet (depends on the
			// user given subtree)

			while (!stack.empty()) {
				String closeElement = (String) stack.pop();
				try {
					handler.endElement("", "", closeElement);
				} catch (SAXException e) {
					throw new XTCexception(getClass(), "saxParse",
							e.getMessage());
				}
			}

			handler.endDocument();

		} catch (Exception e) {
			e.printStackTrace();
			throw (new XTCexception(getClass(), "saxParse", e.getMessage()));
		}
	}
}
