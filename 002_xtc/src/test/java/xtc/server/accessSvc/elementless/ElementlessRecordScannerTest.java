/*
 * Stores a small document through the mockup transaction, buffer and metadata managers. It then
 * walks the document with a subtree scanner and compares each node's divisions, type, name and
 * value with a fixed list, so that a record missing from storage shows up as a missing or
 * misplaced line.
 */
package xtc.server.accessSvc.elementless;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgrMockup;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * Stores a document elementless (records only for texts, attributes and empty elements) and
 * scans it back: the elements with content are rebuilt from the path synopsis.
 */
public class ElementlessRecordScannerTest {

	@Test
	public void scanRebuildsElementsWithoutRecords() throws Throwable {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManagerMockup bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(100, 2048, 0, "ElementlessRecordScannerTest.cnt", 20, 20);
		MetaDataMgr metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		XTCtransaction ta = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		metaDataMgr.start(ta);
		// The node manager is taken only after start has run on the transaction.
		XTCnodeMgr nodeMgr = metaDataMgr.getNodeMgr();

		Locator locator = new Locator(nodeMgr, metaDataMgr.getDictionaryMgr(), null);
		PutInfoObject info = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		info.setCntNo(0);
		// The document comes from the parser rather than a file, so both paths of the info object
		// stay empty.
		nodeMgr.storeDocument(ta, locator, info, new DocumentParser("<a x=\"1\"><b>t</b><c/></a>"));

		List<String> nodes = new ArrayList<String>();
		SubtreeScanner scanner = nodeMgr.getScanner(ta, locator, null);
		while (scanner.hasNext()) {
			XTCnode node = scanner.next();
			String id = node.getDeweyID().toString();
			// The document number before the colon is cut off, so the expected lines hold only the
			// divisions.
			nodes.add(id.substring(id.indexOf(':') + 1) + " " + node.getType() + " " + node.getName() + " "
					+ node.getValue());
		}
		scanner.close();

		List<String> expected = new ArrayList<String>();
		// Elements a and b have content and are rebuilt, so they appear with a null value.
		// Attribute x sits at 1.1.3 below a, and text t at 1.3.3 below b.
		expected.add("1 0 a null");
		expected.add("1.1.3 1 x 1");
		expected.add("1.3 0 b null");
		expected.add("1.3.3 2 null t");
		// The empty element c keeps a record of its own and is listed last, in document order.
		expected.add("1.5 0 c null");
		assertEquals(expected, nodes);
	}
}
