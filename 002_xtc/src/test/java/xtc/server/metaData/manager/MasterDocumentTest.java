/*
 * Checks that a directory, a document and a path index definition written through one meta data
 * manager are read back by a second manager started on the same transaction manager and buffer
 * manager. The fields taMgr and bufferManager are shared by both managers, so the second one sees
 * only what the first stored in container 0. The test writes everything in t1 and commits, then
 * starts the new manager and reads in t2.
 */
package xtc.server.metaData.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * Catalog entries of the master document (directory, document, index definitions) are written,
 * and read back by a meta data manager started anew on the same container.
 */
public class MasterDocumentTest {

	private TaMgrMockup taMgr;

	private BufferManager bufferManager;

	@Before
	public void setUp() throws Throwable {
		// deleteOnExit removes a directory only if it is empty at exit, so the container file
		// written into it can keep it in place.
		File dir = Files.createTempDirectory("xtc-md").toFile();
		dir.deleteOnExit();
		taMgr = new TaMgrMockup();
		bufferManager = taMgr.getBufferManager();
		// The container is created as number 0; putDocument must address the same number.
		bufferManager.createBuffer(500, 4096, 0, new File(dir, "md.cnt").getPath(), 50, 50);
	}

	/**
	 * start runs in its own transaction, committed before the manager is returned, so later
	 * transactions see what start wrote.
	 */
	private MetaDataMgr startMetaDataMgr() throws Throwable {
		MetaDataMgr metaDataMgr = new MetaDataMgr01(taMgr, bufferManager);
		XTCtransaction t = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		metaDataMgr.start(t);
		t.commit();
		return metaDataMgr;
	}

	private void putDocument(MetaDataMgr metaDataMgr, XTCtransaction t, String target, String xml) throws Throwable {
		PutInfoObject putInfo = new PutInfoObject();
		putInfo.setCntNo(0);
		putInfo.setTarget(target);
		metaDataMgr.putDocument(t, putInfo, new DocumentParser(xml));
	}

	@Test
	public void entriesAreReadBack() throws Throwable {
		MetaDataMgr metaDataMgr = startMetaDataMgr();
		XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		metaDataMgr.createDirectory(t1, "/lib", false);
		putDocument(metaDataMgr, t1, "/lib/books.xml", "<lib><book year=\"2001\"><title>A</title></book></lib>");
		Locator loc = metaDataMgr.getLocator(t1, "/lib/books.xml");
		// The path is written with vocabulary IDs, not names: if "title" had ID 5 the path would
		// be "//5". The result is copied into a HashSet so it can be compared with getPCRs after
		// the reload.
		HashSet<Integer> pcrs = new HashSet<Integer>(metaDataMgr.getPathSynopsisMgr().getPCRsForPath(t1, loc,
				"//" + metaDataMgr.getDictionaryMgr().getVocabularyID(t1, "title")));
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.PATH);
		def.setID(77);
		def.addPcrs(pcrs);
		def.setClustering(IndexBuilder.Clustering.SPLID);
		List<SingleIdxDefinition> defs = new ArrayList<SingleIdxDefinition>();
		defs.add(def);
		// The index definition is persisted inside t1, so it becomes visible together with the
		// document when t1 commits.
		loc.getIndexes(t1).addAndPersist(t1, new IdxDefinitions(defs));
		// The root page number is taken before the commit and then serves as the document's number
		// for the lookup after the restart.
		int docNo = loc.getRootPageID().value();
		t1.commit();

		// This is a second manager on the same buffer, so every entry below has to come from the
		// stored catalog.
		MetaDataMgr restarted = startMetaDataMgr();
		XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// by number, the document is found below the sub-directory
		assertEquals(docNo, restarted.getLocator(t2, docNo).getRootPageID().value());
		assertTrue(restarted.isDirectory(t2, "/lib"));
		Locator reloaded = restarted.getLocator(t2, "/lib/books.xml");
		assertNotNull(reloaded);
		assertEquals(docNo, reloaded.getRootPageID().value());
		assertEquals(loc.getPsIdx(), reloaded.getPsIdx());
		List<SingleIdxDefinition> read = reloaded.getIndexes(t2).getIdxDefinitions();
		assertEquals(1, read.size());
		assertEquals(77, read.get(0).getIDasInt());
		assertEquals(IndexBuilder.TYPE.PATH, read.get(0).getType());
		assertEquals(pcrs, read.get(0).getPCRs());
		t2.commit();
	}

}
