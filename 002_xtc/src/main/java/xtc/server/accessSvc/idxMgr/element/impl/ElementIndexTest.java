/*
 * JUnit tests that store a small XML document in container 0, build an element index over it from
 * the text "create element index;", and read the index back. setUp runs before each test and
 * rebuilds every field. It creates a mock transaction manager, a buffer manager with one buffer
 * for the container, and a metadata manager, whose node manager and index manager the tests then
 * use. Each test follows the same order: store the document in t1, parse the definition against
 * the dictionary and path synopsis, and create the indexes from a scanner over the stored
 * document. The second and third tests then open the created index through two different entry
 * points.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.display.DisplayVisitor;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgrMockup;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.ServerException;

public class ElementIndexTest {
	
	private static final Logger log = Logger.getLogger(ElementIndexTest.class.getName());
	
	/**
	 * The fixture that every test stores; "Member" occurs twice, under the single Department, and
	 * "Title" occurs under both Member and Project.
	 */
	private static final String DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?>"+
	"<Organization>" + "<Department>" + "<Member key=\"12\" employee=\"true\">" +
	"<Firstname>Kurt" + "</Firstname>" + "<Lastname>Mayer</Lastname>" +
	"<DateOfBirth>1.4.1963</DateOfBirth>" +
	"<Title>Dr.-Ing.</Title>" +
	"</Member>"+ "<Member key=\"40\"  employe=\"false\">" +
	"<Firstname>Hans</Firstname>" + "<Lastname>Mettmann</Lastname>" +
	"<DateOfBirth>12.9.1974</DateOfBirth>" +
	"<Title>Dipl.-Inf</Title>" +
	"</Member>" +
	"</Department>"+
	"<Project id=\"4711\" priority=\"high\">" +
	"<Title>XML-DB</Title>" +
	"<Budget>10000</Budget>" +
	"</Project>"+
	"<Project id=\"666\" priority=\"evenhigher\">" +
	"<Title>DISS</Title>" +
	"<Budget>7000</Budget>" +
	"<Abstract></Abstract>" +
	"</Project>"+
	"</Organization>";
	
	/**
	 * These fields are reassigned by setUp before every test, so no test sees another test's
	 * managers or transactions.
	 */
	private XTCnodeMgr nodeMgr;
	private XTCtaMgr       taMgr;
	private BPlusIndex     index;  
	private XTCtransaction     t1, t2;
	private Random             rand;
	private Buffer             buffer;
	private IndexManager indexManager;
	private MetaDataMgr metaDataMgr;
	
	private BufferManagerMockup bufferManager;

	
	/**
	 * Resolves to "ElementIndexTest.cnt"; it is passed to createBuffer together with CONTAINER_NO.
	 */
	private static final String CONTAINER_NAME = ElementIndexTest.class.getSimpleName()+".cnt";

	// buffer parameters
	private static final int CONTAINER_NO = 0;
	private static final int BUFFER_SIZE = 500;
	/**
	 * Derived from the buffer size: 500 - 200 = 300.
	 */
	private static final int EXTEND_SIZE = BUFFER_SIZE-200;
	private static final int BLOCK_SIZE = 2048;
	private static final int INITIAL_SIZE = 20;

	
	/**
	 * Every test parses this text and takes the first resulting definition as the index to create
	 * and read.
	 */
	private static final String SIMPLE_ELEMENT_INDEX_DEFINITION = "create element index;";
	
	@Test
	public void testCreateSimpleElementIndex() throws XTCexception,
			RecognitionException, TokenStreamException, DocumentException {
		
		// The container number is set to CONTAINER_NO so that the document goes into the single
		// container that setUp gave a buffer.
		PutInfoObject info = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		
		Locator locator = new Locator(nodeMgr, null, null);
		info.setCntNo(CONTAINER_NO);
		
		DocumentParser docParser = new DocumentParser(DOCUMENT);
		
		// The document must be stored before createIndexes, because index creation reads the nodes
		// through nodeMgr.getScanner on this same locator.
		nodeMgr.storeDocument(t1, locator, info, docParser);
			
		// The builder resolves names through the dictionary and path synopsis that were filled
		// while the document was stored.
		IdxDefinitionBuilder build =
			new IdxDefinitionBuilder(metaDataMgr.getDictionaryMgr(),
					nodeMgr.getPathSynopsisMgr());
		
		IdxDefinitionParser parser =
			new IdxDefinitionParser(new StringReader(SIMPLE_ELEMENT_INDEX_DEFINITION));
		
		ArrayList<SingleIdxDefinition> idxDefinitions =
			parser.indexDefinitions(build, t1, locator);
		
		// Uses t1, the transaction that stored the document, so the scanner sees the stored nodes.
		indexManager.createIndexes(t1, locator, new IdxDefinitions(idxDefinitions), nodeMgr.getScanner(t1, locator, null));
	}
	
	/**
	 * Reads the "Member" entries by opening an ElementIndexImpl directly on the shared buffer
	 * manager, rather than going through the index controller.
	 */
	@Test
	public void testGetFromElementIndex() throws XTCexception,
			RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		
		String elem = "Member";
		
		PutInfoObject info = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		
		Locator locator = new Locator(nodeMgr, null, null);
		info.setCntNo(CONTAINER_NO);
		
		DocumentParser docParser = new DocumentParser(DOCUMENT);
		
		nodeMgr.storeDocument(t1, locator, info, docParser);
		
		
		IdxDefinitionBuilder build =
			new IdxDefinitionBuilder(metaDataMgr.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr());
		
		IdxDefinitionParser parser =
			new IdxDefinitionParser(new StringReader(SIMPLE_ELEMENT_INDEX_DEFINITION));
		
		ArrayList<SingleIdxDefinition> idxDefinitions = parser.indexDefinitions(build, t1, locator);
		
		indexManager.createIndexes(t1, locator, new IdxDefinitions(idxDefinitions), nodeMgr.getScanner(t1, locator, null));
		
		
		// get(0) throws if parsing yielded no definitions; its ID selects the index that
		// createIndexes just built.
		int idxID1 = idxDefinitions.get(0).getIDasInt();
		// Built over the same buffer manager as the index manager, so it reads the pages that
		// createIndexes wrote.
		ElementIndex index = new ElementIndexImpl(bufferManager);
		
		// The element name is looked up as a vocabulary ID, and that ID is what open takes in
		// place of the name.
		int pameId1 = metaDataMgr.getDictionaryMgr().getVocabularyID(t1, elem);
		// FIRST mode, given the document's root DeweyID, opens the scan at that starting ID.
		ElementIndexIterator scan1 = index.open(t1, locator.getID(), idxID1, pameId1, SearchMode.FIRST, XTCdeweyID.newRootID(locator.getID()));

		// The scan ends once the iterator's current DeweyID is null; next() moves to the following
		// entry.
		while(scan1.getDeweyID() != null) {
			System.out.println ( scan1.getDeweyID() );
			scan1.next();
		}
	}
	
	/**
	 * Same setup as the previous test, but the scan goes through the index controller and returns
	 * a Stream; the element name does not occur in DOCUMENT.
	 */
	@Test
	public void testOpenElementIndex() throws XTCexception,
			RecognitionException, TokenStreamException, ServerException {
			
		String elem = "Member2"; //not present
		
		PutInfoObject info = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		
		Locator locator = new Locator(nodeMgr, null, null);
		info.setCntNo(CONTAINER_NO);
		
		DocumentParser docParser = new DocumentParser(DOCUMENT);
		
		nodeMgr.storeDocument(t1, locator, info, docParser);
		
		IdxDefinitionBuilder build =
			new IdxDefinitionBuilder(metaDataMgr.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr());
		
		IdxDefinitionParser parser =
			new IdxDefinitionParser(new StringReader(SIMPLE_ELEMENT_INDEX_DEFINITION));
		ArrayList<SingleIdxDefinition> idxDefinitions = parser.indexDefinitions(build, t1, locator);
		
		indexManager.createIndexes(t1, locator, new IdxDefinitions(idxDefinitions), nodeMgr.getScanner(t1, locator, null));
		int idxID1 = idxDefinitions.get(0).getIDasInt();
		
		int pameId1 = metaDataMgr.getDictionaryMgr().getVocabularyID(t1, elem);

		// The Stream is drained with hasNext/next, and each item is printed.
		Stream scan1 = indexManager.getIndexController().openElementIndex(t1, locator, idxID1, pameId1, null, SearchMode.FIRST);

		while(scan1.hasNext()) {
			System.out.println (scan1.next());
		}
	}


	/**
	 * Writes a DisplayVisitor rendering of the B+ tree rooted at page root into the file fName; an
	 * IOException is printed and not rethrown.
	 */
	void printIndex ( XTCtransaction t, String fName, int root, boolean printValue ) throws IndexAccessException {
		try {
			PrintStream ps = new PrintStream ( new File ( fName ));
			index.traverse ( t, new PageID(root), new DisplayVisitor(ps, printValue));
			ps.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Empty; each test's state is replaced by the next setUp.
	 */
	@After
	public void tearDown() throws XTCexception, BufferException {
	}


/**
 * Order matters: the buffer manager needs the transaction manager's log, and the buffer must exist
 * before getBufferForContainer. The metadata manager is started and committed in t1 before its
 * node manager and index manager are fetched. Then t1 and t2 are opened afresh for the test.
 */
@Before
	public void setUp() throws XTCexception, BufferException, IndexAccessException,
			LogException {
			
		taMgr = new TaMgrMockup();

		
		bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
		
		
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		index = new BPlusIndex(bufferManager);
		
		
		metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null); 
			
		metaDataMgr.start(t1);
		taMgr.commitWork(t1);
		nodeMgr = metaDataMgr.getNodeMgr();
		indexManager = nodeMgr.getIndexManager();
		
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null); 
		t2 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null); 
		
		// The fixed seed gives the same random sequence on every run.
		rand = new Random ( 12345678 );
	}
	
}
