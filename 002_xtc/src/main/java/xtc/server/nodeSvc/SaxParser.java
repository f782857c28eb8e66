package xtc.server.nodeSvc;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.taSvc.XTCtransaction;

/**
 * Parser to represent {@link SubtreeScanner} objects as SAX Streams.
 */
public class SaxParser {

	/**
	 * Any failure is logged here before it is rethrown wrapped in XTCexception.
	 */
	private static final Logger log = Logger.getLogger(SaxParser.class);

	private final SubtreeScanner scanner;
	private boolean displayNodeIDs = false;
	
	public SaxParser(final SubtreeScanner scanner) {
		this.scanner = scanner;
	}

    /**
     * Parses the underlying {@link SubtreeScanner} and maps the contained XTCnode objects.
     * @param t XTCtransaction
     * @param handler of parsed SAX Stream
     * @throws XTCexception
     */
    public void parse(final XTCtransaction t, final ContentHandler handler) throws XTCexception {
    	try{
    		final Stack<String> stack = new Stack<String>();
    		AttributesImpl attributes = null;
    		XTCnode node;
    		String name;
    		// Holds the level of the innermost open element; -1 means none is open yet.
    		int currentLevel = -1;
    		String value;
    		byte type;
    		int level;
    		handler.startDocument();
    		while (scanner.hasNext()) {
    			node = scanner.next();
    			type = node.getType();
    			if (type == XTCnode.NODETYPE_ELEMENT
    					|| type == XTCnode.NODETYPE_TEXT) {
    				// close all elements that are not ancestors of the current node
    				int closedElements = 0;
    				level = node.getDeweyID().getLevel();
    				// Closes one open element for each level from the new node's level up to
    				// currentLevel. Example: currentLevel 4 and an element at level 3 close two
    				// elements, giving currentLevel 2.
    				while (level <= currentLevel) {
    					name = stack.pop();
    					// Start tags wait until the element's attributes have been collected, so
    					// an element whose tag is still pending is started right before it is
    					// closed.
    					if (attributes != null) {
    						try {
    							handler.startElement("", "", name, attributes);
    							attributes = null;
    						} catch (SAXException e) {
    							this.scanner.close();
    							throw new XTCexception(e);
    						}
    					}
    					try {
    						handler.endElement("", "", name);
    						closedElements += 1;
    					} catch (SAXException e) {
    						this.scanner.close();
    						throw new XTCexception(e);
    					}
    					level++;
    				}
    				currentLevel -= closedElements;
    				if (attributes != null) {
    					try {
    						// The new node goes inside the element still on top of the stack, so
    						// that element's pending start tag must be sent first.
    						handler.startElement("", "", stack.peek(), attributes);
    						attributes = null;
    					} catch (SAXException e) {
    						this.scanner.close();
    						throw new XTCexception(e);
    					}
    				}
    			}

    			if (type == XTCnode.NODETYPE_ELEMENT) {
    				stack.push(decorate(node, node.getName()));
    				attributes = new AttributesImpl();
    				// Attributes that follow belong to this element until the next element or text
    				// node sends its start tag.
    				currentLevel = node.getDeweyID().getLevel();
    			} else if (type == XTCnode.NODETYPE_ATTRIBUTE) {
    				// Guards against an attribute appearing before any element has opened an
    				// AttributesImpl.
    				if (attributes == null)
    					attributes = new AttributesImpl();
    				// Attribute types and namespaces are passed empty; only the qualified name and
    				// the value are given.
    				attributes.addAttribute("", "", decorate(node, node.getName()), "", node.getValue());
    			} else if (type == XTCnode.NODETYPE_TEXT) {
    				try {
    					value = decorate(node, node.getValue());
    					char[] buffer = value.toCharArray();
    					handler.characters(buffer, 0, buffer.length);
    				} catch (SAXException e) {
        					this.scanner.close();
        					throw new XTCexception(e);
        			}
    			}
    		}
    		// close all pending tags
    		this.scanner.close();
    		// After the scan is used up, every element still open is closed from the innermost
    		// outward, and a pending start tag is sent first.
    		while (!stack.empty()) {
    			name = stack.pop();

    			if (attributes != null) {
    				try {
    					handler.startElement("", "", name, attributes);
    					attributes = null;
    				} catch (SAXException e) {
    					throw new XTCexception(e);
    				}
    			}

    			try {
    				handler.endElement("", "", name);
    			} catch (SAXException e) {
    				throw new XTCexception(e);
    			}
    		}
    		handler.endDocument();	
		}
		catch (Exception e) {
			// Wraps every failure, including the XTCexceptions thrown above, so callers always get
			// an XTCexception here.
			log.error(e);
			throw new XTCexception (e);
		}

	}

	/**
	 * Prefixes the DeweyID when displayNodeIDs is set, for example "1.3:title"; otherwise returns
	 * the value unchanged.
	 */
	private String decorate(XTCnode node, String value) {
		if (this.displayNodeIDs)
			value = node.getDeweyID().toString() + ":" + value;
		return value;
	}

	/**
	 * Returns true, if nodeIDs are displayed in the output queries.
	 * @return true iff nodeIDs are displayed in the answers of (semantic-less) queries, false otherwise.
	 */
	public boolean isDisplayNodeIDs() {
		return displayNodeIDs;
	}

	/**
	 * Causes the display of the nodeIDs in the output queries (nice for testing).
	 * Generally prints out all nodeIDs (in string format) of the node in the output.
	 * @param displayNodeIDs boolean
	 */
	public void setDisplayNodeIDs(boolean displayNodeIDs) {
		this.displayNodeIDs = displayNodeIDs;
	}
}
