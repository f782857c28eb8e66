package xtc.server.docStatInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.InstalledServerTest;
import xtc.server.docStatInfo.ps.PSPlainNode;
import xtc.server.docStatInfo.ps.PSTextNode;
import xtc.server.docStatInfo.statistics.SingletonBucket;
import xtc.server.nodeSvc.parser.DocumentParser;

/**
 * Builds, lists, views, uses and deletes a statistics structure (RXS, LXS, VXS, EXPE, DXS) of the
 * installed sample document /sample.xml.
 */
public class XmlStatisticsTest extends InstalledServerTest {

	/** The structure is written to a new index whose root the descriptor records. */
	@Test
	public void pathSynopsisStructure() throws Throwable {
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String built = statInfo.runXmlStats(tx, "/sample.xml", XTCestimatorType.ps, false, null);
		assertTrue(built, built.contains("successfully built"));
		String list = statInfo.listXmlStats(tx, "/sample.xml");
		assertTrue(list, list.startsWith("0 - ps"));
		String view = statInfo.viewXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(view, view.contains("title <LEVEL 2"));
		String estimate = statInfo.estimate(tx, "/sample.xml", XTCestimatorType.ps, null, "", "/bib/book/title");
		assertTrue(estimate, estimate.contains("STEP CARD ->1.0000000000\t3.0000000000\t3.0000000000"));
		String deleted = statInfo.deleteXmlStats(tx, "/sample.xml", XTCestimatorType.ps, null);
		assertTrue(deleted, deleted.contains("successfully removed"));
	}

	/** the cardinality of the last step in the text of an estimate */
	private static double lastStepCard(String estimate) {
		String line = estimate.substring(estimate.indexOf("STEP CARD ->") + "STEP CARD ->".length());
		String[] cards = line.substring(0, line.indexOf('\n')).trim().split("\t");
		return Double.parseDouble(cards[cards.length - 1]);
	}

	/** builds the structure of /library.xml and checks its estimates of //book, /library/book/author and //title */
	private void assertEstimates(XTCestimatorType type, String aux, double... cards) throws Throwable {
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		statInfo.runXmlStats(tx, "/library.xml", type, false, null);
		String[] paths = { "//book", "/library/book/author", "//title" };
		for (int i = 0; i < paths.length; i++) {
			String estimate = statInfo.estimate(tx, "/library.xml", type, null, aux, paths[i]);
			assertEquals(type + " " + paths[i] + "\n" + estimate, cards[i], lastStepCard(estimate), 0.0);
		}
	}

	/**
	 * Every estimator (EXPE) on one document of 120 books with 180 authors and 3 magazines with
	 * titles: a descendant path, a rooted path (shorter than or as long as the Markov table's
	 * paths) and a descendant path under two parents.
	 */
	@Test
	public void everyEstimator() throws Throwable {
		StringBuilder xml = new StringBuilder("<library>");
		for (int i = 0; i < 120; i++)
			xml.append("<book><title>T</title><author>A</author>" + (i % 2 == 0 ? "<author>B</author>" : "")
					+ "</book>");
		for (int i = 0; i < 3; i++)
			xml.append("<magazine><title>M</title></magazine>");
		xml.append("</library>");
		metaDataMgr.putDocument(tx, new PutInfoObject("", "/library.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER),
				new DocumentParser(xml.toString()));
		assertEstimates(XTCestimatorType.pswt, "textmethod=path_selectivity", 120, 180, 123);
		assertEstimates(XTCestimatorType.lh, "", 120, 180, 123);
		assertEstimates(XTCestimatorType.mt, "", 120, 180, 123);
		// XSEED does not visit kernel nodes estimated below its threshold of 100: the magazines' titles
		assertEstimates(XTCestimatorType.xseed, "", 120, 180, 120);
	}

	/** the estimate of a path on a document put from the given text */
	private String estimate(String xml, XTCestimatorType type, String path) throws Throwable {
		metaDataMgr.putDocument(tx, new PutInfoObject("", "/small.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER),
				new DocumentParser(xml));
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String built = statInfo.runXmlStats(tx, "/small.xml", type, false, null);
		assertTrue(built, built.contains("successfully built"));
		return statInfo.estimate(tx, "/small.xml", type, null, "", path);
	}

	/** the bloom histogram (built on the PS tree) of a document with fewer than four distinct paths */
	@Test
	public void bloomHistogramOfFewPaths() throws Throwable {
		estimate("<a><b/></a>", XTCestimatorType.ps, "/a/b");
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String built = statInfo.runXmlStats(tx, "/small.xml", XTCestimatorType.bloom, false, null);
		assertTrue(built, built.contains("successfully built"));
		String estimate = statInfo.estimate(tx, "/small.xml", XTCestimatorType.bloom, null, "", "/a/b");
		assertEquals(estimate, 1.0, lastStepCard(estimate), 0.0);
	}

	/** UNXS on a descendant path whose name does not occur in the document */
	@Test
	public void exsumOfMissingName() throws Throwable {
		String estimate = estimate("<a><b/></a>", XTCestimatorType.exsum, "//c");
		// the estimate stops at its first zero step and lists no step
		assertTrue(estimate, estimate.contains("QUERY: //c\n") && estimate.contains("STEP CARD ->\n"));
	}

	/** XSEED on elements nested in elements of the same label (recursion level 1) */
	@Test
	public void xseedUnderRecursion() throws Throwable {
		StringBuilder xml = new StringBuilder("<r>");
		for (int i = 0; i < 150; i++)
			xml.append("<s><s><t/></s></s>");
		xml.append("</r>");
		String estimate = estimate(xml.toString(), XTCestimatorType.xseed, "/r/s/s");
		assertEquals(estimate, 150.0, lastStepCard(estimate), 0.0);
		estimate = metaDataMgr.getXtcStatInfo().estimate(tx, "/small.xml", XTCestimatorType.xseed, null, "", "/r/s/s/t");
		assertEquals(estimate, 150.0, lastStepCard(estimate), 0.0);
	}

	/** the Markov table of paths of one step (maxpath 1) on a path of two steps */
	@Test
	public void markovTableOfSingleSteps() throws Throwable {
		estimate("<a><b/><b/></a>", XTCestimatorType.ps, "/a/b");
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		String params = "method=full:maxpath=1:budget=2";
		statInfo.runXmlStats(tx, "/small.xml", XTCestimatorType.mt, false, params);
		String estimate = statInfo.estimate(tx, "/small.xml", XTCestimatorType.mt, params, "", "/a/b");
		assertEquals(estimate, 2.0, lastStepCard(estimate), 0.0);
	}

	/** a singleton bucket of a vocid above 32767 written and read back */
	@Test
	public void singletonBucketOfLargeVocidReadBack() throws Throwable {
		SingletonBucket bucket = new SingletonBucket(new PSPlainNode(null, 40000, 3, null));
		assertEquals(40000, new SingletonBucket(bucket.toByteArray()).vocid);
	}

	/** LH on a step with a predicate, whose own step is estimated below the outer one */
	@Test
	public void levelHistogramOfPredicate() throws Throwable {
		estimate("<a><b><c/></b><b><c/></b></a>", XTCestimatorType.ps, "/a/b");
		XTCstatInfo statInfo = metaDataMgr.getXtcStatInfo();
		statInfo.runXmlStats(tx, "/small.xml", XTCestimatorType.lh, false, null);
		String estimate = statInfo.estimate(tx, "/small.xml", XTCestimatorType.lh, null, "", "/a/b[c]");
		assertEquals(estimate, 2.0, lastStepCard(estimate), 0.0);
	}

	/** a text node of the PSWT synopsis read back from its stream keeps its vocid, child and words */
	@Test
	public void pathSynopsisTextNodeReadBack() throws Throwable {
		PSTextNode root = new PSTextNode(null, 7);
		root.insertChildNode(root.newChild(8, root));
		root.addText("word");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(root);
		out.flush();
		PSTextNode read = (PSTextNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(7, read.getVocid());
		assertEquals(8, read.getChildren().get(0).getVocid());
		assertTrue(read.containsWord("word"));
	}
}
