/*
 * Walks a SAX event stream and turns each element, attribute and non-blank text run into a call on
 * every registered RecordGenerator. Each node gets a DeweyID and, in elementless mode, a PCR from
 * an in-memory path synopsis. Nesting is tracked with a level counter and a stack that holds the
 * last node seen at each depth. A new node whose depth equals the stack size follows the top as a
 * sibling; otherwise it becomes a child of the top. Text is buffered and flushed on the next start
 * or end tag, so it gets its ID in document order.
 */
package xtc.server.util;

import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.XTCexception;
import xtc.server.accessSvc.XTCSAXException;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.vocabulary.ConcurrentIntHashMapMapping;
import xtc.server.nodeSvc.XTCdeweyID;

public class DocumentProcessor extends DefaultHandler {

	/**
	 * Vocabulary for element and attribute names; add gives the int ID that generators and the
	 * path synopsis both key on, and resolve maps it back to the name.
	 */
	private final ConcurrentIntHashMapMapping dictionaryMgr;
	/**
	 * Created only when elementless is true; every PCR lookup below is guarded by that flag.
	 */
	private final PathSynopsis psMgr;
	private final int parentPCR;
	private final XTCdeweyID subtreeRootDeweyID;
	private final int docID;
	private final boolean elementless;
	private StringBuilder currentText;
	/**
	 * Last node ID at each depth from the subtree root down; after an element closes, the stack
	 * keeps that element so the next start at the same depth becomes its sibling.
	 */
	private Deque<XTCdeweyID> stack;
	/**
	 * Depth of the node being handled; a pending text run counts as one level deeper than its
	 * enclosing element.
	 */
	private int level;
	private RecordGenerator[] generators;
	
	{
		dictionaryMgr = new ConcurrentIntHashMapMapping(400);
	}
	
	public DocumentProcessor(int parentPCR, XTCdeweyID subtreeRootDeweyID, boolean elementless, List<RecordGenerator> recordGenerators) {
		this.parentPCR = parentPCR;
		this.subtreeRootDeweyID = subtreeRootDeweyID;
		this.docID = subtreeRootDeweyID.getDocID();
		this.elementless = elementless;
		this.psMgr = elementless?new PathSynopsis():null;
		this.generators = new RecordGenerator[recordGenerators.size()];
		recordGenerators.toArray(generators);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		// All walk state is reset here, so startDocument must run before any other callback.
		this.stack = new ArrayDeque<>(20);
		this.currentText = new StringBuilder();
		level = 0;
		for (RecordGenerator rg:generators) {
			rg.begin();
		}
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// Only the first chunk of a text run raises the level, because SAX may split one run into
		// several calls.
		if (currentText.length() == 0) {
			level++;
		}
		currentText.append(ch, start, length);
	}

	private void handleText() throws XTCSAXException {
		try {
			// Whitespace-only text creates no node, but level is still lowered below so the
			// increment made in characters is undone.
			String text = currentText.toString().trim();
			if(text.length()>0) {
				// -1 marks a text node: it gets a DeweyID but, in elementless mode, reuses its
				// parent's PCR.
				XTCdeweyID nextDeweyID = calcNextDeweyID(-1);
				for (RecordGenerator rg:generators) {
					rg.proccessText(nextDeweyID, text);
				}
				// Keeps the stack at most level+1 deep so the sibling test in calcNextDeweyID
				// stays correct.
				if(level < stack.size()-1) stack.pop();
			}
			level--;
			currentText.setLength(0);
		} catch (XTCexception e) {
			e.printStackTrace();
			throw new XTCSAXException(getClass(), "handleText", "An error occured while handling text: %s", e.getMessage());
		}
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if(currentText.length()>0) {
			handleText();
		}
		try {
			level++;
			// Falls back to the qualified name when the parser does no namespace processing and
			// leaves localName empty.
			String nameToAdd = localName;
			if (nameToAdd.length() == 0) {
				nameToAdd = qName;
			}
			int vocId = dictionaryMgr.add(nameToAdd);
			XTCdeweyID nextDeweyID = calcNextDeweyID(vocId);
			for (RecordGenerator rg:generators) {
				rg.processElement(nextDeweyID, vocId);
			}
			// Attributes are numbered after the element's ID is pushed and never touch the stack
			// or the level.
			handleAttributes(attributes, nextDeweyID);
		} catch (XTCexception e) {
			throw new XTCSAXException(getClass(), "startElement", "An error occured while handling element: %s", e.getMessage());
		}
	}
	
	private void handleAttributes(Attributes attributes, XTCdeweyID nextDeweyID) throws XTCexception {
		XTCdeweyID newAttrID=null;
		for (int i = 0; i < attributes.getLength(); i++) {
			String nameToAdd = attributes.getLocalName(i);
			if (nameToAdd.length() == 0) {
				nameToAdd = attributes.getQName(i);
			}
			int vocId = dictionaryMgr.add(nameToAdd);
			String value = attributes.getValue(i);
			newAttrID = calcNextAttributeDeweyID(nextDeweyID, newAttrID, vocId);
			for (RecordGenerator rg:generators) {
				rg.processAttribute(newAttrID, vocId, value);
			}
		}
	}
	
	/**
	 * The first attribute becomes the first child of the element's attribute root, and each later
	 * one is placed right after the previous one, so IDs follow attribute order. In elementless
	 * mode the PCR is the node-type-0 child of the element's PCR.
	 */
	private XTCdeweyID calcNextAttributeDeweyID(XTCdeweyID parentDeweyID, XTCdeweyID previousAttributeDeweyID, int vocID) throws XTCexception {
		XTCdeweyID newAttrID;
		if(previousAttributeDeweyID == null) {
			newAttrID = parentDeweyID.getAttributeRootID().getNewChildID();
		} else {
			newAttrID = XTCdeweyID.newBetween(previousAttributeDeweyID, null);
		}
		if(elementless) newAttrID.setPCR(psMgr.getChild(parentDeweyID.getPCR(), vocID, (byte)0));
		return newAttrID;
	}
	
	private XTCdeweyID calcNextDeweyID(int vocId) throws XTCexception {
		XTCdeweyID newNode = null;
		int pcr = -1;
		// The first node of the walk takes the given subtree root ID; an element's PCR hangs under
		// parentPCR, while a leading text node takes parentPCR itself.
		if(stack.isEmpty()){
			newNode = subtreeRootDeweyID;
			if(elementless) {
				if(vocId!=-1) pcr = psMgr.getChild(parentPCR, vocId, (byte)1);
				else pcr = parentPCR;
			}
		} else {
			// Example: after <a><b/> the stack is [a, b] and level is 1; starting <c> raises level
			// to 2, which equals the size, so b is popped and c gets the next ID after it.
			if(stack.size()==level) { // sibling
				newNode = XTCdeweyID.newBetween(stack.pop(), null);
			} else { // child
				newNode = stack.peek().getNewChildID();
			}
			if(elementless) {
				// Because the sibling branch popped first, peek yields the parent in both
				// branches, so the PCR is always looked up under the parent.
				if(vocId!=-1) pcr = psMgr.getChild(stack.peek().getPCR(), vocId, (byte)1);
				else pcr = stack.peek().getPCR();
			}
		}
		if(elementless) newNode.setPCR(pcr);
		
		stack.push(newNode);
		return newNode;
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(currentText.length()>0) {
			handleText();
		}
		level--;
		// When the stack is deeper than level+1, its top belongs to a closed subtree. Example: in
		// <a><b><x/></b>, ending b leaves level 1 with stack [a, b, x], so x is popped and b stays
		// on top.
		if(level < stack.size()-1) stack.pop();
	}
	
	@Override
	public void endDocument() throws SAXException{
		// Lets each generator flush anything it still holds.
		for (RecordGenerator rg:generators) {
			rg.end();
		}
	}
	
	/**
	 * Parses the given file and passes all its nodes to the record generator.
	 */
	public static void processDocument(int docID, String docPath, RecordGenerator rg) throws Exception {
		
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		// Validation is off and external general and parameter entities are not loaded.
		parser.getXMLReader().setFeature("http://xml.org/sax/features/validation", false);
		parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		List<RecordGenerator> list = new ArrayList<>(1);
		list.add(rg);
		// Whole-document run: root ID for docID, no parent PCR (-1), elementless mode on.
		DefaultHandler di = new DocumentProcessor(-1, XTCdeweyID.newRootID(docID), true, list);
		parser.parse(new InputSource(new FileReader(docPath)), di);

	}
	
	
	/**
	 * Runs the printing generator over a sample file to show the records produced.
	 */
	public static void main(String[] args) throws Exception {
		processDocument(4711, "/home/demo/projects/xtc/docs/xmarkTiny.xml", new ElementlessRecordGeneratorPrinter());
	}
	
	/**
	 * One node per distinct path of names and node types; each gets a PCR from a counter, and
	 * pcr_hash maps each PCR back to its node.
	 */
	private class PathSynopsis {
	
		private PathSynopsisNode root; 
		private ConcurrentIntKeyHashMap<PathSynopsisNode> pcr_hash;
		private int pcr;
		
		public PathSynopsis() {
			this.pcr_hash = new ConcurrentIntKeyHashMap<>();
			// The counter starts at 0 and is pre-incremented, so the first PCR issued is 1.
			this.pcr = 0;
			pcr_hash.clear();
		}
		
	
		public PathSynopsisNode getNewNode(int pcr, String name, int vocId, byte nodeType, PathSynopsisNode parent) {
			PathSynopsisNode newNode = new PathSynopsisNode(vocId, pcr, name, nodeType, parent, this);
			pcr_hash.put(pcr, newNode);
			if(parent == null) root = newNode;
	
			return newNode;
		}
	
		public PathSynopsisNode getNewNode(String name, int vocId, byte nodeType, PathSynopsisNode parent) {
			return getNewNode(++pcr, name, vocId, nodeType, parent);
		}
		
	
		public PathSynopsisNode getNodeByPcr(int PCR) {
			return pcr_hash.get(PCR);
		}
		
		public String toString() { 
			// Prints one line per tree level, each entry as [PCR:VocID], followed by the highest
			// PCR issued.
			StringBuffer result = new StringBuffer("path synopsis (Format [PCR:VocID:Count] ):");
			ArrayList<StringBuffer> levelbuffer = new ArrayList<>();
			printNode(root, levelbuffer);
			
			for (StringBuffer string : levelbuffer) {
				result.append("\n"+string);
			}
			result.append("\n Max PCR="+pcr);
			return result.toString();		
		}
		
		private void printNode(PathSynopsisNode t, ArrayList<StringBuffer> levelbuffer) {
			// Recursion goes down one level per call, so adding at most one buffer keeps each
			// buffer's index equal to its level.
			if(levelbuffer.size()-1 < t.getLevel()) levelbuffer.add(new StringBuffer());
			PathSynopsisNode[] a = t.getChildren();
			
			// Children are written before their parent so the parent can be padded to line up
			// after them.
			for (PathSynopsisNode node : a) {		
				printNode(node, levelbuffer);
			}		
			
			StringBuffer sb = levelbuffer.get(t.getLevel());
			// attribute nodes (type 0) are prefixed with "@"
			sb.append(String.format("[%s:%s]  ", t.getPCR(), (t.getNodeType()==0)?"@"+t.getVocID():t.getVocID()));
			
			// Pads this level's line to two columns past the next level's line, so the next entry
			// at this level starts after this node's children.
			if(levelbuffer.size()-1 > t.getLevel()) {
				int offset = levelbuffer.get(t.getLevel()+1).length() - sb.length() +2;
				while(offset > 0) {
					sb.append(" ");
					offset--;
				}
			}
			
		}
	
		/**
		 * Returns the PCR of the child of parentPCR with this name and node type, creating it on
		 * first sight; -1 asks for the root, and any other parentPCR must already be in pcr_hash.
		 */
		public int getChild(int parentPCR, int vocId, byte nodeType) {
			PathSynopsisNode[] childArray;
			if(parentPCR == -1) {
				return appendNode(parentPCR, vocId, nodeType);//root
			} else {
				childArray = pcr_hash.get(parentPCR).getChildren();
			}
			for (PathSynopsisNode c : childArray) {
				if(c.getVocID() == vocId && c.getNodeType() == nodeType) return c.getPCR();
			}
			
			return appendNode(parentPCR, vocId, nodeType);
		}
		
		/**
		 * With no registered parent, an existing root that matches is reused; otherwise a new node
		 * is made, named through the vocabulary, and attached to the parent.
		 */
		private int appendNode(int parentPCR, int vocId, byte nodeType) {
			PathSynopsisNode child = null, parent;
			PathSynopsisNode node = null;
			
			if((parent=pcr_hash.get(parentPCR)) != null) child = parent.hasChild(vocId, nodeType);
			else if(root != null && root.getVocID() == vocId && root.getNodeType() == nodeType) child = root;
			
			if (child == null) {	
				String name = dictionaryMgr.resolve(vocId);
				node = getNewNode(name, vocId, nodeType, parent);				
				if(parent == null && root == null) root = node;
			} else {
				node = child;
			}
			
			return node.getPCR();
		} 
	}
	
	
	
	/**
	 * Every field except children is fixed at construction; the constructor links the node into
	 * its parent and sets level to the parent's level plus one, or 0 for a root.
	 */
	private class PathSynopsisNode implements PsNode {
		
		protected final byte nodeType;
		protected final int pcr;
		protected final int vocId;
		protected final int level;
		protected final String name;
		protected final PathSynopsisNode parent;
		protected final PathSynopsis ps;
		protected PathSynopsisNode[] children;
		
		public PathSynopsisNode(int vocId, int pcr, String name, byte nodeType, PathSynopsisNode parent, PathSynopsis ps) {
			this.vocId = vocId;
			this.pcr = pcr;
			this.name = name;
			this.nodeType = nodeType;
			this.parent = parent;
			this.ps = ps;
			
			children = new PathSynopsisNode[0];
			
			if(parent != null) {
				parent.addChild(this);
				level = parent.getLevel()+1;
			} else {
				level = 0;
			}
		}
		
		private void addChild(PathSynopsisNode child) {
			// Each add copies into an array one longer, so n children cost O(n²) copying in total.
			if(children.length == 0) {
				children = new PathSynopsisNode[]{child};
			} else {
				PathSynopsisNode[] tempChildArr = new PathSynopsisNode[children.length+1];
				System.arraycopy(children, 0, tempChildArr, 0, children.length);
				tempChildArr[children.length] = child;
				children = tempChildArr;
			}
		}
		
		public PathSynopsisNode hasChild(int vocId, byte nodeType) {
			for (PathSynopsisNode c : children) {
				if(c.getNodeType() == nodeType && c.getVocID() == vocId) return c;
			}
			return null;
		}
		
		public PathSynopsisNode[] getChildren() {
			return children;
		}
	
		@Override
		public int getLevel() {
			return level;
		}
		
		public byte getNodeType() {
			return nodeType;
		}
	
		public PathSynopsisNode getParent() {
			return parent;
		}
	
		@Override
		public int getPCR() {
			return pcr;
		}
		
	
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public int getVocID() {
			return vocId;
		}
		
		public PathSynopsis getPathSynopsis() {
			return ps;
		}
		
		@Override
		public String toString() {
			// Children are rendered through their own toString, so the text covers the whole
			// subtree; a parent PCR of 0 means no parent, since issued PCRs start at 1.
			int i = 0;
			StringBuffer info = new StringBuffer();
			int parentPCR = 0;
			if(getParent() != null) parentPCR = getParent().getPCR();
			
			info.append("PSNode "+pcr+
					"; VocID: " + vocId +
					"; NT: " + nodeType);
			
			
			if(parentPCR > 0) info.append("Parent: "+parentPCR+"; ");
			else info.append("Rootnode; ");
			
			info.append("Level: "+getLevel()+"; ");
			
			if(children.length>0) info.append( "Child(ren): ");
			
			for(i=0;i<children.length;i++) {
				info.append(children[i]);
				if(children.length>i+1) info.append(", ");
			}
			
			return info.toString();
		}
	}


}
