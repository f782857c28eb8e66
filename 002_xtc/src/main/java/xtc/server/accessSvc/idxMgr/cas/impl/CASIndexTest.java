/*
 * Tests building a CAS index against a mock storage stack. setUp creates a mock transaction
 * manager, a buffer manager with one container, a B+ tree index and a mock metadata manager. It
 * starts the metadata manager in a committed transaction, then opens two new transactions, t1 and
 * t2. Each test stores DOCUMENT in container 0 under t1, parses SIMPLE_CAS_INDEX_DEFINITION into
 * index definitions and has the index manager build them from a document scanner. The second test
 * then reads the new index back through a CAS iterator and, after committing t1, writes several
 * trees to files under t2.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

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
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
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

public class CASIndexTest {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(CASIndexTest.class
			.getName());

	private static final String DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?>"
			+ "<Organization>"
			+ 
			"<Department>"
			+ 
			"<Member key=\"12\" employee=\"true\">"
			+ 
			"<Firstname>Kurt</Firstname>"
			+ 
			"<Lastname>Mayer</Lastname>"
			+ 
			"<DateOfBirth>1.4.1963</DateOfBirth>"
			+ 
			"<Title>Dr.-Ing.</Title>"
			+ 
			"</Member>"
			+ 
			"<Member key=\"40\"  employe=\"false\">"
			+ 
			"<Firstname>Hans</Firstname>"
			+ 
			"<Lastname>Mettmann</Lastname>"
			+ 
			"<DateOfBirth>12.9.1974</DateOfBirth>"
			+ 
			"<Title>Dipl.-Inf</Title>"
			+ 
			"</Member>"
			+ 
			"</Department>"
			+ 
			"<Project id=\"4711\" priority=\"high\">"
			+ 
			"<Title>XML-DB</Title>"
			+ 
			"<Budget>10000</Budget>"
			+ 
			"</Project>"
			+ 
			"<Project id=\"666\" priority=\"evenhigher\">"
			+ 
			"<Title>DISS</Title>"
			+ 
			"<Budget>7000</Budget>"
			+ 
			"<Abstract></Abstract>"
			+ 
			"</Project>"
			+ 
			"</Organization>";

	/**
	 * Derived from the class name, so the container file is named CASIndexTest.cnt.
	 */
	private static final String CONTAINER_NAME = CASIndexTest.class
			.getSimpleName() + ".cnt";

	private static final int CONTAINER_NO = 0;

	/**
	 * BUFFER_SIZE, BLOCK_SIZE, INITIAL_SIZE and EXTEND_SIZE are passed to createBuffer in setUp,
	 * and INITIAL_SIZE is also the second beginWork argument.
	 */
	private static final int BUFFER_SIZE = 500;

	private static final int EXTEND_SIZE = 300;

	private static final int BLOCK_SIZE = 2048;
	
	private static final int INITIAL_SIZE = 20;

	private static final String SIMPLE_CAS_INDEX_DEFINITION = "create cas index paths //@id;";

	private XTCnodeMgr nodeMgr;

	private XTCtaMgr taMgr;

	private BPlusIndex index;
	
	private XTCtransaction t1;

	private XTCtransaction t2;

	private Random rand;

	private Buffer buffer;

	private IndexManager indexManager;

	private MetaDataMgr metaDataMgr;
	
	private BufferManagerMockup bufferManager;

	@Test
	public void testCreateSimpleCASIndex() throws XTCexception,
			RecognitionException, TokenStreamException, DocumentException {
		PutInfoObject putInfo = new PutInfoObject("","",PutInfoObject.DOCUMENT_SOURCE.SERVER);
		Locator locator = new Locator(nodeMgr, null, null);
		// Container 0 must match CONTAINER_NO, the only container setUp creates a buffer for.
		putInfo.setCntNo(0);
		nodeMgr.storeDocument(t1, locator, putInfo, new DocumentParser(DOCUMENT));

		// The definition is parsed after storeDocument within the same transaction t1, using the
		// path synopsis manager of the node manager that stored the document.
		IdxDefinitionBuilder idxBuilder = new IdxDefinitionBuilder(metaDataMgr.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr());
		IdxDefinitionParser idxParser = new IdxDefinitionParser(new StringReader(SIMPLE_CAS_INDEX_DEFINITION));
		
		ArrayList<SingleIdxDefinition> defList = idxParser.indexDefinitions(idxBuilder, t1, locator);
	
		IdxDefinitions defs = new IdxDefinitions(defList);
		// The scanner runs over the document this locator refers to, so the new index is built
		// from nodes that are already stored.
		indexManager.createIndexes(t1, locator, defs, nodeMgr.getScanner(t1, locator, null));
				
	}
	
	@Test
	public void testGetFromCASIndex() throws XTCexception,
			RecognitionException, TokenStreamException,
			IndexAccessException, DocumentException {
		PutInfoObject putInfo = new PutInfoObject("","",PutInfoObject.DOCUMENT_SOURCE.SERVER);

		Locator locator = new Locator(nodeMgr, null, null);
		putInfo.setCntNo(0);
		nodeMgr.storeDocument(t1, locator, putInfo, new DocumentParser(DOCUMENT));

		IdxDefinitionBuilder idxBuilder = new IdxDefinitionBuilder(metaDataMgr.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr());
		IdxDefinitionParser idxParser = new IdxDefinitionParser(new StringReader(SIMPLE_CAS_INDEX_DEFINITION));
		ArrayList<SingleIdxDefinition> defList = idxParser.indexDefinitions(idxBuilder, t1, locator);
		IdxDefinitions defs = new IdxDefinitions(defList);
		indexManager.createIndexes(t1, locator, defs, nodeMgr.getScanner(t1, locator, null));
		
		// The ID of the single parsed definition; printIndex later turns it into the PageID of the
		// index tree, as CASIndexListener does for its indexNo.
		int index = defList.get(0).getIDasInt();
		
		CASIndexImpl casIndex = new CASIndexImpl(this.bufferManager);
		// Both bounds are null and both include flags are false; in the string check of
		// CASIndexIteratorImpl a null min gives a=-1 and a null max gives b=1, so neither bound
		// excludes an entry.
		CASIndexIterator iterator = casIndex.open(t1, locator.getID(), index, SearchMode.FIRST, null, null, false, false, null);
		// The loop ends at the first null, which CASIndexIteratorImpl returns when there is no
		// current key or the current entry lies outside the range or PCR set.
		while(iterator.getDeweyID()!=null) {
			System.out.println(iterator.getDeweyID());
			iterator.next();
		}
		// t1 is committed before the dumps, so t2 traverses the trees after index creation has
		// been committed.
		taMgr.commitWork(t1);
		
		// Writes out four trees in turn: the document, its path synopsis, the vocabulary and the
		// new CAS index.
		printIndex(t2,"/media/ramdisk/document.dot", locator.getID(), true);
		printIndex(t2,"/media/ramdisk/ps.dot", locator.getPsIdx().value(), true);
		printIndex(t2,"/media/ramdisk/vocabulary.dot", metaDataMgr.getCatalogMgr().getVocIdxNo(), true);
		printIndex(t2,"/media/ramdisk/index.dot", index, true);
	}
	
	/**
	 * Traverses the tree rooted at PageID(indexNum) with a DisplayVisitor that writes to the given
	 * file; an IOException is only printed, while an IndexAccessException from the traversal
	 * propagates to the caller.
	 */
	void printIndex(XTCtransaction ctx, String file, int indexNum, boolean verbose) throws IndexAccessException {
		PrintStream out;
		try {
			out = new PrintStream(new File(file));
			DisplayVisitor visistor = new DisplayVisitor(out, verbose);
			index.traverse(ctx, new PageID(indexNum), visistor);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@After
	public void tearDown() throws XTCexception, BufferException {
	}

	@Before
	public void setUp() throws XTCexception, BufferException, IndexAccessException, LogException {
		// The transaction manager comes first because the buffer manager is built on its log.
		taMgr = new TaMgrMockup();
		bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, 
				CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
		// The buffer can only be fetched after createBuffer has registered CONTAINER_NO.
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		index = new BPlusIndex(bufferManager);
		metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, INITIAL_SIZE, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);

		// The metadata manager is started and committed in the first t1, before the node manager
		// and index manager are taken from it.
		metaDataMgr.start(t1);
		taMgr.commitWork(t1);
		nodeMgr = metaDataMgr.getNodeMgr();
		indexManager = nodeMgr.getIndexManager();
		// t1 is replaced because its first instance was committed; t2 is a second open transaction
		// used only for the dumps.
		t1 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, INITIAL_SIZE, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		t2 = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, INITIAL_SIZE, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		rand = new Random(12345678);
	}

}
