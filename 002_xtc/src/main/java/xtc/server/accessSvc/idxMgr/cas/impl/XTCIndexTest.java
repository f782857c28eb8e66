/*
 * Builds an in-memory database from mockup transaction, buffer and metadata managers, then stores
 * one small XML document. It defines a CAS index on //@id and an element index over that document,
 * and writes Graphviz dot files of the resulting B+ trees. setUp must run first: it starts the
 * metadata manager in a committed transaction and then opens two fresh transactions. The test
 * writes under t1, commits it, and prints every tree under t2 through printIndex, which walks a
 * tree from its root page with a DisplayVisitor. Each element index value is treated as the root
 * page of a further index, and each of those is printed too.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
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
import xtc.server.util.XTCcalc;

/**
 * TestCase for the XTCIndexTest.
 * 
 * 
 */
public class XTCIndexTest {
	/** The LOGGER object. */
	private final static Logger log = Logger
			.getLogger(XTCIndexTest.class.getName());

	/** The t1 object. */
	private XTCtransaction t1;

	/**
	 * Begun in setUp alongside t1 and used only for the printing done after t1 commits.
	 */
	private XTCtransaction t2;

	/** Random stuff. */
	private Random rand;

	private final static String DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?><Organization><Department><Person id=\"12\" employee=\"true\"><Firstname>Kurt</Firstname><Lastname>Mayer</Lastname><DateOfBirth>1.4.1963</DateOfBirth><Title>Dr.-Ing.</Title></Person><Person id=\"40\" employee=\"false\"><Firstname>Hans</Firstname><Lastname>Mettmann</Lastname><DateOfBirth>12.9.1974</DateOfBirth><Title>Dipl.-Inf</Title></Person></Department><Project id=\"4711\" priority=\"high\"><Title>XML-DB</Title><Budget>10000</Budget></Project><Project id=\"666\" priority=\"evenhigher\"><Title>DISS</Title><Budget>7000</Budget><Abstract></Abstract></Project></Organization>";

	/** The CONTAINER_NAME object. */
	private final static String CONTAINER_NAME = XTCIndexTest.class
			.getSimpleName() + ".cnt";

	/** The CONTAINER_NO object. */
	private final static int CONTAINER_NO = 0;

	/** The BUFFER_SIZE object. */
	private final static int BUFFER_SIZE = 500;

	/** The EXTEND_SIZE object. */
	private final static int EXTEND_SIZE = 300;

	/** The BLOCK_SIZE object. */
	private final static int BLOCK_SIZE = 2048;

	/** The INITIAL_SIZE object. */
	private final static int INITIAL_SIZE = 20;

	/** Node manager. */
	private XTCnodeMgr nodeMgr;

	/** {@link BPlusIndex} */
	private BPlusIndex index;

	/** Transaction manager. */
	private XTCtaMgr taMgr;

	/** Buffer manager. */
	private BufferManagerMockup bufferManager;

	/** {@link Buffer} */
	private Buffer buffer;

	/** {@link IndexManager} */
	private IndexManager indexManager;

	/** {@link MetaDataMgr} used for Catalog initialization. */
	private MetaDataMgr metaDataMgr;

	/** Single CAS index defininiton. */
	private final static String SIMPLE_CAS_INDEX_DEFINITION = "create cas index paths //@id;";

	/** Single Element Index definition. */
	private final static String SIMPLE_ELEMENT_INDEX_DEFINITION = "create element index;";

	@Test
	public void testPrintAllIndexes() throws XTCexception, RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		// Empty name and path strings; the document goes into container 0 through the locator
		// built on the node manager.
		PutInfoObject putInfoObject = new PutInfoObject("", "",
				PutInfoObject.DOCUMENT_SOURCE.SERVER);
		Locator locator = new Locator(nodeMgr, null, null);
		putInfoObject.setCntNo(CONTAINER_NO);
		nodeMgr.storeDocument(t1, locator, putInfoObject, new DocumentParser(DOCUMENT));

		IdxDefinitionBuilder builder = new IdxDefinitionBuilder(
				metaDataMgr.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr());
		
		// One string holds both statements, and the casts below read entry 0 as the CAS definition
		// and entry 1 as the element definition.
		ArrayList list = new IdxDefinitionParser(new StringReader(
				SIMPLE_CAS_INDEX_DEFINITION + SIMPLE_ELEMENT_INDEX_DEFINITION))
		.indexDefinitions(builder, t1, locator);
		IdxDefinitions defs = new IdxDefinitions(list);
		// Both indexes are filled from a scan of the stored document within t1.
		indexManager.createIndexes(t1, locator, defs, nodeMgr.getScanner(t1, locator, null));
		
		// Maps each int key of the element index to its int value, and each value is later printed
		// as the root page of its own index.
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();		
		
		CASIndexImpl idx = new CASIndexImpl(this.bufferManager);
		int casIdxDefNo = ((SingleIdxDefinition)list.get(0)).getIDasInt();
		// The CAS index is opened from its first entry within t1 before the element index is read.
		idx.open(t1, locator.getID(), casIdxDefNo, SearchMode.FIRST, null, null, false, false, null);
		
		int idxDefNo = ((SingleIdxDefinition)list.get(1)).getIDasInt();
		IndexIterator ourPI = this.index.open(t1, new PageID(idxDefNo), SearchMode.FIRST, null, null, OpenMode.READ);
		// A null key on a freshly opened iterator means the index is empty, so the do-while body
		// runs only when at least one entry exists and stops when next() returns false.
		if (ourPI.getKey() != null){
			do {
				int key = XTCcalc.getInt(ourPI.getKey());
				int value = XTCcalc.getInt(ourPI.getValue());
				map.put(key, value);
			} while (ourPI.next());
		}
		// The iterator is closed before t1 commits.
		ourPI.close();
		this.taMgr.commitWork(t1);
		
		// All output paths are fixed absolute paths, and a missing directory only prints a stack
		// trace inside printIndex, so the test still passes.
		printIndex(t2, "/media/ramdisk/elementNameDirectory.dot", idxDefNo, true);
		// Writes one file per element index entry, named after its key.
		for (Entry<Integer, Integer> nodeRefIdx : map.entrySet()) {
			printIndex(t2, "/media/ramdisk/nodeRefIdx" + nodeRefIdx.getKey() + ".dot", nodeRefIdx.getValue(), true);
		}
		// The document itself, its path synopsis, the catalog vocabulary and the CAS index are
		// each printed from their root page numbers.
		printIndex(t2, "/media/ramdisk/document.dot", locator.getID(), true);
		printIndex(t2, "/media/ramdisk/ps.dot", locator.getPsIdx().value(), true);
		printIndex(t2, "/media/ramdisk/vocabulary.dot", metaDataMgr.getCatalogMgr().getVocIdxNo(), true);
		printIndex(t2, "/media/ramdisk/index.dot", casIdxDefNo, true);
	}

	/**
	 * Creates a visual representation of an BTree.
	 * @param transaction The current transaction.
	 * @param fileName The file name of the dot file.
	 * @param pageNum The page id of the btree.
	 * @param all Print all available data.
	 * @throws IndexAccessException 
	 */
	void printIndex(XTCtransaction transaction, String fileName, int pageNum,
			boolean all) throws IndexAccessException {
		// Only IOException from opening the file is caught here, while IndexAccessException from
		// the traversal reaches the test.
		try {
			PrintStream stream = new PrintStream(new File(fileName));
			this.index.traverse(transaction, new PageID(pageNum),
					new DisplayVisitor(stream, all));
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty, so the buffer and transactions created in setUp are not released between tests.
	 */
	@After
	public void tearDown() throws XTCexception, BufferException {
	}

	@Before
	public void setUp() throws XTCexception, BufferException,
			IndexAccessException, LogException {
		// The transaction manager comes first because the buffer manager is built on its log.
		taMgr = new TaMgrMockup();
		bufferManager = new BufferManagerMockup(this.taMgr.getLog());
		// Sets up the buffer for container 0 from the size constants; the index and metadata
		// manager below both use this buffer manager.
		bufferManager.createBuffer(XTCIndexTest.BUFFER_SIZE,
				XTCIndexTest.BLOCK_SIZE, XTCIndexTest.CONTAINER_NO,
				XTCIndexTest.CONTAINER_NAME, XTCIndexTest.INITIAL_SIZE,
				XTCIndexTest.EXTEND_SIZE);
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		index = new BPlusIndex(bufferManager);
		metaDataMgr = new MetaDataMgrMockup(this.taMgr, this.bufferManager);

		// The metadata manager must be started and committed before the node manager and index
		// manager can be taken from it.
		t1 = this.taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		metaDataMgr.start(t1);
		taMgr.commitWork(t1);
		nodeMgr = metaDataMgr.getNodeMgr();
		indexManager = nodeMgr.getIndexManager();

		// Fresh transactions for the test body, since the first t1 is already committed.
		t1 = this.taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		t2 = this.taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		// The fixed seed makes any random sequence the same on every run.
		rand = new Random(12345678);
	}	
}
