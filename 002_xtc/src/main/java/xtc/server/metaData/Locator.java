/*
 * Holds the metadata of one stored document: its root page, name, path synopsis page, and the
 * managers and compressor it uses. It also holds index, statistics and virtual-index views built
 * from the document root node. Two locators are equal when their root pages are equal, and the
 * hash code follows the same rule. The path synopsis manager is always taken from the node manager
 * passed in. Index and virtual-index structures are built on first request, while statistics are
 * rebuilt on every request.
 */
package xtc.server.metaData;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.metaData.masterDocument.Statistics;
import xtc.server.metaData.masterDocument.VirtualIndexes;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;

public class Locator {

	/**
	 * Cache.addLocator adds this estimate to its directory estimate and admits a locator only
	 * while the sum stays under the cache size times 4096.
	 */
	public final static int OBJECT_SIZE = 150;

	/**
	 * Identifies the document: equals, hashCode and getID all read it, so it must be set before
	 * any of them is used; the first two constructors leave it null.
	 */
	private PageID rootPage;

	/**
	 * Indexes <br>
	 * <br>
	 * The document's indexes.
	 */
	private Indexes indexes = null;

	private final XTCnodeMgr nodeMgr;

	private final PathSynopsisMgr pathSynopsisMgr;

	private final TextCompressor textCompressor;

	private final DictionaryMgr dictionary;

	/*
	 * Statistics info
	 */
	private Statistics statistics;
	
	/*
	 * Statistics Content Handler
	 */
	private StatisticsContentHandler sch = null;
	
	/*
	 * Statistics on the indexes
	 */
	private IndexStatistics indexStatistics = null;
	
	/*
	 * Location of the statistics content handler
	 */
	private PageID schPageID = null;

	/*
	 * Virtual Indexes
	 */
	private VirtualIndexes virtualIndexes;
	
	/*
	 * Document root node
	 */
	private XTCnode docNode = null;
	
	/*
	 * Document Name
	 */
	private String name = "";
	
	/**
	 * A non-null page means the document has a path synopsis, as hasPathSynopsis reports.
	 */
	private PageID psIdx;

	/**
	 * A flag rather than a null check, so the Indexes built on the first call are returned from
	 * then on, even if docNode was null then and is set later.
	 */
	private boolean indexesInitialized = false;

	public Locator(XTCnodeMgr nodeMgr, DictionaryMgr dictionary,
			TextCompressor textCompressor) {
		this.nodeMgr = nodeMgr;
		this.textCompressor = textCompressor;
		this.dictionary = dictionary;
		this.pathSynopsisMgr = nodeMgr.getPathSynopsisMgr();
	}

	public Locator(XTCnodeMgr nodeMgr, DictionaryMgr dictionary, TextCompressor textCompressor, String name) {
		this(nodeMgr, dictionary, textCompressor);		
		this.name = name;
	}

	/**
	 * Takes the compressor before the dictionary, the reverse of the other two constructors;
	 * CatalogMgr02 calls this one with a null compressor and a null root node.
	 */
	public Locator(XTCnodeMgr nodeMgr, TextCompressor textCompressor, DictionaryMgr dictionary, String name, XTCnode docNode, PageID rootPage) {
		this(nodeMgr, dictionary, textCompressor, name);
		this.rootPage = rootPage;
		this.docNode = docNode;
	}

	/**
	 * Synchronized, so concurrent first calls build a single Indexes; it is filled from the
	 * transaction only when a root node is known.
	 */
	public synchronized Indexes getIndexes(final XTCtransaction ctransaction)
			throws XTCexception {
		if (!indexesInitialized) {
			indexes = new Indexes(docNode, nodeMgr);
			if (docNode != null) {
				indexes.update(ctransaction);
			}
			indexesInitialized = true;
		}
		return indexes;
	}

	public PageID getRootPageID() {
		return rootPage;
	}

	public void setRootPageID(PageID id) {
		this.rootPage = id;
	}

	public PathSynopsisMgr getPathSynopsisMgr() {
		return pathSynopsisMgr;
	}

	public DictionaryMgr getDictionary() {
		return dictionary;
	}

	public TextCompressor getTextCompressor() {
		return textCompressor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean hasPathSynopsis() {
		return psIdx != null;
	}

	@Deprecated
	public int getID() {
		// Throws NullPointerException while rootPage is unset.
		return rootPage.value();
	}

	public PageID getPsIdx() {
		return psIdx;
	}

	public void setPsIdx(PageID psIdx) {
		this.psIdx = psIdx;
	}

	
	/**
	 * Returns this document's statistics.
	 */
	public Statistics getStatistics(final XTCtransaction ctransaction) throws XTCexception
	{
		// Builds a fresh Statistics on every call and overwrites the field, so a value given to
		// setStatistics lasts only until the next call.
		statistics = new Statistics(ctransaction, docNode, nodeMgr);
		if (docNode != null) { 
			statistics.update(ctransaction);
		}
		return statistics;
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}
	
	
	public VirtualIndexes getVirtualIndexes(final XTCtransaction ctransaction)
	throws XTCexception
	{
		// initialize index structure
		if (virtualIndexes == null) {
			virtualIndexes = new VirtualIndexes(docNode, nodeMgr);
			if (docNode != null) {
				virtualIndexes.update(ctransaction);
			}
		}
		return virtualIndexes;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the root page is compared, so two locators with different names but the same root
		// page count as equal.
		return (obj != null && rootPage.equals(((Locator)obj).getRootPageID()));
	}
	
	@Override
	public int hashCode() {
		// Must stay consistent with equals, since both depend only on the root page.
		return rootPage.hashCode();
	}

	public void setDocNode(XTCnode node) 
	{
		this.docNode = node;
	}
	
	/**
	 * @return the schPageID
	 */
	public PageID getStatisticsContentHandlerPageID() {
		return schPageID;
	}

	/**
	 * @param schpageID the schPageID to set
	 */
	public void setStatisticsContentHandlerPageID(PageID schpageID) {
		this.schPageID = schpageID;
	}

	/**
	 * @return the sch
	 */
	public StatisticsContentHandler getStatisticsContentHandler() {
		return sch;
	}

	/**
	 * @param sch the sch to set
	 */
	public void setStatisticsContentHandler(StatisticsContentHandler sch) {
		this.sch = sch;
	}

	/**
	 * @return the indexStatistics
	 */
	public IndexStatistics getIndexStatistics() {
		return indexStatistics;
	}

	/**
	 * @param indexStatistics the indexStatistics to set
	 */
	public void setIndexStatistics(IndexStatistics indexStatistics) {
		this.indexStatistics = indexStatistics;
	}
	
}
