/*
 * Stores a small XML document through an ElementlessRecordMgr on a temporary container of
 * 4096-byte pages, then counts its nodes with RecordMgrTraverser. Metadata is started and
 * committed in a transaction of its own. The record manager is then built from the metadata's
 * dictionary, index and path synopsis managers. Storing and traversing run in a second
 * transaction.
 */
package xtc.server.accessSvc.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.elementless.ElementlessRecordMgr;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgrMockup;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

public class RecordMgrTraverserTest {

	@Test
	public void walksStoredDocumentInBothOrders() throws Throwable {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = taMgr.getBufferManager();
		File container = File.createTempFile("RecordMgrTraverserTest", ".cnt");
		// Only the unique path is kept: the empty file is deleted so that createBuffer creates the
		// container itself.
		container.delete();
		container.deleteOnExit();
		bufferManager.createBuffer(100, 4096, 0, container.getPath(), 20, 20);
		MetaDataMgr metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		XTCtransaction t = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		metaDataMgr.start(t);
		taMgr.commitWork(t);
		XTCrecordMgr recordMgr = new ElementlessRecordMgr(bufferManager, metaDataMgr.getDictionaryMgr(),
				metaDataMgr.getNodeMgr().getIndexManager(), metaDataMgr.getPathSynopsisMgr());

		t = taMgr.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);
		PutInfoObject putInfo = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		putInfo.setCntNo(0);
		Locator locator = recordMgr.storeDocument(t,
				new Locator(metaDataMgr.getNodeMgr(), metaDataMgr.getDictionaryMgr(), null), putInfo,
				new DocumentParser("<a x=\"1\" y=\"2\"><b>text</b><c/><d><e/></d></a>"));
		XTCnode root = recordMgr.getRecord(t, locator, XTCdeweyID.newRootID(locator.getID()));

		// a, b, text, c, d, e; plus the two attributes of a
		assertEquals(8, new RecordMgrTraverser(recordMgr, -1, false).run(t, root, Traverser.POST_ORDER, 1));
		// Pre-order with 0 as last argument counts 6, two fewer than the post-order run with 1,
		// matching the six nodes without the two attributes.
		assertEquals(6, new RecordMgrTraverser(recordMgr, -1, false).run(t, root, Traverser.PRE_ORDER, 0));
		// Passing 3 instead of -1 as the second constructor argument lowers the pre-order count
		// from 6 to 3.
		assertEquals(3, new RecordMgrTraverser(recordMgr, 3, false).run(t, root, Traverser.PRE_ORDER, 0));
		taMgr.commitWork(t);
		// The buffer is shut down only after the storing transaction is committed.
		bufferManager.shutdown();
	}
}
