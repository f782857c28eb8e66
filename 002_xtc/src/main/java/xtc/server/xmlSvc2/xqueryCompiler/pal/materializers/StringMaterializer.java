/*
 * Turns a tuple sequence into indented XML-like text. materialize sends each tuple through
 * materializeTuple, which picks a path by the tuple's runtime kind. Atomic values and text are
 * printed on their own lines. Constructed elements are walked recursively with their attributes
 * and children. Stored elements and documents are streamed through the internal SAX parser into
 * NodeMaterializationContentHandler. Every path appends to one shared result buffer and adjusts
 * one shared indent buffer, growing it by two spaces on each open element and shrinking it on each
 * close. A dangling attribute raises an XTCexception.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import java.util.Iterator;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalContentHandler;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.accessSvc.internalSax.InternalSaxParser;
import xtc.server.accessSvc.internalSax.InternalSaxParserInterface;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedAttributeNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedElementNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;

/**
 * Materializes a query result to a String.
 * 
 * 
 */
public class StringMaterializer implements Materializer {

	/**
	 * Taken from the query context at construction; used to fetch document roots and to run the
	 * SAX parser over stored nodes within this transaction.
	 */
	private XTCnodeMgr nodeMgr;
	private XTCtransaction transaction;

	/**
	 * Collects output across every materializeTuple call; SubtreeMaterializer reads and replaces
	 * it between tuples because it is protected. materialize never clears it, so a second call on
	 * the same instance also returns the earlier text.
	 */
	protected StringBuilder result;

	/**
	 * Current indentation, two spaces per open element. The same builder is handed to
	 * NodeMaterializationContentHandler, so a stored subtree inside a constructed element
	 * continues at the surrounding depth.
	 */
	private StringBuilder indent;

	public StringMaterializer(XTCxqueryContext context) {
		nodeMgr = context.getNodeMgr();
		transaction = context.getTransaction();
		result = new StringBuilder("");
		indent = new StringBuilder("");
	}

	/**
	 * Materializes a tuple sequence.
	 * 
	 * @param PalTupleSequence
	 * sequence
	 * @return XQueryResult result
	 */
	public XQueryResult materialize(PalTupleSequence sequence) throws XTCexception {
		Iterator<PalTuple> iterator = sequence.iterator();
		PalTuple tuple = null;

		while (iterator.hasNext()) {
			tuple = iterator.next();
			materializeTuple(tuple);
		}
		return new XQueryResult(result.toString());
	}

	/**
	 * Materializes a tuple to a String represenation
	 * 
	 * @param tuple
	 * @throws xtc.server.XTCexception
	 */
	protected void materializeTuple(PalTuple tuple) throws XTCexception {

		// node types: 0 = element, 1 = attribute, 2 = text
		if ((tuple instanceof PalAtomic) || (tuple instanceof PalConstructedTextNode))
			result.append(this.indent + tuple.toString() + "\n");
		else if ((tuple instanceof PalConstructedAttributeNode) || ((tuple instanceof XTCnode) && (((XTCnode) tuple).getType() == XTCnode.NODETYPE_ATTRIBUTE)))
			throw new XTCexception("StringMaterializer [materialize] cannot materialize dangling attribute node");
		else if (tuple instanceof PalConstructedElementNode)
			materializeConstructedElementNode((PalConstructedElementNode) tuple);
		else if (((tuple instanceof XTCnode) && (((XTCnode) tuple).getType() == XTCnode.NODETYPE_TEXT)))
			this.result.append(this.indent + ((XTCnode) tuple).getValue() + "\n");
		else if (((tuple instanceof XTCnode)) && (((XTCnode) tuple).getType() == XTCnode.NODETYPE_ELEMENT)) {
			XTCnode cnode = (XTCnode) tuple;
			materializeDbElementNode(cnode);
		} else if (tuple instanceof XTCnode && ((XTCnode) tuple).getType() == XTCnode.NODETYPE_ATTRIBUTE) {
			System.out.println("_deb_: " + this.getClass().getName() + " StringMaterializer" + tuple);
			throw new XTCexception(this.getClass(), "", "TODO - attribute nodes within materializer??");
		} else if (tuple instanceof PalDbDocumentNode) {
			// A document node gets an XML declaration first; then the root node found through the
			// document's locator is written like any stored element.
			result.append("<?xml version=\"1.0\"?>\n");
			XTCnode cnode = this.nodeMgr.getRootNode(transaction, ((PalDbDocumentNode) tuple).getLocator());
			materializeDbElementNode(cnode);
		} else if (tuple instanceof PalTupleImpl && tuple.isSingletonTuple()) {
			// A tuple holding exactly one item is unwrapped and dispatched again on that item, so
			// wrapped and bare values print the same way.
			materializeTuple(tuple.getSingletonItemFromTuple());
		} else {
			// Any other tuple is not rejected; its own indented string form is written between
			// dashed rules into the output.
			result.append("could not " + "materialize:\n--------------\n" + tuple.toString(indent.toString()) + "\n--------------\n");
		}
	}

	/**
	 * @param cnode
	 * @throws xtc.server.XTCexception
	 */
	private void materializeDbElementNode(XTCnode cnode) throws XTCexception {
		// The parser is created for this node's DeweyID and run in the materializer's transaction
		// on the node's locator. The handler's text is appended only after parsing returns.
		InternalSaxParserInterface ispi = new InternalSaxParser(this.nodeMgr, cnode.getDeweyID());
		NodeMaterializationContentHandler handler = new NodeMaterializationContentHandler(this.indent);

		ispi.saxParse(this.transaction, cnode.getLocator(), handler);
		this.result.append(handler.getResult());
	}

	/**
	 * Rebuilds SAX events as indented lines, one per start tag, end tag and text chunk. Example:
	 * <a><b>x</b></a> at empty indent yields "<a>", "  <b>", "    x", "  </b>", "</a>".
	 */
	private class NodeMaterializationContentHandler extends InternalDefaultHandler implements InternalContentHandler {

		private StringBuilder indent;
		private StringBuilder saxResult;

		public NodeMaterializationContentHandler(StringBuilder indent) {
			this.indent = indent;
			this.saxResult = new StringBuilder();
		}

		public StringBuilder getResult() {
			return this.saxResult;
		}

		public void startElement(String uri, String localPart, String qName, InternalAttributes attr, XTCdeweyID nodeID) throws SAXException {
			this.saxResult.append(this.indent + "<" + qName);

			// Attributes go inline on the start tag as name="value" pairs, in the order the
			// attribute list gives them.
			if ((attr != null) && (attr.getLength() > 0))
				for (int i = 0; i < attr.getLength(); i++)
					this.saxResult.append(" " + attr.getQName(i) + "=\"" + attr.getValue(i) + "\"");

			this.saxResult.append(">\n");
			indent.append("  ");
		}

		public void endElement(String uri, String localPart, String qName) throws SAXException {
			// The guard keeps the delete from reaching below zero if an end tag arrives while the
			// indent is already empty.
			if (indent.length() >= 2)
				indent.delete(indent.length() - 2, indent.length());
			this.saxResult.append(this.indent + "</" + qName + ">\n");
		}

		public void characters(char[] ch, int start, int length, XTCdeweyID textNodeID) throws SAXException {
			this.saxResult.append(this.indent + new String(ch, start, length) + "\n");
		}

	}
	
	private void materializeConstructedElementNode(PalConstructedElementNode node) throws XTCexception{
	  // A childless element becomes a self-closing tag. An element with children gets an open tag,
	  // its children indented two more spaces, and a closing tag at the original depth.
	  if(!node.hasChildren()){
	    if(!node.hasAttributes()){
	      result.append(indent + "<" + node.getName() + "/>\n");
	    }
	    else{
	      result.append(indent + "<" + node.getName() + " ");
	      materializeAttributes(node.getAttributes());
	      // materializeAttributes leaves a space after every attribute, and this removes the last
	      // one. For example, "<a " plus "x=\"1\" " becomes "<a x=\"1\"" before "/>" is added.
	      result.deleteCharAt(result.length()-1);
	      result.append("/>\n");
	    }
	  }
	  else{
	    if(!node.hasAttributes()){
	      result.append(indent + "<" + node.getName() + ">\n");
	    }
	    else{
	      result.append(indent + "<" + node.getName() + " ");
	      materializeAttributes(node.getAttributes());
	      result.deleteCharAt(result.length()-1);
	      result.append(">\n");
	    }
	    // Children go back through materializeTuple, so nested constructed, stored or atomic
	    // children follow the same rules. The two spaces added here are removed once all children
	    // are written.
	    indent.append("  ");
	    for(PalTuple tuple : node.getChildren()){
	      materializeTuple(tuple);
	    }
	    indent.delete(indent.length()-2, indent.length());
	    result.append(indent + "</" + node.getName() + ">\n");
	  }
	}
	
	/**
	 * Constructed attributes are written with their toString and stored attribute nodes as
	 * name="value". Any other item type is rejected with an exception that names its class. Each
	 * attribute is followed by one space, which the caller trims.
	 */
	private void materializeAttributes(PalTupleSequence sequence) throws XTCexception{
	  for(PalTuple tuple : sequence){
      if(tuple instanceof PalConstructedAttributeNode){
        result.append(((PalConstructedAttributeNode)tuple).toString()+" ");
      }
      else if(tuple instanceof XTCnode && ((XTCnode)tuple).getType() == XTCnode.NODETYPE_ATTRIBUTE){
          XTCnode cnode = (XTCnode)tuple;
          materializeDbAttributeNode(cnode);
      }
      else{
        throw new XTCexception("StringMaterializer [materializeAttributes] item of type " + tuple.getClass().getSimpleName() + " not allowed as attribute");
      }
    }
	}
	
	private void materializeDbAttributeNode(XTCnode cnode) throws XTCexception{
    result.append(cnode.getName()+"=\""+cnode.getValue()+"\" ");
  }

	

}
