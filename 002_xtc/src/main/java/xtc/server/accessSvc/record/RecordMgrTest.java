/*
 * Abstract JUnit base class that checks an XTCrecordMgr implementation against a small XML sample;
 * each subclass supplies the manager through createRecordMgr. Before each test, setUp builds a
 * mock transaction manager, a buffer for one container, a B+ index and a mock meta data manager,
 * then opens transactions t1, t2 and t3. Most tests store DOCUMENT through storeDocument and read
 * the root record back by its root Dewey ID. The traversal tests then walk that record by sibling
 * navigation and compare it node by node with a DOM parse of the same text. Other tests insert
 * subtrees, records and attributes, or print text and index output.
 */
package xtc.server.accessSvc.record;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import xtc.driver.PutInfoObject;
import xtc.driver.sax.SaxPrinter;
import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.display.DisplayVisitor;
import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.accessSvc.util.RecordMgrTraverser;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgrMockup;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SaxParser;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.dom.DOMListener;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.thread.ThreadControlBlock;

public abstract class RecordMgrTest {

    protected static final org.apache.log4j.Logger log = Logger.getLogger(RecordMgrTest.class.getName());
	
	/**
	 * Sample with no whitespace between tags, so every DOM child is an element or a non-empty text
	 * node, and the trimmed text comparison sees no blank text nodes. It covers attributes, empty
	 * elements and the mixed content inside Abstract, where text, an element and text are
	 * siblings.
	 */
	protected final static String DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?>"
		+ "<Organization>"
		+ "<Department>"
		+ "<Member key=\"12\" employee=\"true\">"
		+ "<Firstname>Kurt</Firstname>"
		+ "<Lastname>Mayer</Lastname>"
		+ "<DateOfBirth>1.4.1963</DateOfBirth>"
		+ "<Title>Dr.-Ing.</Title>"
		+ "</Member>"
		+ "<Member key=\"40\"  employe=\"false\">"
		+ "<Firstname>Hans</Firstname>"
		+ "<Lastname>Mettmann</Lastname>"
		+ "<DateOfBirth>12.9.1974</DateOfBirth>"
		+ "<Title>Dipl.-Inf</Title>"
		+ "</Member>"
		+ "<Member></Member>"
		+ "<Member></Member>"
		+ "</Department>"
		+ "<Project id=\"4711\" priority=\"high\">"
		+ "<Title>XML-DB</Title>"
		+ "<Budget>10000</Budget>"
		+ "</Project>"
		+ "<Project id=\"666\" priority=\"evenhigher\">"
		+ "<Title>DISS</Title>"
		+ "<Budget>7000</Budget>"
		+ "<Abstract>Native<b>XML</b>-Databases</Abstract>"
		+ "</Project>"
		+ "</Organization>";	
	protected final static String ROOT_ONLY_DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?><root/>";
	
	/**
	 * getSimpleName runs on the RecordMgrTest class literal, not on getClass(), so every subclass
	 * gets the name "RecordMgrTest.cnt".
	 */
	protected final static String CONTAINER_NAME = RecordMgrTest.class.getSimpleName() + ".cnt";
	protected final static int CONTAINER_NO = 0;
	/**
	 * These four sizes and CONTAINER_NO/CONTAINER_NAME are passed to createBuffer in setUp in the
	 * order buffer size, block size, container number, name, initial size, extend size.
	 */
	protected final static int BUFFER_SIZE = 500; //->pages 
	protected final static int EXTEND_SIZE = 300;
	protected final static int BLOCK_SIZE = 8192;
	protected final static int INITIAL_SIZE = 20;
	
	/**
	 * Created in setUp through the subclass factory after the meta data manager has started; each
	 * test receives a fresh instance.
	 */
	protected XTCrecordMgr recordMgr;
	protected XTCtaMgr taMgr;
	
	
	/**
	 * Built over the same buffer manager as the record manager, so printIndex can traverse the
	 * pages that storeDocument wrote.
	 */
	protected BPlusIndex index;
	/**
	 * Reassigned in setUp: first used and committed to start the meta data manager, then replaced
	 * by a fresh open transaction that the tests and createDomTree use.
	 */
	protected XTCtransaction t1;
	protected XTCtransaction t2;
	protected XTCtransaction t3;
	
	/**
	 * Seeded with a fixed value in setUp, so any sequence drawn from it repeats from run to run.
	 */
	protected Random rand;
	
	protected Buffer buffer;
	
	protected XTCnodeMgr nodeMgr;
	protected MetaDataMgr metaDataMgr;
	
	@Test
	public void testStoreDocument() throws XTCexception, DocumentException, IndexAccessException {
		
		// Same setup in every storing test: a server-side PutInfoObject aimed at CONTAINER_NO,
		// plus a Locator with only the node manager set, which acts as the parent for the new
		// document.
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		// The returned Locator carries the new document's ID. Later calls need it, both for the
		// root Dewey ID and for the index page to print.
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);
		printIndex(t1, "/media/ramdisk/document.dot", documentLoc.getID(), true);
		
		
	}
	
	@Test
	public void traverseDocumentInPreorder() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		// XTCdeweyID.newRootID builds the root node's ID from the document ID, which gives the
		// entry point for all navigation calls that follow.
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		Document dom = null;
		
		// The expected tree is built by createDomTree through the project's own SubtreeHandler.
		// traverseDocumentInPostorder instead builds it with the standard DocumentBuilder.
		Node node = createDomTree(documentLoc, new InputSource(new StringReader(DOCUMENT)));
		checkSubtreePreOrder(t1, doc, node);	
	}
	
	/**
	 * Parses source with a JAXP SAX parser whose events go to a SubtreeHandler feeding a
	 * DOMListener, then returns the document element of the DOM it built. The handler always uses
	 * the t1 field, not a parameter, so setUp must have run first. The parent's ID is also used to
	 * build the root Dewey ID passed to the handler.
	 */
	protected Node createDomTree(Locator parent, InputSource source)
			throws XTCexception {
		try {
			SAXParser saxParser = SAXParserFactory.newInstance()
					.newSAXParser();
			// Turns off DTD validation so the plain sample parses without any schema.
			saxParser.getXMLReader().setFeature("http://xml.org/sax/features/validation", false);

			// run parser
			ArrayList listeners = new ArrayList(5);

			DOMListener domListener = new DOMListener();
			listeners.add(domListener);
			saxParser.parse(source, new SubtreeHandler(t1, parent, -1,
					XTCdeweyID.newRootID(parent.getID()), listeners));
			// get document
			return domListener.getDocument().getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			throw new XTCexception(getClass(), "loadTestDocument",
					"An error occured while creating DOM input source: %s", e.getMessage());
		}
	}
	
	/**
     * Compares the content of the passed {@link Node} with the content of the stored record,
     * walking the children from first to last.
     * 
     * @param t The transaction used to read the records.
     * @param node The stored record to compare with the contents of the passed DOM node.
     * @param compareTo Contextnode, must be an Element or Text node.
     * @throws XTCexception If the DOM node is neither an Element nor a Text node.
     */
    protected void checkSubtreePreOrder(XTCtransaction t, XTCnode node, Node compareTo) throws XTCexception, DocumentException {
     
        // Cursor over the stored children, advanced once for each DOM child. Stored child i is
        // therefore compared with DOM child i.
        XTCnode lastChild = null;
    	
        if (compareTo instanceof Element) {
        	
            Element element = (Element)compareTo;
            //check node type (0 = element)
            Assert.assertEquals(node + " is of type element", XTCnode.NODETYPE_ELEMENT, node.getType());
            //check node name
            XTCnode name = recordMgr.getValue(t, node);
            Assert.assertEquals(String.format("Name of node %s", node.getDeweyID()), element.getNodeName(), name.getName());
            
            //check attributes
            compareAttributes(t, node, element);

            //****** check children *******
            //get child nodes
            NodeList children = element.getChildNodes();
            
            //a list for the children iterated by siblingIterator
            //needed to compare count
            List<XTCnode> childList = new ArrayList<XTCnode>();
            
            // Collects every stored child by following first-child and next-sibling links, only so
            // the count can be compared later. The comparison loop below walks the same links
            // again.
            for (
				XTCnode child = recordMgr.getFirstChild(t, node);
				child != null; 
				child = recordMgr.getNextSibling(t, child)
            ) {
            	childList.add(child);
            }
            
            // check for each child
            for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
            	
                //get corresponding child node
                Node childElement = children.item(childIndex);
                
                // The first iteration starts from getFirstChild and each later one moves to the
                // next sibling. If the stored children run out early, the assertNotNull below
                // fails, naming the child index.
                if (lastChild == null) {
                	lastChild = recordMgr.getFirstChild(t, node);
                } else {
                	lastChild = lastChild;//DEBUG backup code
                	lastChild = recordMgr.getNextSibling(t, lastChild);
                }
                
                // A missing stored child is caught here, before recursion. Extra stored children
                // are caught only by the count check after the loop. Example: a DOM element with 3
                // children and 4 stored children passes all three recursive comparisons, then
                // fails on 3 against 4.
                Assert.assertNotNull(String.format("child node %s of node %s", childIndex, node.getDeweyID()), lastChild);

                //do compare
                checkSubtreePreOrder(t, lastChild, childElement);
                
            }

            //check child count of dataSubtree
            int xmlChildNodeCount = children.getLength();
            // The recursive comparisons have already run at this point, so a count mismatch is
            // reported only when every matched child agreed.
            int dataChildNodeCount = childList.size();
            Assert.assertEquals(String.format("child count of element %s", node.getDeweyID()), xmlChildNodeCount, dataChildNodeCount);
        } //text
        else if (compareTo instanceof Text) {
        	
            Text text = (Text)compareTo;
            
            //check type (2 = text)
            Assert.assertEquals(node + " is of type text : \"" + text.getNodeValue() 
            		+ "\"", XTCnode.NODETYPE_TEXT, node.getType());
            
            //check text
            Assert.assertEquals(String.format("Text of node %s", node.getDeweyID()), text.getNodeValue().trim(), node.getValue());
        }
        else
            throw new XTCexception(getClass(), "compareSubtree", "Unexpected dom node: %s", compareTo.getClass());
        
    }
    
    @Test
    public void traverseDocumentInPostorder() throws XTCexception, DocumentException, IndexAccessException {
    	//store
    	PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
				
		//scan record
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		Document dom = null;
		try {
			// A standard DOM parse of the same string serves as the expected tree here,
			// independent of the project's SAX handler.
			dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(DOCUMENT)));
		} catch (Exception e) {
			throw new XTCexception(getClass(), "loadTestDocument",
					"An error occured while creating DOM input source: %s", e.getMessage());
		}
		
		
		
		checkSubtreePostOrder(t1, doc, dom.getDocumentElement());
    	
    }
    
    /**
     * Mirror of checkSubtreePreOrder that visits children from last to first through getLastChild
     * and getPrevSibling, so the backward sibling links are verified. It checks type, name,
     * attributes, per-child content and child count in the same way, and trims text the same way.
     */
    protected void checkSubtreePostOrder(XTCtransaction t, XTCnode node, Node compareTo) throws XTCexception, DocumentException {
    	
    	XTCnode lastChild = null;
    	
        if (compareTo instanceof Element) {
        	
            Element element = (Element)compareTo;
            //check node type (0 = element)
            Assert.assertEquals(node + " is of type element", XTCnode.NODETYPE_ELEMENT, node.getType());
            //check node name
            XTCnode name = recordMgr.getValue(t, node);
            Assert.assertEquals(String.format("Name of node %s", node.getDeweyID()), element.getNodeName(), name.getName());
            
            //check attributes
            compareAttributes(t, node, element);

            //****** check children *******
            //get child nodes
            NodeList children = element.getChildNodes();
            
            //a list for the children iterated by siblingIterator
            //needed to compare count
            List<XTCnode> childList = new ArrayList<XTCnode>();
            
            // Collects the stored children backwards for the count check. A break in the
            // previous-sibling chain shows up as a count mismatch.
            for (
				XTCnode child = recordMgr.getLastChild(t, node);
				child != null; 
				child = recordMgr.getPrevSibling(t, child)
            ) {
            	childList.add(child);
            }
            
            // check for each child
            for (int childIndex = children.getLength() - 1; childIndex >= 0; childIndex--) {
            	
                //get corresponding child node
                Node childElement = children.item(childIndex);
                
                // Pairs DOM child index length-1 with the stored last child, then moves one
                // previous sibling per step. Example: with 4 children, DOM index 3 meets
                // getLastChild, and index 0 meets the node reached after three getPrevSibling
                // calls.
                if (lastChild == null) {
                	lastChild = recordMgr.getLastChild(t, node);
                } else {
                	lastChild = lastChild;//DEBUG code
                	lastChild = recordMgr.getPrevSibling(t, lastChild);
                }
                
                Assert.assertNotNull(String.format("child node %s of node %s", childIndex, node.getDeweyID()), lastChild);

                //do compare
                checkSubtreePostOrder(t, lastChild, childElement);
                
            }

            //check child count of dataSubtree
            int xmlChildNodeCount = children.getLength();
            int dataChildNodeCount = childList.size();
            Assert.assertEquals(String.format("child count of element %s", node.getDeweyID()), xmlChildNodeCount, dataChildNodeCount);
        }
        else if (compareTo instanceof Text) {
        	
            Text text = (Text)compareTo;
            
            //check type (2 = text)
            Assert.assertEquals(node + " is of type text", XTCnode.NODETYPE_TEXT, node.getType());
            
            //check text
            Assert.assertEquals(String.format("Text of node %s", node.getDeweyID()), text.getNodeValue().trim(), node.getValue());
        }
        else
            throw new XTCexception(getClass(), "compareSubtree", "Unexpected dom node: %s", compareTo.getClass());
    }
    
   
    /**
     * Compares the attributes of the passed node and the xmlElement.
     * 
     * @param t The transaction used to read the records.
     * @param node The datanode to compare with the current xml element.
     * @param xmlElement The current element to compare with the passed node.
     */
    protected void compareAttributes(XTCtransaction t, XTCnode node, Element xmlElement) throws XTCexception, DocumentException {
    	
		//****** check attributes *****
		//get xmlAttributes
		NamedNodeMap xmlAttributes = xmlElement.getAttributes();
		//get attribute nodes
		List<XTCnode> attributes = recordMgr.getAttributes(t, node);
		//check attribute count
		Assert.assertEquals(String.format("attribute count of element %s", node.getDeweyID()), xmlAttributes.getLength(), attributes.size());

		//check each attribute
		for (int attributeIndex = 0; attributeIndex < xmlAttributes.getLength(); attributeIndex++) {
		    //get attribute
		    Attr attribute = (Attr) xmlAttributes.item(attributeIndex);
		    // Attributes are looked up by name, not by position, because NamedNodeMap order is not
		    // tied to storage order. Together with the count check above, every DOM attribute must
		    // have a stored counterpart with the same type and value.
		    XTCnode attributeNode = recordMgr.getAttribute(t, node, attribute.getName());
	
		    Assert.assertNotNull(String.format("Attribute \"%s\" of node %s", attribute.getName(), node.getDeweyID()), attributeNode);
		    //check type (1 = attribute)
		    Assert.assertEquals(attributeNode + " is of type attribute", XTCnode.NODETYPE_ATTRIBUTE, attributeNode.getType());
		    Assert.assertEquals(String.format("Value of attribute \"%s\" (%s) of node %s", attribute.getName(), attributeNode.getDeweyID(), node.getDeweyID()), attribute.getValue(), attributeNode.getValue());
		}
    }

	@Test
	public void testScanDocument() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		// Requests a scan partition from the root ID with the optional arguments null and -1 and
		// both flags true. The test passes as long as storing and scanning raise no exception; the
		// result is not inspected.
		recordMgr.getScanPartition(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()), null, null, null, -1, true, true);
		
	}
	
	
	public void testScanDocument3() throws XTCexception, DocumentException, IndexAccessException {
		// Loads an external document from a file path instead of the in-memory sample, so the file
		// named in PutInfoObject must exist on the machine that runs it.
		PutInfoObject putInfo = new PutInfoObject("/home/testuser/projects/xtc/docs/xmark100.xml", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(putInfo.getSource());
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		RecordMgrTraverser traverser = new RecordMgrTraverser(recordMgr, -1, false);
		
		// Resets the page hint counter of the current thread's control block before a second
		// traverser is created.
		ThreadControlBlock.get().clearPageHintCounter();
		traverser = new RecordMgrTraverser(recordMgr, -1, false);
		
		
	}
	
	public void testScanDocument2() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("/home/testuser/projects/xtc/docs/xmark8.xml", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(putInfo.getSource());
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		RecordMgrTraverser traverser = new RecordMgrTraverser(recordMgr, -1, false);
		
		traverser = new RecordMgrTraverser(recordMgr, -1, false);
		
	}
	
	public void testTraverePostOrder() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("/home/testuser/projects/xtc/docs/xmark8.xml", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(putInfo.getSource());
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		RecordMgrTraverser traverser = new RecordMgrTraverser(recordMgr, -1, false);
		long start;
		// Runs the traverser over the stored document eight times in a row with the same
		// transaction and arguments.
		for (int i = 0; i < 8; i++) {
			start = System.nanoTime();
			traverser.run(t1, doc, 0, 1);
			start = System.nanoTime();
		}
		
		
		traverser = new RecordMgrTraverser(recordMgr, -1, false);
	}
	
	
	@Test
	public void testInsertSubtree() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
				
		//traverse dom to locate insert point
		XTCnode firstMember = recordMgr.getFirstChild(t1, doc);
		XTCnode firstTextChild = recordMgr.getFirstChild(t1, firstMember);
		XTCnode firstElementChild = recordMgr.getNextSibling(t1, firstTextChild);
		XTCnode secondElementChild = recordMgr.getNextSibling(t1, firstElementChild);
		
		XTCdeweyID insertBefore = secondElementChild.getDeweyID();
		// The two insert IDs are the chosen node's own Dewey ID and a new child ID derived from
		// it; they become the insertBefore and insertAfter arguments.
		XTCdeweyID insertAfter = secondElementChild.getDeweyID().getNewChildID();
		
		recordMgr.insertSubtree(t1, documentLoc, insertBefore, insertAfter, new DocumentParser("<test><a/><b/></test>"));
		
		// Reads the whole document back through a node manager scanner and prints it with node
		// IDs, so the inserted test, a and b elements can be checked by eye. The test asserts
		// nothing about their position.
		SaxParser saxParser = new SaxParser(nodeMgr.getScanner(t1, documentLoc, null));
		saxParser.setDisplayNodeIDs(true);
		saxParser.parse(t1, new SaxPrinter(new PrintWriter(System.out)));
	}
	

	@Test
	public void testInsertRecord() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		XTCnode insertBefore = recordMgr.getLastChild(t1, doc);
		
		//insert here as element (type 0)
		recordMgr.insertRecord(t1, documentLoc, doc.getDeweyID(), XTCdeweyID.newBetween(insertBefore.getDeweyID(), null), XTCnode.NODETYPE_ELEMENT, "Project");
	}
	
	
	@Test
	public void testSetAttribute() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		XTCnode textChild = recordMgr.getFirstChild(t1, doc);
		textChild = recordMgr.getFirstChild(t1, doc);
		textChild = recordMgr.getFirstChild(t1, doc);
		// The root's first child and its next two siblings, navigated the same way as in the
		// traversal checks.
		XTCnode secondElement = recordMgr.getNextSibling(t1, textChild);		
		XTCnode thirdElement = recordMgr.getNextSibling(t1, secondElement);
		
		
		// Sets the attribute, reads it back by name, then fetches its record by Dewey ID. A null
		// result from getAttribute makes the test fail with a NullPointerException.
		recordMgr.setAttribute(t1, thirdElement, "new", "4711");
		XTCnode attribute = recordMgr.getAttribute(t1, thirdElement, "new");
		
		recordMgr.getRecord(t1, documentLoc, attribute.getDeweyID());
	}
	
	@Test
	public void testGetText() throws XTCexception, DocumentException, IndexAccessException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		// Prints the text of the root record and then of its first child. Nothing is asserted, so
		// these lines only need a person to read the output.
		String text = recordMgr.getText(t1, doc);
		
		System.out.println(text);
		
		XTCnode textChild = recordMgr.getFirstChild(t1, doc);
		
		text = recordMgr.getText(t1, textChild);
		
		System.out.println(text);
		
	}

	@Test
	public void testGetChildTexts() throws XTCexception, DocumentException, IndexAccessException, DocumentException {
		PutInfoObject putInfo = new PutInfoObject("", "" , PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(CONTAINER_NO);
		Locator parentLoc = new Locator(nodeMgr, null, null);
		DocumentParser parser = new DocumentParser(DOCUMENT);
		//store record
		Locator documentLoc = recordMgr.storeDocument(t1, parentLoc, putInfo, parser);	
		
		XTCnode doc = recordMgr.getRecord(t1, documentLoc, XTCdeweyID.newRootID(documentLoc.getID()));
		
		XTCnode secondMember = recordMgr.getLastChild(t1, doc);
		
		//get abstract
		XTCnode abstractElement = recordMgr.getLastChild(t1, secondMember);
		
		// getChildTexts returns a Stream over the texts of the last child of the root's last
		// child; each item is printed until hasNext is false.
		Stream texts = recordMgr.getChildTexts(t1, abstractElement);
		
		while (texts.hasNext()) {
			System.out.println(texts.next());
		}
		
	}
	
	
	
	/**
	 * Writes a dot-format picture of the index, starting at the page whose number equals the
	 * document ID, through DisplayVisitor. The complete flag is passed straight to the visitor. A
	 * file that cannot be opened is only printed, so the calling test does not fail on a bad path.
	 */
	protected void printIndex(XTCtransaction t, String fileName, int documentID, boolean complete) throws IndexAccessException {

		PrintStream dotOutput;
		try {
			dotOutput = new PrintStream(new File(fileName));
			index.traverse(t, new PageID(documentID), new DisplayVisitor(dotOutput, complete));
			dotOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	@After
	public void tearDown() throws XTCexception, DocumentException, BufferException {
	}

	@Before
    public void setUp() throws XTCexception, DocumentException, BufferException, IndexAccessException, LogException {
		
        // Everything below depends on this mock transaction manager: it supplies the buffer
        // manager and opens and commits every transaction used here.
        taMgr = new TaMgrMockup();
		
		BufferManager bufferManager = taMgr.getBufferManager();
		
		// Creates the container buffer before the index, the meta data manager or the record
		// manager is built on the same buffer manager.
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
		
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		
		index = new BPlusIndex(bufferManager);
		
		metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		
		// start the meta data manager in its own committed transaction
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		// The meta data manager starts and commits in its own transaction, so its setup is not
		// tied to the transactions the tests open later.
		metaDataMgr.start(t1);
		taMgr.commitWork(t1);
		
		nodeMgr = metaDataMgr.getNodeMgr();
		
		recordMgr = createRecordMgr(bufferManager, metaDataMgr);
		
		// Three independent serializable read-write transactions are opened for each test; none is
		// committed or aborted by the empty tearDown.
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		t2 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		t3 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		
		rand = new Random(12345678);
    }
	
	/**
	 * Factory that subclasses implement to pick the record manager under test. setUp calls it
	 * after the buffer and meta data manager are ready, and passes both.
	 */
	protected abstract XTCrecordMgr createRecordMgr(BufferManager bufferMgr, MetaDataMgr metaDataMgr);
}
