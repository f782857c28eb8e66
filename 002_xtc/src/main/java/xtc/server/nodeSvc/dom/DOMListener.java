/*
 * Builds an in-memory DOM tree from a stream of subtree events. begin creates an empty document
 * and clears the stack of open elements; each processElement appends a new element under the
 * innermost open element and pushes it. Attributes and text attach to the element on top of the
 * stack, and endElement pops it. Events must be properly nested and must follow begin: an
 * attribute or text needs an open element, and each endElement must match an earlier
 * processElement.
 */
package xtc.server.nodeSvc.dom;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xtc.server.XTCexception;
import xtc.server.accessSvc.listener.SubtreeListenerExtended;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds a DOM document from the nodes a {@link xtc.server.accessSvc.listener.SubtreeHandler}
 * reports.
 */
public class DOMListener implements SubtreeListenerExtended {

	private Document document;

	/** the open elements, innermost first */
	private final Deque<Element> open = new ArrayDeque<Element>();

	public DOMListener() {
	}

	/**
	 * @return the document built, or null before {@link #begin(XTCtransaction)}
	 */
	public Document getDocument() {
		return document;
	}

	@Override
	public void begin(XTCtransaction ta) throws XTCexception {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XTCexception(e);
		}
		open.clear();
	}

	@Override
	public void processElement(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String name) throws XTCexception {
		Element element = document.createElement(name);
		// With no element open, the new element becomes the document element; every later element
		// nests below it.
		if (open.isEmpty()) {
			document.appendChild(element);
		} else {
			open.peek().appendChild(element);
		}
		open.push(element);
	}

	@Override
	public void processAttribute(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
			String attributeName, String attributeValue) throws XTCexception {
		open.peek().setAttribute(attributeName, attributeValue);
	}

	@Override
	public void processText(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, String text)
			throws XTCexception {
		open.peek().appendChild(document.createTextNode(text));
	}

	@Override
	public void endElement(XTCtransaction ta, Locator locator) throws XTCexception {
		// Popping makes the parent the target of the next attribute, text or child element.
		open.pop();
	}

	@Override
	public void end(XTCtransaction ta) throws XTCexception {
	}
}
