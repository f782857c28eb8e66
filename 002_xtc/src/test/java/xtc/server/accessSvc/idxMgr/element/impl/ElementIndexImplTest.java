/*
 * Stores a document with three m elements at different depths and builds an element index from the
 * definition text "create element index;". It then reads the entries for m back, checking that
 * they come in document order and that a name not in the document gives an iterator that is empty
 * from the start.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgrMockup;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * Builds an element index over a stored document and reads the nodes of one name back.
 */
public class ElementIndexImplTest {

	@Test
	public void builtIndexListsTheElementsOfAName() throws Throwable {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManagerMockup bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(100, 2048, 0, "ElementIndexImplTest.cnt", 20, 20);
		MetaDataMgr metaDataMgr = new MetaDataMgrMockup(taMgr, bufferManager);
		XTCtransaction ta = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		metaDataMgr.start(ta);
		XTCnodeMgr nodeMgr = metaDataMgr.getNodeMgr();

		Locator locator = new Locator(nodeMgr, metaDataMgr.getDictionaryMgr(), null);
		PutInfoObject info = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		info.setCntNo(0);
		// The m elements lie at 1.3, at 1.5.3 inside b, and at 1.7, where the attribute k must not
		// add an entry.
		nodeMgr.storeDocument(ta, locator, info, new DocumentParser("<a><m>1</m><b><m/></b><m k=\"2\"/></a>"));

		IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader("create element index;"));
		// The text holds one statement, so definitions.get(0) below is the element index.
		ArrayList<SingleIdxDefinition> definitions = parser.indexDefinitions(new IdxDefinitionBuilder(metaDataMgr
				.getDictionaryMgr(), nodeMgr.getPathSynopsisMgr()), ta, locator);
		// The index is filled from a fresh scanner over the whole stored document, so it has to be
		// built after storeDocument.
		nodeMgr.getIndexManager().createIndexes(ta, locator, new IdxDefinitions(definitions),
				nodeMgr.getScanner(ta, locator, null));

		// The index is keyed by the vocabulary ID of the element name, not by the name itself.
		int vocID = metaDataMgr.getDictionaryMgr().getVocabularyID(ta, "m");
		// With SearchMode.FIRST the iterator already stands on the first entry, so the loop reads
		// before it calls next.
		ElementIndexIterator iterator = new ElementIndexImpl(bufferManager).open(ta, locator.getID(),
				definitions.get(0).getIDasInt(), vocID, SearchMode.FIRST, null);

		List<String> ids = new ArrayList<String>();
		// A null DeweyID marks the end of the entries for this name.
		while (iterator.getDeweyID() != null) {
			String id = iterator.getDeweyID().toString();
			ids.add(id.substring(id.indexOf(':') + 1));
			iterator.next();
		}
		iterator.close();

		List<String> expected = new ArrayList<String>();
		expected.add("1.3");
		expected.add("1.5.3");
		expected.add("1.7");
		// The nested m under b is included, and the order follows the divisions.
		assertEquals(expected, ids);

		// a name not in the document: empty from the start
		int absent = metaDataMgr.getDictionaryMgr().getVocabularyID(ta, "absent");
		// Right after open, a name with no elements gives a null DeweyID, and the loop above would
		// not run at all.
		assertNull(new ElementIndexImpl(bufferManager).open(ta, locator.getID(), definitions.get(0).getIDasInt(),
				absent, SearchMode.FIRST, null).getDeweyID());
	}
}
