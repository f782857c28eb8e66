/*
 * Parses a small document into a vocabulary and a path synopsis, then checks that new managers
 * loaded from the stored pages give the same IDs and the same paths. The first transaction builds
 * a DictionaryMgr03 and a PathSynopsisMgr05 and feeds parser events through a SubtreeHandler. It
 * records vocIDs, PCR sets and the XML form of the synopsis, then commits. The second transaction
 * builds fresh managers on the same buffer manager. These are pointed at the stored vocabulary
 * index and synopsis page and must reproduce every recorded value. The Locator reaches the path
 * synopsis manager through a proxy node manager.
 */
package xtc.server.metaData.pathSynopsis.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;

import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * A document is parsed into a path synopsis and the vocabulary; both are stored, then loaded by
 * new managers, and must give the same vocIDs and PCRs.
 */
public class PathSynopsisReloadTest {

	private static final String DOCUMENT = "<?xml version=\"1.0\"?>"
			+ "<lib xtc:id=\"7\"><book year=\"2001\"><title>A</title></book><book><title>B</title><isbn/></book></lib>";

	/**
	 * Used only as the locator's root PageID; the test allocates no page for it.
	 */
	private static final int DOC_ROOT_PAGE = 4711;

	/** a node manager that only hands out the path synopsis manager */
	private static XTCnodeMgr nodeMgrFor(final PathSynopsisMgr psMgr) {
		// Every other method, including toString, equals and hashCode, throws
		// UnsupportedOperationException, so any further use of the node manager by the code under
		// test fails the test at once.
		return (XTCnodeMgr) Proxy.newProxyInstance(XTCnodeMgr.class.getClassLoader(),
				new Class<?>[] { XTCnodeMgr.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// The match is by name only, so any overload with this name also returns
						// psMgr.
						if (method.getName().equals("getPathSynopsisMgr"))
							return psMgr;
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static Locator locator(PathSynopsisMgr psMgr, DictionaryMgr03 dictionary) {
		return new Locator(nodeMgrFor(psMgr), null, dictionary, "lib.xml", null, new PageID(DOC_ROOT_PAGE));
	}

	@Test
	public void parsedDocumentReloadsWithSameIds() throws Throwable {
		File dir = Files.createTempDirectory("xtc-ps").toFile();
		dir.deleteOnExit();
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(200, 4096, 0, new File(dir, "ps.cnt").getPath(), 20, 20);

		// store
		XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		DictionaryMgr03 dictionary = new DictionaryMgr03(bufferManager);
		// The returned index is the only handle the second dictionary gets to reload the
		// vocabulary.
		int vocIdx = dictionary.createVocabulary(t1);
		PathSynopsisMgr psMgr = new PathSynopsisMgr05(bufferManager, dictionary);
		Locator loc = locator(psMgr, dictionary);
		// createPathSynopsis returns a page number. It is wrapped and set on the locator before
		// the parse, because the parse goes through this locator.
		loc.setPsIdx(new PageID(psMgr.createPathSynopsis(t1, 0, loc)));
		// The handler starts from a new root ID for this locator and has no listeners, so parsing
		// only fills the vocabulary and the path synopsis.
		new DocumentParser(DOCUMENT).parse(new SubtreeHandler(t1, loc, XTCdeweyID.newRootID(loc),
				new ArrayList<SubtreeListener>()));

		int book = dictionary.getVocabularyID(t1, "book");
		int year = dictionary.getVocabularyID(t1, "year");
		int title = dictionary.getVocabularyID(t1, "title");
		int prefixed = dictionary.getVocabularyID(t1, "xtc:id");
		Set<Integer> titlePCRs = psMgr.getPCRsForPath(t1, loc, "//" + title);
		// In vocID form this is "//book/@year": any year attribute directly under a book element.
		Set<Integer> yearPCRs = psMgr.getPCRsForPath(t1, loc, "//" + book + "/@" + year);
		String synopsis = psMgr.getXMLPathSynopsis(t1, loc);
		assertEquals(1, titlePCRs.size());
		assertEquals(1, yearPCRs.size());
		assertTrue("vocID 0 is reserved", book > 0 && year > 0 && title > 0 && prefixed > 0);
		t1.commit();

		// reload with new managers
		XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		DictionaryMgr03 dictionary2 = new DictionaryMgr03(bufferManager);
		// The vocabulary is read back from the index returned by createVocabulary; nothing from
		// the first dictionary is passed over.
		dictionary2.loadVocabulary(t2, vocIdx);
		PathSynopsisMgr psMgr2 = new PathSynopsisMgr05(bufferManager, dictionary2);
		Locator loc2 = locator(psMgr2, dictionary2);
		// Only the page of the stored synopsis is carried over; the second manager has to read all
		// paths from it.
		loc2.setPsIdx(loc.getPsIdx());

		assertTrue(dictionary2.exists("xtc:id"));
		assertEquals(book, dictionary2.getVocabularyID(t2, "book"));
		assertEquals(year, dictionary2.getVocabularyID(t2, "year"));
		assertEquals(title, dictionary2.getVocabularyID(t2, "title"));
		assertEquals(prefixed, dictionary2.getVocabularyID(t2, "xtc:id"));
		assertEquals(titlePCRs, psMgr2.getPCRsForPath(t2, loc2, "//" + title));
		assertEquals(yearPCRs, psMgr2.getPCRsForPath(t2, loc2, "//" + book + "/@" + year));
		assertEquals(synopsis, psMgr2.getXMLPathSynopsis(t2, loc2));
		int yearPCR = yearPCRs.iterator().next();
		// The assertion expects the ancestor at distance 1 from the year attribute's PCR to be the
		// book element.
		assertEquals(book, psMgr2.getAncestor(t2, loc2, yearPCR, 1).getVocID());
		t2.commit();
	}
}
