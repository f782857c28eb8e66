package xtc.server.metaData.manager;

import antlr.ANTLRException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import xtc.driver.PutInfoObject;
import xtc.driver.PutInfoObject.COMPRESSION_TYPE;
import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.TYPE;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition.STATE;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.AIEvent;
import xtc.server.docStatInfo.XTCstatInfo;
import xtc.server.docStatInfo.XTCstatInfo01;
import xtc.server.metaData.Locator;
import xtc.server.metaData.masterDocument.Directory;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.XTCnodeMgr02;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.ResourceManagerHook;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;
import xtc.server.util.compression.TextCompressor;
import xtc.server.util.compression.TextCompressorBuilder;
import xtc.server.xmlSvc.XTCxpathExpression;
import xtc.server.xmlSvc.XTCxpathProcessor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.QueryOptimizer01;
import xtc.server.xmlSvc2.QueryOptimizer02;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XQueryResult.ResultType;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.XTCxqueryProcessor;
import xtc.server.xmlSvc2.XTCxqueryProcessor01;
import xtc.server.xmlSvc2.XTCxqueryProcessor02;

/**
 * This class implements the MetaData Manager.
 * It is responsible for all catalog-oriented methods.
 */
public class MetaDataMgr01 implements MetaDataMgr {
	
	/*** Manager of server components ***/
	
	/** Transaction Manager. */
	protected XTCtaMgr taMgr;
	/** Buffer Manager, needed for direct manipulation. */
	protected BufferManager bufferManager;
	/** XTC Node manager */
	protected XTCnodeMgr nodeMgr;
	/** XTC Catalog Manager */
	protected CatalogMgr catalogMgr;
	/** XTC Path Synopsis Manager */
	protected PathSynopsisMgr pathSynopsisMgr;
	/** XTC Dictionary Manager */
	protected DictionaryMgr dictionary;
	/** Builder for loading and creating text compressors */
	protected TextCompressorBuilder compressorBuilder;
	/** XTC Cache Manager */
	protected Cache cache;
	
	/*** Configuration parameters ***/
	
	/** Max size of the cache for locating node ReferenceObjects. */
	private int maxCacheSize = 1000;
	
	/** Whether the metadata manager should fill the index cache initially */
	private boolean eagerIndexes = false;
	
	/*** Miscellaneous ***/
	
	/** The location in which the information about stored documents is saved. */
	private Locator masterDocLoc = null;

	/**
	 * XTC Statistics Information
	 * */
	private XTCstatInfo xtcStatInfo = null;
	
	/**
	 * The manager that contains AI related routines
	 */
	private AutoIndexManager autoIndexMgr;
	
	/** The factory object for transformers of XSLT style sheets. */
	private TransformerFactory transformerFactory = null;
	
	/** The XTC XPath processor. */
	private XTCxpathProcessor xtcXPathProcessor = null;
	/** The XTC XQuery processor. */
	private XTCxqueryProcessor xtcXQueryProcessor = null; 
	
	/* ***********************************************************************
	 * Constructor
	 * **********************************************************************/
	
	/**
	 * Constructs a new instance of the meta data manager.
	 * 
	 * @param taMgr
	 *            An instance of {@link XTCtaMgr}
	 * @param bufferManager
	 *            An instance of {@link BufferManager}
	 */
	public MetaDataMgr01(XTCtaMgr taMgr, BufferManager bufferManager) {
		this.taMgr = taMgr;
		this.bufferManager = bufferManager;
		// The dictionary is created before the node manager and catalog manager, which both take
		// it or rely on it. The path synopsis manager comes from the node manager, not a new
		// instance.
		dictionary = new DictionaryMgr03(bufferManager);
		nodeMgr = new XTCnodeMgr02(taMgr, bufferManager, this);
		catalogMgr = new CatalogMgr02(bufferManager, dictionary, nodeMgr);
		pathSynopsisMgr = nodeMgr.getPathSynopsisMgr();
		compressorBuilder = new TextCompressorBuilder(bufferManager);
		initCache();

		xtcStatInfo = new XTCstatInfo01(nodeMgr, this, bufferManager);
		autoIndexMgr = new AutoIndexManager(this, nodeMgr, taMgr);

		transformerFactory = TransformerFactory.newInstance();
		xtcXPathProcessor = new XTCxpathProcessor(nodeMgr);
		
		// Config values 0 to 3 pick the XQuery processor. Any other value leaves it null.
		switch(Config.getInteger("xtc.server.xmlSvc.XTCxqueryProcessor.version")){
		case 0:
			xtcXQueryProcessor = new XTCxqueryProcessor01(this, nodeMgr, nodeMgr.getIndexManager(), autoIndexMgr);
			break;
		case 1:
			xtcXQueryProcessor = new QueryOptimizer01(this, nodeMgr, nodeMgr.getIndexManager());
			break;
		case 2:
			xtcXQueryProcessor = new XTCxqueryProcessor02(this, nodeMgr, nodeMgr.getIndexManager(), autoIndexMgr);
			break;
		case 3:
			xtcXQueryProcessor = new QueryOptimizer02(this, nodeMgr, nodeMgr.getIndexManager(), autoIndexMgr);
			break;
		}
	}
	
	/**
	 * Checks the config and initializes the meta data cache
	 */
	protected void initCache() {
		// The size is counted in 4 KB pages, as the warning text states. Values below 2 or above
		// 100000 only raise a warning, and the cache is built anyway.
		maxCacheSize = Config.getInteger("xtc.server.metaData.metaDataMgr.maxCacheSize");
		eagerIndexes =	Config.getInteger("xtc.server.metaData.metaDataMgr.cacheStrategy") > 0;
		
		if (maxCacheSize < 2 || maxCacheSize > 100000) {
			XTCdiagMgr.addWarning(
					27,
					1,
					"Questionable cache size for MetaDataMgr "+maxCacheSize+" x 4KB pages.");
		}
		
		cache = new Cache(maxCacheSize, taMgr);
		
		// An initial fill is tried only for a size above 1; a failing fill is reduced to a warning
		// so startup continues.
		if (maxCacheSize > 1) {
			try {
				cache.initialFill(Config.getInteger("xtc.server.metaData.metaDataMgr.maxInitialCacheFill"));
			} catch (Throwable e) {
				XTCdiagMgr.addWarning(
						27,
						2,
						"Could not initially fill meta data cache "+e.getLocalizedMessage());				
			}
		}
	}
	
	/* ***********************************************************************
	 * Supporting methods
	 * **********************************************************************/	

	/* ***********************************************************************
	 * XPath evaluation
	 * **********************************************************************/
	
	/**
	 * Try to find locator by its ID, that is the document number of the
	 * referenced document.
	 * 
	 * @param transaction
	 *            The target transaction for invoking this method.
	 * @param docNo
	 *            The document number of the locator to search for.
	 * @throws XTCexception
	 *             A document specific error while looking for the locator.
	 */
	private Locator findLocator(XTCtransaction transaction, int docNo)
			throws XTCexception {
		return findLocatorRecursively(transaction, docNo, "/xtc/dir" );		
	}
	
	/**
	 * Try to find locator by the stored name of the referenced document.
	 * 
	 * @param transaction
	 *            The target transaction for invoking this method.
	 * @param storedName
	 *            The stored name of the document to search for.
	 * @throws XTCexception
	 *             A document specific error while looking for the locator.
	 */
	private Locator findLocator(XTCtransaction transaction, String storedName)
	throws XTCexception {
		return findLocatorRecursively(transaction, -1, storedName);
	}
	
	/**
	 * Searches the master document for a document entry, either by document
	 * number below the given path or by stored name, descending into
	 * subdirectories if nothing is found, and caches the resulting locator.
	 * 
	 * @param transaction
	 * @param docNo
	 * @param storedName
	 * @return the locator found, or null
	 * @throws XTCexception
	 */
	private Locator findLocatorRecursively(XTCtransaction transaction, int docNo, String storedName)
	throws XTCexception {
		// Two modes share this method. When docNo > 0, storedName is not a document name but an
		// XPath prefix of a directory element (starting at /xtc/dir), and doc children are matched
		// by their id attribute. Otherwise storedName is a stored document path resolved by name.
		// When nothing matches, the method descends into every dir child and returns the first
		// hit, or null after all subdirectories are searched.
		XTCnode node = null;
		String path = null;
		Locator result = null;		
		
		// Name lookups arrive here with docNo -1, so this check picks the mode.
		if (docNo > 0) {					
			// Locate the node in the XML representation for the new locator.
	   		XTCxpathExpression xpathExpr = new XTCxpathExpression(storedName 
					+"/doc[./@"+"id"+"='"+String.valueOf(docNo)+"']");
	   		ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
	   		if (matches.size()>0) {
	   			node = matches.get(0);
	   		}			
		} else {
			String dirPath = getXPathStringForDirectory(storedName);
			String filename = getXPathStringForFilename(storedName);
			
			XTCxpathExpression xpathExpr = new XTCxpathExpression(dirPath+"/"+filename);
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
			if (matches.size()>0) {
				node = matches.get(0);
			}
		}

		if (node != null) {
			String name = "";
			
			// Prepare attribute nodes of the corresponding "doc" node.
   			int psidx = -1;
   			XTCnode attNode = nodeMgr.getAttribute(transaction, node, "pathsynopsis");
   			if (attNode != null) {
   				// The pathsynopsis attribute is optional. Without it psidx stays -1 and no path
   				// synopsis index is set on the locator below.
   				psidx = Integer.valueOf(attNode.getValue());
   			}
   			
   			attNode = nodeMgr.getAttribute(transaction, node, "name");
   			// The name attribute is read without a null check, so every doc entry is expected to
   			// carry one.
   			path = "/"+attNode.getValue();
   			
   			PageID compressionIdx = null;
   			int compression = 0;
   			COMPRESSION_TYPE compressionType = null;
   			attNode = nodeMgr.getAttribute(transaction, node, "compression");
   			if (attNode != null) {
   				// The compression attribute has three cases, matching what putDocument writes. A
   				// value of -1 means no compression. A value of 0 means the compressor was built
   				// for this document, and its page and type are in compressionIdx and type. Any
   				// other value is itself the page ID of a reused compressor, whose type is looked
   				// up in the compression dictionary.
   				compression = Integer.valueOf(attNode.getValue());
   				if( compression == 0 ){
   					attNode = nodeMgr.getAttribute(transaction, node, "compressionIdx");
   					if( attNode != null ){
   						compressionIdx = new PageID(Integer.valueOf(attNode.getValue()));
   					} else {
   						compressionIdx = null;
   					}
   					attNode = nodeMgr.getAttribute(transaction, node, "type");
   			        if (attNode != null) {
   			        	if (attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.HUFFMAN))) {
   			        		compressionType = COMPRESSION_TYPE.HUFFMAN;
   			        	} else if (attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.WORDBOOK))) {
   			        		compressionType = COMPRESSION_TYPE.WORDBOOK;
   			        	} else if (attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.WORDBOOKES))) {
   		        			compressionType = COMPRESSION_TYPE.WORDBOOKES;
   		        		} else {
   			        		// A type value other than the three known compressor types is treated
   			        		// as a corrupt catalog entry rather than being ignored.
   			        		throw new XTCexception(getClass().getName()+" findLocatorRecursively:"+" invalid compressorType="
   			        				+attNode.getValue());
   			        	}
   			        }
   				} else if( compression != -1){
   					compressionIdx = new PageID(compression);   
   					compressionType = getTextCompressorType(transaction, compressionIdx);
   				}
   			}   				
   			
   			// The id attribute holds the root page number of the document and becomes the
   			// locator's identity. It is parsed without a null check.
   			int docIdRef = Integer.parseInt(
   					nodeMgr.getAttribute(transaction, node, "id").getValue());
   			
   			TextCompressor textCompressor = null;
   			// A compressor is attached only when a page is known. getTextCompressor serves it from
   			// the cache when possible, so documents sharing one compressor page share one
   			// instance.
   			if( compressionIdx != null) {
   				// fix decompressor for current document
   				if(compressionType == null){
   					compressionType = getTextCompressorType(transaction, compressionIdx);
	   			}
   				textCompressor = getTextCompressor(transaction, compressionIdx, compressionType);
   			} 
   			result = new Locator(nodeMgr, textCompressor, dictionary, path, node, new PageID(docIdRef));
   			
   			if (psidx > -1) {
   				result.setPsIdx(new PageID(psidx));
   			}
   			
   			attNode = nodeMgr.getAttribute(transaction, node, "statistics");
   			if( attNode != null ) {
   				int pageNo = Integer.parseInt(attNode.getValue());
   				result.setStatisticsContentHandlerPageID(new PageID(pageNo));
   			}
   			// Index statistics are rebuilt only when a size attribute exists. The card, height,
   			// leaves, pages and pointers attributes are each optional, and the state is set to
   			// STABLE because they come from persisted values.
   			attNode = nodeMgr.getAttribute(transaction, node, "size");
   			if( attNode != null ) {
   				IndexStatistics tmpStats = new IndexStatistics(TYPE.DOCUMENT);
   				tmpStats.setState(STATE.STABLE);
   				long tmpSize = Long.parseLong(attNode.getValue());
   				tmpStats.setIdxSize(tmpSize);
   				
   				attNode = nodeMgr.getAttribute(transaction, node, "card");
   				if( attNode != null) {
   					long tmpCard = Long.parseLong(attNode.getValue());
   					tmpStats.setIndexTuples(tmpCard);
   				}
   				attNode = nodeMgr.getAttribute(transaction, node, "height");
   				if( attNode != null) {
   					int tmpHeight = Integer.parseInt(attNode.getValue());
   					tmpStats.setIndexHeight(tmpHeight);
   				}
   				attNode = nodeMgr.getAttribute(transaction, node, "leaves");
   				if( attNode != null) {
   					int tmpLeaves = Integer.parseInt(attNode.getValue());
   					tmpStats.setIndexLeaveCount(tmpLeaves);
   				}
   				attNode = nodeMgr.getAttribute(transaction, node, "pages");
   				if( attNode != null) {
   					int tmpPages = Integer.parseInt(attNode.getValue());
   					tmpStats.setPageCount(tmpPages);
   				}
   				attNode = nodeMgr.getAttribute(transaction, node, "pointers");
   				if( attNode != null) {
   					long tmpPointers = Long.parseLong(attNode.getValue());
   					tmpStats.setIndexPointers(tmpPointers);
   				}
   				result.setIndexStatistics(tmpStats);
   			}
   			
			// to avoid a complete label traversal - if path is known (look-ups by number pass a
			// catalog XPath prefix as storedName, not a path)
			if( docNo <= 0	){
				path = storedName;
			} else {
				// climb up to the root and collect names // TODO: very costly !!!
				while (node.getDeweyID().getLevel() > 2) {	
					node = nodeMgr.getParentNode(transaction, node);		
					attNode = nodeMgr.getAttribute(transaction, node, "name");
					path = "/"+attNode.getValue()+path;
				}
			}

			// The cache may return an existing locator for the same path, so the returned object
			// replaces the freshly built one.
			result = cache.addLocator(result, path);
			// The entry leaves the cache when this transaction rolls back, as the document may be
			// one the transaction stored and the rollback removes.
			deleteFromCacheOnAbort(transaction, path, result);
		} else {
			// not a file - might be a (sub) directory, look for it and scan it recursively 
			node = null;
			
			// This is reached both for a path that is not a document and for a docNo not found at
			// this directory level. Each subdirectory name is escaped with toXPathLiteral so names
			// with quotes still form valid predicates.
			path = storedName+"/dir";
			XTCxpathExpression xpathExpr = new XTCxpathExpression(path);
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
			if (matches.size()>0) {
				Iterator<XTCnode> iter = matches.iterator();
				while (iter.hasNext()) {
					node = iter.next();
					
					// Prepare attribute nodes of the corresponding "dir" node.
					XTCnode attNode = nodeMgr.getAttribute(transaction, node,"name");
					if (attNode != null) {
						result = findLocatorRecursively(transaction, docNo,
								path+"[@"+"name"+"="+toXPathLiteral(attNode.getValue())+"]");
						// The search stops at the first subdirectory that yields a locator.
						// Lookups by docNo therefore cost a full tree walk in the worst case.
						if( result != null	){
							break;
						}
					}
				}
			}
		}
		
		return result;		
	}
		
	/**
	 * Try to find document by a valid stored name or class name. A valid name is if more than root directory separator is used. 
	 * 
	 * @param transaction
	 *            The target transaction for invoking this method.
	 * @param storedName
	 *            The stored name of the document to search for.
	 * @param isClassName
	 *            Whether the name denotes a collection class document.
	 * @throws XTCexception
	 *             A document specific error while looking for the document.
	 */
	private XTCnode findDocument(XTCtransaction transaction, String storedName, boolean isClassName)
	throws XTCexception {
		XTCnode result = null;
		
		// An empty name is rejected because the XPath helpers would then resolve to the root
		// directory instead of a document.
		if( storedName.equals("") ) {
			throw new XTCexception("MetaDataMgr01 [findDocument]: Stored name not specified.");
		}
		
		String collectionPath = getXPathStringForDirectory(storedName);
		String docName = getXPathStringForFilename(storedName);
		ArrayList<XTCnode> matches = null;
		
		// if a class name has been provided
		if( isClassName ){
			// Entity class entry found: modify XPath expression.
			XTCxpathExpression xpathExpr = new XTCxpathExpression(collectionPath 
					+"/"+"class"+"/"+docName);
			matches = executeXPath(transaction, masterDocLoc, xpathExpr);
		} else {
			// Regular document entry found.
			XTCxpathExpression xpathExpr = new XTCxpathExpression(collectionPath+"/"+docName);
			matches = executeXPath(transaction, masterDocLoc, xpathExpr);
		}
		if (matches.size()>0) {
			result = matches.get(0);
		}
		
		return result;		
	}

		/** @see MetaDataMgr */
	@Override
	public Locator getLocator(XTCtransaction transaction, String storedName) 
		throws XTCexception {
		// The master document is never looked up in its own catalog; both spellings of its name
		// return the locator set up in start().
		if( storedName.equals("_master.xml") || storedName.equals("/"+"_master.xml") ) {
			return masterDocLoc;
		} else {
			if( storedName.equals("") ) {
				throw new XTCexception("MetaDataMgr01 [getLocator]: Stored name not specified.");
			}
			
			// The cache is consulted first. Only a miss falls back to the XPath search, which also
			// fills the cache.
			Locator result = cache.getLocator(storedName);
			if( result != null ) {
				return result;
			} else {
				result = findLocator(transaction, storedName);
				return result;
			}
		}
	}

	/** @see MetaDataMgr */
	@Override
	public Locator getLocator(XTCtransaction transaction, int docNo) 
	throws XTCexception {

		// The master document is recognised by its root page number, which is the value written
		// into its own id attribute in start().
		if( docNo == masterDocLoc.getRootPageID().value() ) {
			return masterDocLoc;
		} else {
			Locator result = cache.getLocator(new PageID(docNo));
			if( result != null ) {
				return result;
			} else {
				result =  findLocator(transaction, docNo);
				return result;				
			}
		}		
	}

	/** @see MetaDataMgr */
	@Override
	public String deleteIndex(XTCtransaction transaction, int indexID)
			throws XTCexception {

		// First, find the index definition node if any exists
		XQueryResult tempResult = executeXQuery(
				transaction,
				"doc(\"_master.xml\")//index[@id=\"" + String.valueOf(indexID)
						+ "\"]", ResultType.NODE, false);
		// getNodeResult is null when no index element has this id, so a missing index is reported
		// as a message, not an exception.
		XTCnode defNode = tempResult.getNodeResult();
		if (null == defNode) {
			// node not found
			return "No index definition with ID " + String.valueOf(indexID)
					+ " found";
		}

		// ascend through the ancestors to find the corresponding document node
		// to access the document locator object on which the index definition
		// is stored
		XTCnode docNode = nodeMgr.getParentNode(transaction, defNode);
		while (docNode != null && docNode.getName().compareTo("doc") != 0) {
			docNode = nodeMgr.getParentNode(transaction, docNode);
		}
		if (docNode == null || docNode.getName().compareTo("doc") != 0){
			throw new XTCexception(
					this.getClass().getName()
							+ " deleteIndex: Unable to locate corresponding document for index "
							+ String.valueOf(indexID));
		}
		// now, get the corresponding locator object via the pageID stored in the
		//document node's 'id' attribute
		XTCnode pageIDNode = nodeMgr.getAttribute(transaction, docNode, "id");
		if( pageIDNode == null ){
			throw new XTCexception(
					this.getClass().getName()
					+ " deleteIndex: Unable to locate corresponding document id attribute for index "
					+ String.valueOf(indexID));
		}
		
		// get the locator for the document containing this index object
		Locator loc = this.getLocator	(transaction, Integer.valueOf(pageIDNode.getValue()));
		// check if locator could be resolved
		if( loc == null ){
			throw new XTCexception(
					this.getClass().getName()
					+ " deleteIndex: Unable to locate corresponding document locator for index "
					+ String.valueOf(indexID));
		}

		// finally, remove the index object from the locator's regular and
		// virtual index configuration 
		loc.getIndexes(transaction).removeIndex(indexID);
		// Virtual index definitions are kept under the negated ID, so index 7 is also removed as
		// -7 from the virtual set.
		loc.getVirtualIndexes(transaction).removeIndex(-indexID);

		// delete node from catalog
		nodeMgr.delete(transaction, defNode);

		int deletionResult = nodeMgr.getIndexManager().deleteIndex(transaction, indexID);
		
		if (deletionResult == 1) {
			return "Index deletion successful";
		} else {
			return "Index deletion failed";
		}
	}

	/** @see MetaDataMgr */
	@Override
	public void rename(XTCtransaction transaction, 
			String oldStoredName, String newStoredName)
	throws XTCexception {
		if (oldStoredName.equals("")) {
			throw new XTCexception("MetaDataMgr01 [rename]: Old name not specified.");
		} else if (newStoredName.equals("")) {
			throw new XTCexception("MetaDataMgr01 [rename]: New name not specified.");
		} else if (nameExists(transaction, newStoredName)) {	
			throw new XTCexception("MetaDataMgr01 [rename]: The name "+newStoredName+" already exists.");
		} 
		else {
			// All three checks are made before any change, so an existing target name always
			// raises an exception.
			// Only the last token of the new name becomes the name attribute of the catalog
			// entry, so this renames in place and never moves a document to another directory.
			String newDocName = "";
			StringTokenizer t = new StringTokenizer(newStoredName, "/");
			while (t.hasMoreElements()) {
				newDocName = t.nextToken();
			}
			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(oldStoredName)
					+"/"+getXPathStringForFilename(oldStoredName));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
			if( matches.size() == 0 ) {
				throw new XTCexception("MetaDataMgr01 [rename]: Document "+oldStoredName+" does not exist.");
			}
			nodeMgr.setAttribute(transaction, matches.get(0), "name", newDocName);
			
			// The cached locator moves to the new name within its directory, and leaves the cache
			// when this transaction rolls back, so the next look-up reads the catalog.
			Locator loc = cache.getLocator(oldStoredName);
			if( loc != null ) {
				String oldPath = oldStoredName.lastIndexOf("/") == -1 ? "/"+oldStoredName : oldStoredName;
				String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")+1)+newDocName;
				cache.updateDocName(oldStoredName, loc, newPath);
				deleteFromCacheOnAbort(transaction, newPath, loc);
			}
		}
	}

	/**
	 * Takes the locator cached under path out of the cache when the transaction rolls back.
	 */
	private void deleteFromCacheOnAbort(XTCtransaction transaction, final String path, final Locator loc) {
		transaction.addHook(new ResourceManagerHook() {
			public void prepare(XTCtransaction transaction) {
			}
			public void abort(XTCtransaction transaction) {
				cache.delete(path, loc);
			}
		});
	}

	/** @see MetaDataMgr
	 * @throws XTCexception */
	@Override
	public boolean getIsElementless(XTCtransaction transaction, 
			int docNo) 
	throws XTCexception {
		Locator loc = getLocator(transaction, docNo);
		if (loc != null) {
			// The result is the locator's path synopsis flag, and a missing document is an error
			// rather than false.
			return loc.hasPathSynopsis();
		} else {
			throw new XTCexception("MetaDataMgr01 [getIsElementless]: Document "+docNo+" doesn't exists");
		}
	}
	
	/**
	 * Tests whether the given path denotes a directory of type collection.
	 * 
	 * @param transaction
	 * @param storedName
	 * @return true if the path is a collection
	 * @throws XTCexception
	 */
	private boolean isCollection(XTCtransaction transaction, String storedName) throws XTCexception {
		// if stored name only represents the root directory
		if (storedName == null || storedName.equals("")) {
			// Empty input and the root directory are never collections.
			return false;
		} else if (storedName.equals("/")) {
			return false;
		} else {
			// Add trailing slash in case the path is a collection only.
			String tempPath = storedName;
			// A trailing slash is appended so getXPathStringForDirectory treats the last token as
			// a directory, not a file.
			if (!tempPath.endsWith("/")) {
				tempPath += "/";
			}

			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(tempPath));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);

			// Return false if the path does not exist.
			if (matches.size() == 0) {
				return false;
			} else {
				// Check if the path denotes a collection.
				XTCnode result = matches.get(0);
				XTCnode attNode = nodeMgr.getAttribute(transaction, result,
						"type");
				if (attNode == null) {
					return false;
				} else {
					// Only a directory whose type attribute equals "collection" counts; a
					// directory without the attribute is a plain directory.
					return attNode.getValue().equals("collection");
				}
			}
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public boolean isDirectory(XTCtransaction transaction, String storedName) 
	throws XTCexception {
		// if stored name only represents the root directory
		if (storedName == null || storedName.equals("")) {
			return false;
		} else if (storedName.equals("/")) {
			// The root is always a directory here, although isCollection and isDocument return
			// false for it.
			return true;
		} else {
			// Add trailing slash in case the path is a collection only.
			String tempPath = storedName;
			if (!tempPath.endsWith("/")) {
				tempPath += "/";
			}
			
			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(tempPath));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			if( matches.size() == 0) {
				return false;
			} else { 
				return true;
			}
		}
	}
	
	/**
	 * Tests whether the provided name points to a regular document.
	 * 
	 * @param transaction
	 * @param storedName
	 * @return true if a regular document entry exists
	 * @throws XTCexception
	 */
	private boolean isNonCollectionDocument(XTCtransaction transaction, String storedName) 
	throws XTCexception {
 		if (storedName == null || storedName.equals("")) {
			return false;
		} else if (storedName.equals("/")) {
			return false;		
		} else {
			return findDocument(transaction, storedName, false) != null;
		}
	}
	
	/**
	 * Tests whether the provide document name points to a collection document or an element of a collection.
	 * 
	 * @param transaction
	 * @param storedName
	 * @return true if a collection class document entry exists
	 * @throws XTCexception
	 */
	private boolean isDocument(XTCtransaction transaction, String storedName) 
	throws XTCexception {
		
		if (storedName == null || storedName.equals("")) {
			// it's neither a document
			return false;
		} else if (storedName.equals("/")) {
			// it's not the root dir
			return false;		
		} else {
			// here we check against collection class documents
			return findDocument(transaction, storedName, true) != null;
		}
	}
	
	/**
	 * Tests whether the name is already used by a document, a directory or a collection document.
	 * 
	 * @param transaction
	 * @param name
	 * @return true if the name exists
	 * @throws XTCexception
	 */
	private boolean nameExists(XTCtransaction transaction, String name) 
	throws XTCexception {
		// A name is taken if it is a regular document, a directory, or a collection class
		// document, in that order of checks.
		return isNonCollectionDocument(transaction, name) || isDirectory(transaction, name) || isDocument(transaction, name);
	}
	
	/** @see MetaDataMgr
	 * @throws XTCexception */
	@Override
	public String getCollectionPath(XTCtransaction transaction, String collection) 
	throws XTCexception {
		// Prevent the case of empty path
		if( collection.equals("") ) {
			throw new XTCexception("MetaDataMgr01 [getCollectionPath]: Stored name not specified.");
		}
	
		XTCnode attNode = null;
		String pathAttValue = "";
		
		// Search XML catalog for path attribute of <collection> node.
		XTCxpathExpression xpathExpr = new XTCxpathExpression(
				getXPathStringForDirectory(collection)+"/@"+"path");
		ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
		if (matches.size()==0) {
			throw new XTCexception("MetaDataMgr01 [getCollectionPath]: Attribute path of <collection> element for specified collection not found in master document.");
		} else {
			attNode = matches.get(0);
			pathAttValue = attNode.getValue();
		}
		
		return pathAttValue;
	}

	private ArrayList<Locator> getCollectionClasses(XTCtransaction transaction, String collection) throws XTCexception {
		// if stored name only represents the root directory
		if (collection == null || collection.equals("")) {
			return new ArrayList<Locator>(0);
		} else if (collection.equals("/")) {
			return new ArrayList<Locator>(0);
		} else {
			// Add trailing slash in case the path is a collection only.
			String tempPath = collection;
			if (!tempPath.endsWith("/")) {
				tempPath += "/";
			}

			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(tempPath));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);

			// Return an empty list if the path does not exist.
			if (matches.size() == 0) {
				return new ArrayList<Locator>(0);
			} else {
				XTCnode result = matches.get(0);
				// An empty list is returned both when the path is missing and when it exists.
				return new ArrayList<Locator>();
			}
		}
	}
	
	
	@Override
	public ArrayList<XTCdeweyID> getDocumentsOfCollection(XTCtransaction transaction, String collection) 
	throws XTCexception {
		ArrayList<XTCdeweyID> result = new ArrayList<XTCdeweyID>(); 

		// search directory nodes
		XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(collection)
				+ "/"+"dir"+"/@" + "name"
				);
		ArrayList<XTCnode> dirNodes = executeXPath(transaction, masterDocLoc, xpathExpr);
		for (int i = 0; i < dirNodes.size(); i++) {
			// Directory names are appended directly to collection, so collection must end with a
			// slash to form valid child paths.
			String dirName = collection+nodeMgr.getValue(transaction, dirNodes.get(i)).getData()+"/";
			
			// search direct document nodes of the current dir
			XTCxpathExpression xpathExpr2 = new XTCxpathExpression(
					getXPathStringForDirectory(dirName)+"/"+"doc"+
						"/@" + "name");
			ArrayList<XTCnode> docNodes = executeXPath(transaction, masterDocLoc,	xpathExpr2);
			for (int j = 0; j < docNodes.size(); j++) {
				String docName =  dirName + nodeMgr.getValue(transaction, docNodes.get(j)).getData();
				
				// get the document's ID
				XTCxpathExpression xpathExpr3 = new XTCxpathExpression(
						getXPathStringForDirectory(docName)+"/"+getXPathStringForFilename(docName)
						+"/@" + "id");
				ArrayList<XTCnode> idRefNodes = executeXPath(transaction, masterDocLoc,	xpathExpr3);
				// The id attribute holds the root page reference and is parsed into a dewey ID;
				// every doc entry is expected to have one.
				XTCdeweyID deweyID = new XTCdeweyID(nodeMgr.getValue(transaction, idRefNodes.get(0)).getData());				

				// get information if the document is stored as a fragmented document
				XTCxpathExpression xpathExpr4 = new XTCxpathExpression(
						getXPathStringForDirectory(docName)+"/"+getXPathStringForFilename(docName)+"/@" + 
						"path-oriented");
				ArrayList<XTCnode> pathOrientedNodes = executeXPath(transaction, masterDocLoc,	xpathExpr4);
				boolean isElementLess = false;
				// A missing path-oriented attribute counts as false.
				if( pathOrientedNodes.size() > 0 ){
					isElementLess = new Boolean(nodeMgr.getValue(transaction, pathOrientedNodes.get(0)).getData());
				}
				deweyID.setStoredElementless(isElementLess);
				
				result.add(deweyID);
			}
		}
		return result;
	}

	/** @see MetaDataMgr */
	@Override
	public void delete(XTCtransaction transaction, String storedName) 
	throws XTCexception {
		// Only regular documents are deleted. Collections, collection documents and directories
		// always raise an exception.
		if( isNonCollectionDocument(transaction, storedName) ){
			if( storedName.equals("") ) {
				throw new XTCexception("MetaDataMgr01 [delete]: Name not specified.");
			}
			// Delete the locator in the map.
			Locator loc = getLocator(transaction, storedName);
			if (loc == null) {
				throw new XTCexception(getClass(), "delete",
						"could not find document `" + storedName + "'.");
			}
	
			// The index definitions are loaded before the document's storage is removed.
			loc.getIndexes(transaction);
			nodeMgr.deleteDocument(transaction, loc);
			autoIndexMgr.getCandidateHandler().removeLocator(loc);
	
			// check whether to handle a plain XML doc or a holistically handled entry
			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(storedName)
					+"/"+getXPathStringForFilename(storedName));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			if (matches.size()>0) {
				// Delete the locator with the old name.
				cache.delete(storedName, loc);	
				
				// then delete the meta data entry
				XTCnode result = matches.get(0);
				nodeMgr.delete(transaction, result);
			}
		} else if( isCollection(transaction, storedName)) {
			throw new XTCexception(getClass().getName()+"[delete] Deleting collections is not implemented yet.");
		} else if( isDocument(transaction, storedName)) {
			throw new XTCexception(getClass().getName()+"[delete] Deleting collection documents is not implemented yet.");
		} else {
			throw new XTCexception(getClass().getName()+"[delete] Deleting directories is not implemented yet.");
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public XTCnode createDirectory(XTCtransaction transaction, 
			String path, boolean makeCollection) 
	throws XTCexception {
		if( path.equals("") ) {
			// Provided path is empty.
			throw new XTCexception(getClass().getName()+"[createDirectory]: Directory not specified.");
		} else if( nameExists(transaction, path) ) {
			// Name already exists.
			throw new XTCexception(getClass().getName()+"[createDirectory]: Name "+path+" already exists.");
		} else {
			// A trailing slash is added so tokenizing yields the new directory as the last token.
			// For example /a/b gives the new name b and the parent /a/.
			if( path.charAt(path.length()-1) != '/' ) {
				// Append trailing slash to the path if it's not present.
				path += "/";
			}
			
			// Tokenize directory name and construct the absolute path.
			StringTokenizer t = new StringTokenizer(path,"/");
			ArrayList<String> nodes = new ArrayList<String>();
			while (t.hasMoreElements()) {
				nodes.add(t.nextToken());
			} 
			String newDirName = nodes.get(nodes.size()-1);
			String parentDirName = "";
			for (int i = 0; i < nodes.size()-1; i++) {
				parentDirName += "/"+nodes.get(i);
			}
			// The parent path keeps a trailing slash so the XPath helper resolves it as a
			// directory; a top-level directory gets parent "/" and so /xtc/dir.
			parentDirName += "/";
			
			XTCxpathExpression xpathExpr = new XTCxpathExpression(
					getXPathStringForDirectory(parentDirName));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			if( matches.size() == 0 ) {
				throw new XTCexception(getClass().getName()+"[createDirectory]: Directory "+parentDirName+" not found in master document.");
			} else {
				XTCnode parent = matches.get(0);
				// A new dir element is appended under its parent, with the name attribute as the
				// only key used by all path lookups.
				XTCnode newNode = this.nodeMgr.appendChild(transaction, parent, XTCnode.NODETYPE_ELEMENT, "dir");
				this.nodeMgr.setAttribute(transaction, newNode, "name", newDirName);
				if (makeCollection) {
					this.nodeMgr.setAttribute(transaction, newNode, "type", "collection");
				}
				return newNode;
			}
		}
	}

	/** @see MetaDataMgr */
	@Override
	public void removeDirectory(XTCtransaction transaction, 
			String path) 	throws XTCexception {
		if( path.equals("") ) {
			// Provided path is empty.
			throw new XTCexception(getClass().getName()+"[removeDirectory]: Directory not specified.");
		} else {						
			if( path.charAt(path.length()-1) != '/' ) {
				// Append trailing slash to the path if it's not present.
				path += "/";
			}
			
			XTCxpathExpression xpathExpr = new XTCxpathExpression(
					getXPathStringForDirectory(path));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			if( matches.size() == 0 ) {
				throw new XTCexception(getClass().getName()+"[removeDirectory]: Directory "+path+" doesnt exist.");
			} else {
				// Cached entries below the path are dropped before the catalog node goes, so no
				// cached locator refers to a removed directory.
				cache.deleteDir(path);
				this.nodeMgr.delete(transaction, matches.get(0));
			}
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public void renameDirectory(XTCtransaction transaction, 
			String oldPath, String newPath)
	throws XTCexception { 		
		if( oldPath.equals("") ) {
			throw new XTCexception(getClass().getName()+"[renameDirectory]: Old directory not specified.");
		} else if( newPath.equals("") ) {
			throw new XTCexception(getClass().getName()+"[renameDirectory]: New directory not specified.");
		} else if( nameExists(transaction, newPath) ) {	
			throw new XTCexception(getClass().getName()+"[renameDirectory]: The name "+newPath+" already exists.");
		} else {
			String oldDirName = null;
			String newDirName = "";
			Directory dir = null;
			Directory newDir = null;
			
			// The cache is keyed by the directory path without a trailing slash, while the XPath
			// lookup needs one; both forms are derived here.
			if( oldPath.charAt(oldPath.length()-1) != '/' ) {
				dir = cache.getDirectory(oldPath);
				oldPath += "/";
			} else {
				dir = cache.getDirectory(oldPath.substring(0,oldPath.length()-1));
			}
			
			if( newPath.charAt(newPath.length()-1) != '/' ) {
				newDir = cache.getDirectory(newPath);
				newPath += "/";
			} else {
				newDir = cache.getDirectory(newPath.substring(0,newPath.length()-1));
			}

			// A cached entry under the new name is refused even though nameExists passed, covering
			// names the cache still knows.
			if( newDir != null ) {
				// Check if the new directory name already exists.
				throw new XTCexception(getClass().getName()+"[renameDirectory]: The directory "+newPath+" does already exist (cache hit).");
			} else {
				// Get name of the new directory.
				StringTokenizer t = new StringTokenizer(newPath,"/");
				
				// Only the last path token becomes the new name attribute, so this renames in
				// place and never moves a directory to another parent.
				while( t.hasMoreElements() ) {
					newDirName = t.nextToken();
				}
				
				XTCxpathExpression xpathExpr = new XTCxpathExpression(
						getXPathStringForDirectory(oldPath));
				ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
				if( matches.size() == 0 ) {
					throw new XTCexception(getClass().getName()+"[renameDirectory]: Old directory "+oldPath+" does not exist.");
				} else {
					nodeMgr.setAttribute(transaction, matches.get(0), "name", newDirName);
					
					// Check if the old directory name exists in the cache.
					if( dir != null ) {
						// Cached paths are rewritten only when the old directory was cached.
						cache.updateDirName(transaction, oldPath, newPath);
					} 
				}
			}
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public String listDirectory(XTCtransaction transaction, 
			String path) throws XTCexception {	
		// Prevent the case of empty path
		if( path.equals("") ) {
			throw new XTCexception("MetaDataMgr01 [listDirectory]: Directory not specified.");
		} else {
			// Append a trailing slash in case it doesnt exist (as listDirectoryPlain does), so
			// the last name is taken as a directory, not as a file; "<dir>/*" stays as it is.
			if( !path.endsWith("/") && !path.endsWith("*") ) {
				path += "/";
			}
			StringWriter sw = new StringWriter(10000);
			int i, max;
		
			// Subdirectories
			XTCxpathExpression xpathExpr = new XTCxpathExpression(
					getXPathStringForDirectory(path)+"/"+"dir"+"/@"+"name");
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			max = matches.size();
			for (i=0; i<max; i++) {
				// The permission, owner, size and date columns are fixed text, giving an ls-like
				// layout; only the name varies.
				sw.write("drwxrwxrwx   1 xtc      group    1234567 Jan 01 01:00 "+matches.get(i).getValue()+"\n");
			}
		
			// Regular documents in this directory
			xpathExpr = new XTCxpathExpression(
					getXPathStringForDirectory(path)+"/"+"doc"+"/@"+"name");
			matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			max = matches.size();
			for (i=0; i<max; i++) {
				sw.write("-rwxrwxrwx   1 xtc      group    1234567 Jan 01 01:00 "+matches.get(i).getValue()+"\n");
			}
			
			// Collection entries in this directory
			xpathExpr = new XTCxpathExpression(
					getXPathStringForDirectory(path)+"/"+"class"+"/"+"doc"+"/@"+"name");
			matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
			max = matches.size();
			for (i=0; i<max; i++) {
				sw.write("-rwxrwxrwx   1 xtc      group    1234567 Jan 01 01:00 "+matches.get(i).getValue()+"\n");
			}
			
			return sw.toString();
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public ArrayList<String> listDirectoryPlain(XTCtransaction transaction, 
			String path, String type) throws XTCexception {	
		// Prevent the case of empty path
		if( path.equals("") ) {
			throw new XTCexception("MetaDataMgr01 [listDirectoryPlain]: Directory not specified.");
		} else {
			// Append a trailing slash in case it doesnt exist.
			if( !path.endsWith("/") ) {
				path += "/";
			}
			
			ArrayList<String> result = new ArrayList<String>(); 
			int i, max;
		
			// The type filter accepts "directory", "document" or "all". Collection class entries
			// appear only under "all", and any other value yields an empty list.
			if( type.equals("directory") || type.equals("all") ) {
				// Subdirectories
				XTCxpathExpression xpathExpr = new XTCxpathExpression(
						getXPathStringForDirectory(path)+"/"+"dir"+"/@"+"name");
				ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
				max = matches.size();
				for (i=0; i<max; i++) {
					result.add(matches.get(i).getValue());
				}
			}
		
			if( type.equals("document") || type.equals("all") ) {
				// Regular documents in this directory
				XTCxpathExpression xpathExpr = new XTCxpathExpression(
						getXPathStringForDirectory(path)+"/"+"doc"+"/@"+"name");
				ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
				max = matches.size();
				for (i=0; i<max; i++) {
					result.add(matches.get(i).getValue());
				}
			}
			
			if( type.equals("all") ) {			
				// Collection entries in this directory
				XTCxpathExpression xpathExpr = new XTCxpathExpression(
						getXPathStringForDirectory(path)+"/"+"class"+"/"+"doc"+"/@"+"name");
				ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
				max = matches.size();
				for (i=0; i<max; i++) {
					result.add(matches.get(i).getValue());
				}
			}
			
			return result;
		}
	}

	/** @see MetaDataMgr */
	@Override
	public PathSynopsisMgr getPathSynopsisMgr() {
		return pathSynopsisMgr;
	}
	
	/** @see MetaDataMgr */
	@Override
	public DictionaryMgr getDictionaryMgr() {
		return dictionary;
	}
	
	/**
	 * Returns catalog manager.
	 * 
	 * @return Catalog manager.
	 */
	@Override
	public CatalogMgr getCatalogMgr() {
		return catalogMgr;		
	}
	
	/** @see MetaDataMgr */
	@Override
	public XTCnodeMgr getNodeMgr() {
		return this.nodeMgr;		
	}

	/** @see MetaDataMgr */
	@Override
	public void shutdown() throws XTCexception {
		// The auto index manager is stopped before the catalog manager.
		autoIndexMgr.shutdown();
		catalogMgr.stopMgr();
	}
	
	/**
	 * Returns the text compressor stored at the given page, loading and caching it if necessary.
	 * 
	 * @param transaction
	 * @param pageID
	 * @param textCompressorType
	 * @return the text compressor, or null
	 */
	private TextCompressor getTextCompressor(XTCtransaction transaction, PageID pageID, COMPRESSION_TYPE textCompressorType) throws XTCexception {
		// Compressors are cached per page ID, so documents sharing one compressor page share one
		// instance.
		if (cache.containsCompressionTable(pageID)) {
			return cache.getCompressionTable(pageID);
		} else {
			// The type is looked up in the compression dictionary only when the caller does not
			// know it.
			if( textCompressorType == null ){
				textCompressorType = getTextCompressorType(transaction, pageID);
			}
			TextCompressor textCompressor = compressorBuilder.loadCompressor(transaction, pageID, textCompressorType);
			// Only a non-null compressor is cached, so a failed load is retried on the next call.
			if ( textCompressor != null ){
				// put new decompressor into decompressor cache
				cache.putCompressionTable(pageID, textCompressor);
			}
			return textCompressor;
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public void start(XTCtransaction transaction) throws XTCexception {

		// Start catalog manager.
		catalogMgr.start(transaction);	
		
		// start auto index manager
		autoIndexMgr.start();
		
		// No master locator in the catalog means a fresh database, which is bootstrapped here.
		// Otherwise the stored locator and vocabulary are reloaded.
		if (catalogMgr.getMasterDocLocator() == null) {
			// If the master document locator hasn't been serialized, we
			// bootstrap the system now.		
			try {
	
				// Creates the default vocabulary.
				int vocIdx = dictionary.createVocabulary(transaction);
				// The vocabulary is created and its index number recorded before the master
				// document is stored, since storing the document uses the dictionary.
				catalogMgr.setVocIdxNo(transaction, vocIdx);
	
				PutInfoObject putInfo = new PutInfoObject();		
				putInfo.setCntNo(0);
				putInfo.setTarget("_master.xml");
				
				// Construct locator for master document and store it.
				masterDocLoc = new Locator(nodeMgr, dictionary, null);
				// The locator's index sets are loaded before the document is stored into it.
				masterDocLoc.getIndexes(transaction);
				masterDocLoc.getVirtualIndexes(transaction);
				masterDocLoc.setStatisticsContentHandlerPageID(null);
				XTCdiagMgr.addWarning(27, 
						4, 
					"Master document statistics disabled as long as locator-oriented metadata storage is not working");
				
				// The master document starts as an xtc root holding empty users and dir elements;
				// the dir element is the root of all stored paths.
				nodeMgr.storeDocument(transaction, masterDocLoc, putInfo, new DocumentParser("<?xml version=\"1.0\"?><xtc><users/><dir/></xtc>"));
				
				// Persist the locator in the catalog in order to make it available	upon a subsequent restart.
				catalogMgr.setMasterDocLocator(transaction, masterDocLoc);
			} catch (DocumentException e) {
				throw new XTCexception(e);
			}
			
			// Create an entry to reference itself.
			XTCnode root = nodeMgr.getRootNode(transaction, masterDocLoc);
			ArrayList<XTCnode> children = nodeMgr.getChildNodes(transaction, root);
			XTCnode parent = null;
			Iterator<XTCnode> iter = children.iterator();
			while (iter.hasNext()) {
				XTCnode child = iter.next();
				// The type value 0 marks element nodes here; only the element named dir becomes
				// the parent of the self entry.
				if (child.getType() == XTCnode.NODETYPE_ELEMENT) {  
					// Stored name
					if (child.getName().equals("dir")) {
						parent = child;
						break;
					}
				}
			}
			
			// check whether the master document was stored correctly
			if (parent == null) {
				throw new XTCexception(getClass().getName()+" [referenceSelf] invalid master document");
			}
				
			// Add entry about new document to the master document catalog
			XTCnode newDocNode = nodeMgr.appendChild(transaction, parent, 
					XTCnode.NODETYPE_ELEMENT, "doc");
			nodeMgr.setAttribute(transaction, newDocNode, "name", "_master.xml");
			// The master document lists itself under the name _master.xml, with its root page as
			// the id that getLocator(int) checks against.
			nodeMgr.setAttribute(transaction, newDocNode, "id", masterDocLoc.getRootPageID().toString());
			if( masterDocLoc.hasPathSynopsis()) {
				nodeMgr.setAttribute(transaction, newDocNode, "path-oriented", "true");
				// also store PSIdx for future reference
				nodeMgr.setAttribute(transaction, newDocNode, "pathsynopsis", String.valueOf(masterDocLoc.getPsIdx().value()));
			}else{
				nodeMgr.setAttribute(transaction, newDocNode, "path-oriented", "false");
			}
		} else {	
			// Get locator for master document from the catalog.
			masterDocLoc = catalogMgr.getMasterDocLocator();	
			
			// Load existing vocabulary from disk to main memory.
			dictionary.loadVocabulary(transaction, catalogMgr.getVocIdxNo());
		}	
		
		// Locate node _master.xml in the XML representation in order to be able to update it.
		XTCnode node = null;
		// On both start paths the master document's own doc entry is found and attached to the
		// locator so it can be updated later.
		XTCxpathExpression xpathExpr = new XTCxpathExpression("xtc/dir/doc[./@name='_master.xml']");
		ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
		if (matches.size()>0) {
			node = matches.get(0);
			masterDocLoc.setDocNode(node);
		}

	}
	
	/*************************************************************************
	 * 								COMPRESSION
	 * ***********************************************************************/
	
	/**
	 * Determines the type of the text compressor registered with the given page ID.
	 * 
	 * @param transaction
	 * @param pageID
	 * @return the compressor type, NONE if no entry is found
	 * @throws XTCexception
	 */
	private  COMPRESSION_TYPE getTextCompressorType(XTCtransaction transaction, PageID pageID) throws XTCexception{
		
		// Locate the node in the XML representation of this dictionary.
		XTCnode result = cache.getCompressionRoot();
		// NONE is returned when no compression entry has this page ID.
		COMPRESSION_TYPE textCompressorType = COMPRESSION_TYPE.NONE;
		if (result == null) {
			// Build XML representation of dictionary.
			result = resolveUtilCompressionRoot(transaction);
		}
		// search correctCompressor
		ArrayList<XTCnode> children = nodeMgr.getChildNodes(transaction, result);
		XTCnode node = null;
		Iterator<XTCnode> iter = children.iterator();
		while (iter.hasNext()) {
			node = iter.next();
			XTCnode idxNode = nodeMgr.getAttribute(transaction, node, "id");
			// Entries are matched by their id attribute. A matching entry without a type is
			// skipped, and an unknown type is an error.
			if (idxNode != null && Integer.valueOf(idxNode.getValue()) == pageID.value()) {
				XTCnode attNode = nodeMgr.getAttribute(transaction, node, "type");
				if( attNode == null) {
					continue;
				}
				if( attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.WORDBOOK)) ){
					textCompressorType = COMPRESSION_TYPE.WORDBOOK;
				} else if ( attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.WORDBOOKES)) ){
					textCompressorType = COMPRESSION_TYPE.WORDBOOKES;
				} else if ( attNode.getValue().equals(String.valueOf(COMPRESSION_TYPE.HUFFMAN)) ){
					textCompressorType = COMPRESSION_TYPE.HUFFMAN;
				} else {
					throw new XTCexception(getClass().getName()+" getTextCompressorType : invalid type="+
												attNode.getValue());
				}
				break;
			}
		}
		return textCompressorType;
	}
	
	/**
	 * Saves a text compressor (dictionary) to the storage manager's respective index. The dictionary is henceforth accessible for
	 * subsequent database sessions.
	 * 
	 * @param transaction Locking information, such as isolation level.
	 * @param textCompressor The text compressor to be saved.
	 * 
	 * @throws XTCexception
	 */
	@Override
	public void saveTextCompression(XTCtransaction transaction, TextCompressor textCompressor) 
	throws XTCexception{
		// A compressor with an empty code table is not persisted or registered.
		if( textCompressor.codeTableSize() < 1){
			return;
		}
		// delegate to compression builder
		PageID compressionID = compressorBuilder.saveCompressor(transaction, textCompressor);

		// enter it in util root
		XTCnode result = cache.getCompressionRoot();
		if (result == null) {
			// Build XML representation of dictionary.
			result = resolveUtilCompressionRoot(transaction);
		}
		// Each saved compressor gets a compression entry whose id is its page and whose type is
		// the compressor's info string; getTextCompressorType reads both.
		XTCnode compressNode = nodeMgr.appendChild(transaction, result, XTCnode.NODETYPE_ELEMENT, "compression");
		nodeMgr.setAttribute(transaction, compressNode, "id", compressionID.toString());
		// more info of current compression
		nodeMgr.setAttribute(transaction, compressNode, "type", textCompressor.getInfo());
	}

	/**
	 * Locate the "util" root element in the XML representation of the current master index. If it can't be found, it will be created and
	 * attached.
	 * 
	 * @throws XTCexception
	 */
	private XTCnode resolveUtilRoot(XTCtransaction transaction) throws XTCexception {
		XTCnode node = null;
		XTCxpathExpression xpathExpr = new XTCxpathExpression("//util");
		ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
		
		// The util element is searched anywhere in the master document and created under the root
		// on the first use. Either way it is cached so later calls skip the query.
		if (matches.size()>0) {
			node = matches.get(0);
			cache.setUtilRoot(node);
						
			return node;
		} else {
			// Create XML representation for utility information, such as the dictionary.
	
			XTCnode parent = nodeMgr.getRootNode(transaction, masterDocLoc);
			node = nodeMgr.appendChild(transaction, parent, XTCnode.NODETYPE_ELEMENT, "util");
			cache.setUtilRoot(node);
		}
		return node;
	}
	
	/**
	 * Locate the "compressionDictionary" root element in the XML representation of the current master index. If it can't be found, it will
	 * be created and attached.
	 * 
	 * @throws XTCexception
	 */
	private XTCnode resolveUtilCompressionRoot(XTCtransaction transaction) throws XTCexception {
		XTCnode node = null;

		XTCnode parent = cache.getUtilRoot();
		if (parent == null) {
			parent = resolveUtilRoot(transaction);
		}

		// The compressionDictionary element is searched at the fixed path /xtc/util and created
		// under the cached util root when missing.
		XTCxpathExpression xpathExpr = new XTCxpathExpression("/xtc/util/"+"compressionDictionary");
		ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc,	xpathExpr);
		
		if (matches.size()>0) {
			node = matches.get(0);
			cache.setCompressionRoot(node);
			
			return node;
		} else {
			// Create XML representation for utility information, such as the dictionary.

			node = nodeMgr.appendChild(transaction, parent, XTCnode.NODETYPE_ELEMENT, "compressionDictionary");
			cache.setCompressionRoot(node);
		}

		return node;
	}

	/* ***********************************************************************
	 * Statistics related
	 * **********************************************************************/	
	/** @see MetaDataMgr */
	@Override
	public XTCstatInfo getXtcStatInfo(){
		return xtcStatInfo;
	}
	
	/* ***********************************************************************
	 * Index related methods
	 * **********************************************************************/
	
	/** @see MetaDataMgr */
	@Override
	public String listIndexes(XTCtransaction transaction, String storedName) throws XTCexception {
		if( isNonCollectionDocument(transaction, storedName)) {
			Locator loc = getLocator(transaction, storedName); 
			
			// A copy of the index definitions is made so the added pseudo definitions do not alter
			// the locator's own list.
			List allindexes = new ArrayList<>(loc.getIndexes(transaction).getIdxDefinitions());
			
			// The path synopsis, compression dictionary and statistics pages are listed as index
			// entries with their page numbers as IDs.
			if ( loc.hasPathSynopsis()) {
				SingleIdxDefinition tempIndexDefinition = new SingleIdxDefinition(
						TYPE.PATHSYNOPSIS); 
				tempIndexDefinition.setID(loc.getPsIdx().value());
				allindexes.add(tempIndexDefinition);
			}
			
			if( loc.getTextCompressor() != null) {
				SingleIdxDefinition tempIndexDefinition = new SingleIdxDefinition(
						TYPE.COMPRESSIONDICTIONARY); 
				tempIndexDefinition.setID(loc.getTextCompressor().getCompressionID().value());
				allindexes.add(tempIndexDefinition);
			}
			
			if( loc.getStatisticsContentHandlerPageID() != null ) {
				SingleIdxDefinition tempIndexDefinition = new SingleIdxDefinition(
						TYPE.STATISTICS);
				tempIndexDefinition.setID(loc.getStatisticsContentHandlerPageID().value());
				allindexes.add(tempIndexDefinition);
			}
			
			return nodeMgr.getIndexManager().listIndexes(transaction, loc, allindexes);
		} else if ( isCollection(transaction, storedName) ) {
			ArrayList<Locator> tmpClasses = getCollectionClasses(transaction, storedName);
			return "Collection `"+storedName+"' contains "+tmpClasses.size()+" class(es):";
		} else if ( isDirectory(transaction, storedName) ) {
			throw new XTCexception(getClass().getName()+ " [listIndexes] Listing indexes not possible for directories.");
		} else {
			throw new XTCexception(getClass().getName()+ " [listIndexes] Listing indexes for collection documents not possible.");
		}
	}

	/** @see MetaDataMgr */
	@Override
	public void createIndexes(XTCtransaction transaction, String storedName, String definitions) throws XTCexception {
		Locator loc = getLocator(transaction, storedName);
		if ( loc == null ){
			throw new XTCexception(String.format("Document %s not found!", storedName));
		}
		createIndexesOnDocument(transaction, loc, definitions);			
	}

	/**
	 * Parses the given index definitions and creates the indexes on the document.
	 * 
	 * @param transaction
	 * @param loc
	 * @param definitions
	 * @throws XTCexception
	 */
	private void createIndexesOnDocument(XTCtransaction transaction, Locator loc, String definitions) throws XTCexception {
		ArrayList<String> can_be_part_indexes = new ArrayList<String>();
		// The definitions are split at semicolons only to quote the overlapping definition in the
		// error message. The parser below reads the unsplit text.
		StringTokenizer indexst = new StringTokenizer(definitions, ";", false); // the
																				// delimiter
																				// character
																				// might
																				// occur
																				// within
																				// an
																				// index
																				// description
		while (indexst.hasMoreTokens()) {
			can_be_part_indexes.add(indexst.nextToken());
		}
		IdxDefinitions existingIndexes = new IdxDefinitions(loc.getIndexes(transaction).getIdxDefinitions());
		IdxDefinitionParser p = new IdxDefinitionParser(new StringReader(
				definitions));
		IdxDefinitions newIndexes = null;
		try {
			newIndexes = new IdxDefinitions(p.indexDefinitions(
					new IdxDefinitionBuilder(dictionary, pathSynopsisMgr),
					transaction, loc));
		} catch (ANTLRException e) {
			throw new XTCexception(e);
		}
		
		// checkOverlapWith returns the index of the first new definition that overlaps an existing
		// one, or -1. That index is used to pick the matching text.
		int overlap = newIndexes.checkOverlapWith(existingIndexes);
		if (overlap != -1) {
			XTCdiagMgr.println("MetaDataManager: Aborted index creation due to dupliacte index; no indexes created.");
			throw new XTCexception(this.getClass().getName()
					+ " [createIndexesOnDocument] an index for following definition already exists: \n"
					+ can_be_part_indexes.get(overlap));
		} else if (newIndexes.containsDuplicates()) {
			XTCdiagMgr.println("MetaDataManager: Aborted index creation due to dupliacte index; no indexes created.");
			throw new XTCexception(this.getClass().getName()
					+ " [createIndexesOnDocument] found duplicate index definition.");
		}

		// The indexes are built from a full document scan first and only then added to the locator
		// and persisted.
		nodeMgr.getIndexManager().createIndexes(transaction, loc, newIndexes, nodeMgr.getScanner(transaction, loc, null));
		
		loc.getIndexes(transaction).addAndPersist(transaction, newIndexes);
	}
	
	/**
	 * Creating indexes on directories is not supported; does nothing.
	 * @param transaction
	 * @param doc
	 * @param path
	 * @param definitions
	 * @throws XTCexception
	 */
	@SuppressWarnings("unused")
	private void createIndexesOnDirectory(XTCtransaction transaction, Locator doc, String path, String definitions ) throws XTCexception {
	}
	
	/**
	 * Creating indexes on collections is not supported; does nothing.
	 * @param transaction
	 * @param colPath
	 * @param definitions
	 * @throws XTCexception 
	 */
	@SuppressWarnings("unused")
	private void createIndexesOnCollection(XTCtransaction transaction, String colPath, String definitions) throws XTCexception {
				
	}

	/** @see MetaDataMgr */
	@Override
	public InputStream getBlob(XTCtransaction transaction, String storedName) throws XTCexception {
		Locator loc = getLocator(transaction, storedName);
		return nodeMgr.getBlob(transaction, loc);
	}

	/** @see MetaDataMgr */
	@Override
	public void putBlob(XTCtransaction transaction, InputStream source, String storedName, int cntNo)
	throws XTCexception {
		if( source == null ) {
			throw new XTCexception(getClass().getName()+" [putBlob]: Source document name not specified.");
		} else if( storedName.equals("") ) {
			throw new XTCexception(getClass().getName()+" [putBlob]: Destination blob name not specified.");
		} else {
			// Tokenize stored name to obtain the blob's file name.
			String newFileName = "";
			// The blob's file name is the last path token; the rest of the path must already exist
			// as a directory.
			StringTokenizer t = new StringTokenizer(storedName,"/");
			while (t.hasMoreElements()) {
				newFileName = t.nextToken();
			}
			
			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(storedName));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
			if( matches.size() == 0 ) {
				throw new XTCexception(getClass().getName()+" [putBlob]: Path "+xpathExpr+" not found in master document.");
			}
			
			// Before insertion check for possible duplicates.
			XTCxpathExpression xpathExpr2 = new XTCxpathExpression(getXPathStringForDirectory(storedName)
					+"/"+getXPathStringForFilename(storedName));
			// An existing doc entry with the same name is refused before any storage is written.
			if( executeXPath(transaction, masterDocLoc, xpathExpr2).size() > 0 ) {
				throw new XTCexception(getClass().getName()+" [putBlob]: Blob "+newFileName+" already exists.");
			}
			
			Locator loc = nodeMgr.storeBlob(transaction, cntNo, source);
			// The catalog entry is added only after storage returned a locator; otherwise the
			// method throws.
			if( loc != null ) {
				// Add entry about new blob to the master document catalog
				XTCnode newDocNode = nodeMgr.appendChild(transaction, matches.get(0), XTCnode.NODETYPE_ELEMENT, "doc");
				nodeMgr.setAttribute(transaction, newDocNode, "name", newFileName);
				nodeMgr.setAttribute(transaction, newDocNode, "id", loc.getRootPageID().toString());
				return;
			}
			throw new XTCexception(getClass().getName()+"[putBlob]: Blob storage failed.");
		}
	}
	
	/* ***********************************************************************
	 * XPath evaluation
	 * **********************************************************************/	
	
	/**
	 *  Transforms a given path to a valid XPath expression.
	 * 
	 * @param path
	 */
	public static String getXPathStringForDirectory(String path) {
		// Maps a stored path onto its directory element in the master document. Every path level
		// is a dir element named by its name attribute, below the root /xtc/dir. For example
		// /a/b/x.xml gives /xtc/dir/dir[@name='a']/dir[@name='b'].
		String result;
		
		if (path.equals("")) {
			// return the root node
			result = "/";
		} else {
			// Runs of slashes are collapsed first, so a//b and a/b resolve to the same element.
			String newString = path.replaceAll("//+", "/");
			
			ArrayList<String> nodes = new ArrayList<String>(); 
			StringTokenizer st = new StringTokenizer(newString, "/");
			// obtain nodes list from path
			while (st.hasMoreTokens()) {
				String nodeName = st.nextToken();
				nodes.add(nodeName);
			}
			int lastdir = 0;
			// check for trailing slash
			if (newString.charAt(newString.length()-1) == '/') {
				lastdir = nodes.size()-1;
			} else {
				lastdir = nodes.size()-2;
			}
			// 'resolve' the tokens
			
			result = "/xtc"+"/"+"dir";
			// put dir/ in front of each element
			for (int i=0;i<=lastdir;i++) {
				result += "/"+"dir"+"[@"+"name"+"="+toXPathLiteral(nodes.get(i))+"]";
			}
		}
		return result;
	}
	
	/**
	 * Determines the filename of a given stored name to a valid XPath expression.
	 * 
	 * @param storedName
	 */
	public static String getXPathStringForFilename(String storedName) {
		// Returns the doc step for the last path token. For example /a/b/x.xml gives
		// doc[@name='x.xml']. It is meant to be appended to the result of
		// getXPathStringForDirectory with a slash. An empty name or "/" gives an empty string.
		String result;

		if (storedName.equals("") || storedName.equals("/")) {
			// no filename given
			result = "";
		} else {
			String newString = storedName.replaceAll("//+", "/");
			
			ArrayList<String> nodes = new ArrayList<String>(); 
			StringTokenizer st = new StringTokenizer(newString, "/");
			// obtain nodes list from path
			while (st.hasMoreTokens()) {
				String nodeName = st.nextToken();
				nodes.add(nodeName);
			}
			
			return "doc"+"[@"+"name"+"="+toXPathLiteral(nodes.get(nodes.size()-1))+"]";
		}
		return result;
	}
	
	/**
	 * Renders a name as an XPath string literal.
	 * 
	 * @param value the name
	 * @return the XPath literal denoting the name
	 */
	private static String toXPathLiteral(String value) {
		// Returns an XPath string literal for a name, whatever quote characters the name holds.
		// XPath 1.0 literals cannot escape quotes, so the quote character used must not occur
		// inside the value. A name without an apostrophe is wrapped in apostrophes, for example
		// O"x becomes 'O"x'.
		if (value.indexOf('\'') == -1) {
			return "'" + value + "'";
		}
		// A name with an apostrophe but no double quote is wrapped in double quotes, for example
		// O'Brien becomes "O'Brien".
		if (value.indexOf('"') == -1) {
			return "\"" + value + "\"";
		}
		// A name holding both quote kinds is built with concat(). It is split at each apostrophe,
		// each piece is wrapped in apostrophes, and a double-quoted apostrophe is put back between
		// pieces. For example a'b"c becomes concat('a', "'", 'b"c').
		StringBuilder sb = new StringBuilder("concat(");
		// The limit -1 keeps trailing empty pieces, so a name ending in an apostrophe still gets
		// that apostrophe back before a final ''.
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		return sb.append(')').toString();
	}
	
	/**
	 * Searches for all non-element nodes without the provided iterator.
	 * @param transaction
	 * @param matches
	 * @return
	 * @throws XTCexception
	 */
	private ArrayList<XTCnode> completeIterator(XTCtransaction transaction,
			ArrayList<XTCnode> matches) throws XTCexception {	
		
		// A null match list gives an empty list; otherwise the fragment is completed with the
		// non-element nodes of the matches.
		if (matches == null) {
			return new ArrayList<XTCnode>();
		} else  {
			return xtcXPathProcessor.completeFragment(transaction, matches);
		}		
	}
	
	/** @see MetaDataMgr */
	@Override
	public String printDocument(XTCtransaction transaction, 
			Locator loc, Hashtable<String, String> properties)
	throws XTCexception {
		return "<?xml version=\"1.0\"?>"
				+printFragment(transaction, loc, new XTCxpathExpression("/"), properties);
	}
	
	/** @see MetaDataMgr */
	@Override
	public String printDocument(XTCtransaction transaction, 
			Locator doc, Locator xslDoc, Hashtable<String, String> properties)
	throws XTCexception {
		//I/O
		String inputDocument = "<?xml version=\"1.0\"?>"
				+printFragment(transaction, doc, new XTCxpathExpression("/"), properties);
		// Both the document and the style sheet are serialized to text and then run through a
		// standard XSLT transformer.
		String xslDocument = "<?xml version=\"1.0\"?>"
			+printFragment(transaction, xslDoc, new XTCxpathExpression("/"), properties);
		StringWriter sw = new StringWriter(50000);
		
		// try to transform the result
		try {
			Transformer transformer
						= transformerFactory.newTransformer(new StreamSource(new ByteArrayInputStream(xslDocument.getBytes())));
			transformer.transform(new StreamSource(new StringReader(inputDocument)), new StreamResult(sw));
		}
		catch (Exception e) {
			throw new XTCexception("XTCxmlMgr01 [getDocument]: "+e.getMessage());
		}
		
		return sw.toString();
	}
	
	/**
	 * Essentially the same a printDocument, but for document fragments.
	 * 
	 * @param transaction The target transaction for this method.
	 * @param doc The source Locator.
	 * @param expr The expression used for choosing the fragment to be constructed.
	 * @param properties Variable bindings substituted into text nodes and embedded queries.
	 * @return A string which contains an XML representation of the fragment.
	 * @throws XTCexception A fragment specific error while constructing the fragment.
	 */
	private String printFragment(XTCtransaction transaction, 
			Locator doc, XTCxpathExpression expr, Hashtable<String, String> properties)
	throws XTCexception {
		// Matches are completed with their attributes and text before printing, so printFragment
		// sees whole subtrees in document order.
		ArrayList<XTCnode> matches = executeXPath(transaction, doc, expr);
		matches = completeIterator(transaction, matches);
		return printFragment(transaction, matches, properties);
	}	
	
	/** @see MetaDataMgr */
	@Override
	public String printFragment(XTCtransaction transaction,
			ArrayList<XTCnode> nodes, Hashtable<String, String> properties)
	throws XTCexception {
		// Serializes nodes in document order. Node types are 0 for elements, 1 for attributes and
		// 2 for text; an attribute is written with its own node's value. The stack holds open
		// element names. An element that is still open in its start tag has tagEnded set;
		// attStarted stays false, since no attribute waits for a value.
		boolean tagEnded = false, attStarted = false;
		Stack<String> stack = new Stack<String>();
		int levelOfFragment = -1;
		
		// If no nodes are obtained return an empty string
		if (nodes.isEmpty()) { 
			return "";
		}
		
		// Place all nodes in a StringWriter
		StringWriter sw = new StringWriter(100000);
		
		ArrayList<String> keys = null;
		if (properties!=null)
			keys = new ArrayList<String>(properties.keySet());
		
		XTCnode node;
		byte type;
		// used to store a node's value as String
		String s;
		int level;
		
		int nodeIdx = 0;
		int size = nodes.size();
		String idString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		
		if( nodes.size() >0 ) {
			// Levels are measured relative to the first node. For example with the first node at
			// level 3, a node at level 5 is indented by two steps.
			levelOfFragment = nodes.get(0).getDeweyID().getLevel();
		}
		
		// iterate over the provided nodes
		for (nodeIdx = 0; nodeIdx < size; nodeIdx++)
		{
			// first check content access for the iterator object
			node = nodes.get(nodeIdx);
			if (node == null)
				return null;
			
			type = node.getType();
			// set data to either node value or element name, depending on the type
			s = node.getData();
			level = node.getDeweyID().getLevel();
			
			// Pop until we get to the right level
			while (level < stack.size() + levelOfFragment)
			{
				// Write required stuff, before popping
				if (attStarted) {
					// An attribute name followed by no value still gets ="" so the output stays
					// well formed.
					sw.write("=\"\"");
					attStarted = false;
				}
				if (tagEnded) {
					sw.write(" />");
					stack.pop();
					tagEnded = false;
				} else {
					sw.write("\n");
					int sep = levelOfFragment;
					int searchLevel = stack.size() - 1 + levelOfFragment;
					while(sep<searchLevel){
						sw.write("  ");
						sep++;
					}
				    sw.write("</" + stack.pop() +">");
					if (type == XTCnode.NODETYPE_TEXT) {
				      sw.write("\n");
					}
				}
			}
			
			if (type == XTCnode.NODETYPE_ELEMENT) {
				// Write required stuff, before writing an element
				if (attStarted) {
					sw.write("=\"\"");
					attStarted = false;
				}
				if (tagEnded) {
					sw.write(">");
				}
				sw.write("\n");
				
				// check for xtcXQuery element
				if (properties != null && s.equals("xtc:xquery"))
				{
					// An xtc:xquery element is replaced by the result of the query held in its
					// next node, the query attribute; it is printed only when properties are
					// given.
					if (nodeIdx + 1 >= size)
						break;
					nodeIdx++;
					node = nodes.get(nodeIdx);
					// read attribute node 'query'
					if (node.getType() != XTCnode.NODETYPE_ATTRIBUTE ||
							!node.getName().equals("query")) {
						sw.write("<XQuery attribute 'query' expected after XQuery element 'xtc:xquery'>\n");
					} else {
						s = node.getValue();
						if ( properties!= null && s.indexOf('$') != -1){
							int k = 0;
							while(k < keys.size() ){
								String key = keys.get(k);
								// Each $key is replaced only when followed by the end of the
								// string or one of the listed delimiters, so $ab is not replaced
								// as $a followed by b.
								s = s.replaceAll("\\$"+key+"\\z", properties.get(key));
								s = s.replaceAll("\\$"+key+" ", properties.get(key)+" ");
								s = s.replaceAll("\\$"+key+"=", properties.get(key)+"=");
								s = s.replaceAll("\\$"+key+",", properties.get(key)+",");
								s = s.replaceAll("\\$"+key+"\\.", properties.get(key)+".");
								s = s.replaceAll("\\$"+key+"!", properties.get(key)+"!");
								s = s.replaceAll("\\$"+key+":", properties.get(key)+":");
								s = s.replaceAll("\\$"+key+"\\{", properties.get(key)+"\\{");
								s = s.replaceAll("\\$"+key+"\\}", properties.get(key)+"\\}");
								s = s.replaceAll("\\$"+key+"\\[", properties.get(key)+"\\[");
								s = s.replaceAll("\\$"+key+"\\]", properties.get(key)+"\\]");
								s = s.replaceAll("\\$"+key+"<", properties.get(key)+"<");
								s = s.replaceAll("\\$"+key+">", properties.get(key)+">");
								k++;
							}
						}
						try {

							// s now contains the actual query
							XQueryResult result = xtcXQueryProcessor.process(transaction, s, ResultType.STRING, false);
							
							// The string result holds the items unquoted; it is written as it comes.
							if( result.getStringResult() != null ) {
								String intermediate = result.getStringResult();
								sw.write(intermediate);
							}
						} catch (XTCexception e) {
							// A failing embedded query writes its message into the output instead
							// of aborting the whole document.
							sw.write("XQuery processing exception: " + e.getMessage());
						} 
						attStarted = false;
						tagEnded = false;
					}
				} else {
					// Write '<element'
					int sep = 0;
					while(sep<level - levelOfFragment){
						sw.write("  ");
						sep++;
					}
					
					sw.write("<");
					if (XTCdiagMgr.switchNodeID){
						sw.write(node.getDeweyID()+":");
					}
					sw.write(s);
		
					// Push element name
					stack.push(nodes.get(nodeIdx).getData());
					
					tagEnded = true;
					attStarted = false;
				}
			} else if (type == XTCnode.NODETYPE_ATTRIBUTE) {
				// Write required stuff, before writing a new attribute
				// Writes '=""' from last attribute, if no value has been added
				if (attStarted) {
					sw.write("=\"\"");
					attStarted = false;
				}
				
				// Write ' name'
				sw.write(" ");
				if (XTCdiagMgr.switchNodeID){
					sw.write(node.getDeweyID()+":");
				}

				sw.write(s);
				
				// the attribute node carries its value (stored unescaped); no text node follows it
				sw.write("=\"" + node.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
				
			} else if (type == XTCnode.NODETYPE_TEXT) {
				// Write required stuff, before writing a new text node
				if (properties!= null && s.indexOf('$')!=-1){
					int k = 0;
					while(k < keys.size() ){
						String key = keys.get(k);
						s = s.replaceAll("\\$"+key+"\\z", properties.get(key));
						s = s.replaceAll("\\$"+key+" ", properties.get(key)+" ");
						s = s.replaceAll("\\$"+key+"=", properties.get(key)+"=");
						s = s.replaceAll("\\$"+key+",", properties.get(key)+",");
						s = s.replaceAll("\\$"+key+"\\.", properties.get(key)+".");
						s = s.replaceAll("\\$"+key+"!", properties.get(key)+"!");
						s = s.replaceAll("\\$"+key+":", properties.get(key)+":");
						s = s.replaceAll("\\$"+key+"\\{", properties.get(key)+"\\{");
						s = s.replaceAll("\\$"+key+"\\}", properties.get(key)+"\\}");
						s = s.replaceAll("\\$"+key+"\\[", properties.get(key)+"\\[");
						s = s.replaceAll("\\$"+key+"\\]", properties.get(key)+"\\]");
						s = s.replaceAll("\\$"+key+"<", properties.get(key)+"<");
						s = s.replaceAll("\\$"+key+">", properties.get(key)+">");
						k++;
					}
				}
				
				if (attStarted) {
					// Adds '="VALUE"' as the value of the started attribute
					if (XTCdiagMgr.switchNodeID){
						sw.write(node.getDeweyID()+":");
					}
					// A text node right after an attribute name becomes that attribute's quoted
					// value; otherwise it is element content.
					sw.write("=\"" + s + "\"");
					attStarted = false;
				} else {
					// text content: the element's start tag is closed first
					if (tagEnded) {
						sw.write(">");
						tagEnded = false;
					}
					if (XTCdiagMgr.switchNodeID){
						sw.write(node.getDeweyID()+":");
					}
					// text is stored unescaped
					sw.write(s.replace("&", "&amp;").replace("<", "&lt;"));
				}

			} else if (type == XTCnode.NODETYPE_TEXT) {
				// Write required stuff, before writing a new comment node
				if (tagEnded) {
					sw.write(">\n");
					tagEnded = false;
					attStarted = false;
				}
				
				int sep = 0;
				while(sep<level - levelOfFragment){
					sw.write("  ");
					sep++;
				}

				if (XTCdiagMgr.switchNodeID){
					sw.write(node.getDeweyID()+":");
				}
				
				sw.write(s);
			}
		}
		
		// Make sure, that an opened element tag is finished
		if (tagEnded) {
			// The last element may still be open in its start tag, so it is closed as empty before
			// the remaining end tags are written.
			sw.write(" />");
			stack.pop();
		}
		
		// Pops the end of the tag to the root-node
		while (!stack.empty()) {
			sw.write("\n");
			for( int i=0;i<stack.size()-1;i++) {
				sw.write("  ");
			}
			sw.write("</" + stack.pop() +">");
		}

		sw.write("\n");
		
		return sw.toString();
	}	

	/** @see MetaDataMgr */
	@Override
	public String getDocument(XTCtransaction transaction, String storedName)
			throws XTCexception {
		if( storedName.equals("") ) {
			throw new XTCexception(getClass().getName()+ "[getDocument]: Stored document name not specified.");
		} else {
			// try to fetch document locator
			Locator document = getLocator(transaction, storedName);
			if( document != null ){
				// document found simply print it
				return printDocument(transaction, document, (Hashtable<String, String>) null);
			} else {
				return "[WW] Document "+storedName+" not found!";
			}			
		}
	}

	@Override
	public XQueryResult executeProcedure(XTCtransaction transaction,
			String proc_name, String... args) throws XTCexception {
		return ProcedureUtil.executeProcedure(
				new XTCxqueryContext(nodeMgr, nodeMgr.getIndexManager(), this, transaction),
				proc_name, args);
	}

	/** @see MetaDataMgr */
	@Override
	public ArrayList<XTCnode> executeXPath(XTCtransaction transaction, 
			Locator loc, XTCxpathExpression expr)
	throws XTCexception {
		if (expr == null) {
			return new ArrayList<XTCnode>();
		} else {
			// Replace variables.
			expr = (XTCxpathExpression)expr.createClone();
			ArrayList<String> varNames = expr.getVariableNames();
			for (int var = 0; var < varNames.size(); var++) {
				if (expr.getVarValue(varNames.get(var)) == null) {
					throw new XTCexception("Variable " + varNames.get(var)
							+ " not bound.");
				}
			}
			
			ArrayList<XTCnode> list = null;
			
			XTCnode context = nodeMgr.getRootNode(transaction, loc);
			// A document without a root node yields an empty result rather than null.
			if (context == null) {
				return new ArrayList<XTCnode>();
			} else {
				// Execute the query itself and return the result sequence.
				list = xtcXPathProcessor.process(transaction, context, null, expr);
			}
			
			return list;
		}
	}
	
	/** @see MetaDataMgr */
	@Override
	public XQueryResult executeXQuery(XTCtransaction transaction, String query, 
			ResultType resultType, boolean runProgram) throws XTCexception {
		
		// With auto indexing on, the query is first compiled with AI enabled to collect index
		// candidates, then run normally. For example, a plan built in 2 ms and a total of 10 ms
		// are recorded as 2000000 and 10000000 ns in the end-of-query event.
		if( autoIndexMgr.isAutoIndex() && !runProgram ){
			// run auto indexes and Co first
			long start = System.nanoTime();
			
			// evaluate query first for auto index runs
			transaction.enableAI();
			XQueryResult tempResult = xtcXQueryProcessor.process(transaction,
					query, ResultType.INTERNAL_PLAN, false);
			transaction.disableAI();
			long planCreationTime = System.nanoTime() - start;
			
			tempResult = xtcXQueryProcessor.process(transaction, query,
					resultType, runProgram);
			
			// after resource related wait operations
			long currentTime = System.nanoTime() - start;
			// store result as analysable event
			AIEvent queryCompletionMark = new AIEvent(AIEvent.EVENT_TYPE.END_QUERY_MARK, System.nanoTime(),
					currentTime, 0, String.valueOf(planCreationTime)); 
			AutoIndexManager.aiEvents.add(queryCompletionMark);
			return tempResult;			
		} 
		return xtcXQueryProcessor.process(transaction, query, resultType, runProgram);
	}
	
	/** @see MetaDataMgr */
	@Override
	public void putDocument(XTCtransaction transaction, 
			PutInfoObject putInfo, SubtreeParser parser)
	throws XTCexception {
		if( putInfo.getTarget() == null || putInfo.getTarget().isEmpty() ) {
			throw new XTCexception("Destination document name not specified.");
		} else {			
			// Tokenize stored name and construct the absolute path.	
			StringTokenizer t = new StringTokenizer(putInfo.getTarget(),"/");
			String newFileName = "";
			while (t.hasMoreElements()) {
				newFileName = t.nextToken();
			}
			
			// Locate the node in the XML representation in order to be able to update it.
			XTCxpathExpression xpathExpr = new XTCxpathExpression(getXPathStringForDirectory(putInfo.getTarget()));
			ArrayList<XTCnode> matches = executeXPath(transaction, masterDocLoc, xpathExpr);
			if( matches.size() == 0 ) {
				throw new XTCexception(getClass().getName()+"[putDocument]: Path "+xpathExpr+" not found in master document.");
			} else {
				XTCnode parent = matches.get(0);
				
				// Check whether path points to a collection.
				XTCnode attNode = nodeMgr.getAttribute(transaction, parent, "type");
				if (attNode!=null && attNode.getValue().equals("collection")) {
					throw new XTCexception(getClass().getName()+"[putDocument] Insertion of documents into collections is not supported yet.");
				} else {
					// Before insertion check for possible duplicates.
					XTCxpathExpression xpathExpr2 = new XTCxpathExpression(getXPathStringForDirectory(putInfo.getTarget())+"/"+getXPathStringForFilename(putInfo.getTarget()));
					matches = executeXPath(transaction, masterDocLoc,	xpathExpr2);
					if( matches.size() > 0 ) {
						throw new XTCexception(getClass().getName()+"[putDocument]: Document "+newFileName+" already exists.");
					} else {			
						TextCompressor textCompressor = null;						
						// A compression of -1 means no compressor and a positive value names a
						// compressor page to reuse. A value of 0 builds a new compressor for this
						// document.
						if( putInfo.getCompression() == -1){
							// do nothing in this case no compression at all 
						} else if (putInfo.getCompression() != 0){
							// if user specified compressionIdx, then reuse the compressionDictionary						
							PageID compressionPageID = new PageID( putInfo.getCompression() );
							textCompressor = getTextCompressor( transaction, compressionPageID, putInfo.getCompressionType());
						} else { 
							// if automatic compression was selected build a compression dictionary for the current document
							textCompressor = compressorBuilder.createCompressor(transaction, putInfo);
						}						
						// Construct locator for new document and store it.
						Locator loc = new Locator(nodeMgr, dictionary,textCompressor, putInfo.getTarget());					
	
						// The document is stored before its catalog entry is written, because the
						// entry records the root page and path synopsis known only afterwards.
						nodeMgr.storeDocument(transaction, loc, putInfo, parser);
						
						// Add entry about new document to the master document catalog
						XTCnode newDocNode = nodeMgr.appendChild(transaction, parent, XTCnode.NODETYPE_ELEMENT, "doc");
						nodeMgr.setAttribute(transaction, newDocNode, "name", newFileName);					
						nodeMgr.setAttribute(transaction, newDocNode, "id", loc.getRootPageID().toString());
						if( loc.hasPathSynopsis()) {
							nodeMgr.setAttribute(transaction, newDocNode, "path-oriented", "true");
							// also store PSIdx for future reference
							nodeMgr.setAttribute(transaction, newDocNode, "pathsynopsis", String.valueOf(loc.getPsIdx().value()));
						}else{
							nodeMgr.setAttribute(transaction, newDocNode, "path-oriented", "false");
						}
						// also store compression ID of text compressor
						nodeMgr.setAttribute(transaction, newDocNode, "compression", String.valueOf(putInfo.getCompression()));
						// except if compressionIdx was used
						if(putInfo.getCompression() == 0 ){
							nodeMgr.setAttribute(transaction, newDocNode, "compressionIdx", loc.getTextCompressor().getCompressionID().toString());
							nodeMgr.setAttribute(transaction, newDocNode, "type", String.valueOf(putInfo.getCompressionType()) );
						}
						
						// persist statistics and store the reference in dir node
						if( Config.getBoolean("xtc.server.metaData.statistics.auto") ) {
							// Statistics are persisted when enabled in the config, and their page
							// is recorded so findLocatorRecursively can restore it.
							loc.setStatisticsContentHandlerPageID(persistStatistics(transaction, loc));
							nodeMgr.setAttribute(transaction, newDocNode, "statistics", loc.getStatisticsContentHandlerPageID().toString());
						}
						
						// enter statistics into directory node
						IndexStatistics tmpIdxStats = loc.getIndexStatistics();
						if(tmpIdxStats != null ){
							nodeMgr.setAttribute(transaction, newDocNode, "size", String.valueOf(tmpIdxStats.getIdxSize()));
							nodeMgr.setAttribute(transaction, newDocNode, "card", String.valueOf(tmpIdxStats.getIndexTuples()));
							nodeMgr.setAttribute(transaction, newDocNode, "height", String.valueOf(tmpIdxStats.getIndexHeight()));
							nodeMgr.setAttribute(transaction, newDocNode, "leaves", String.valueOf(tmpIdxStats.getIndexLeaveCount()));
							nodeMgr.setAttribute(transaction, newDocNode, "pages", String.valueOf(tmpIdxStats.getIndexPageCount()));
							nodeMgr.setAttribute(transaction, newDocNode, "pointers", String.valueOf(tmpIdxStats.getIndexPointers()));
						}
					}
				}
			}
		}
	}

	/** @see MetaDataMgr */
	@Override
	public PageID persistStatistics(XTCtransaction transaction, Locator currentLocator)
	throws XTCexception {
			return currentLocator.getStatisticsContentHandler().persist(transaction, currentLocator, bufferManager);
	}
	/** @see MetaDataMgr */
	@Override
	public void loadStatistics(XTCtransaction transaction, Locator currentLocator)
	throws XTCexception {
		// Statistics are loaded only from a recorded page; a locator without one is an error.
		if( currentLocator.getStatisticsContentHandlerPageID() != null) {
			currentLocator.setStatisticsContentHandler( 
					new StatisticsContentHandler(transaction, bufferManager, 
							currentLocator.getStatisticsContentHandlerPageID()));
		} else {
			throw new XTCexception(this.getClass().getName()+" loadStatistics: no statistics PageID found to laod statistics for "+currentLocator.getName());
		}
	}

	@Override
	public AutoIndexManager getAutoIndexMgr() {
		return autoIndexMgr;		
	}

	@Override
	public void setCompilerRules(String rules) {
		xtcXQueryProcessor.setCompilerRules(rules);
	}

	@Override
	public void createIndexStatistics(XTCtransaction transaction, Locator loc)
			throws XTCexception {
		// A copy of the definitions is made so the pseudo entries for the path synopsis and
		// compressor do not enter the locator's own list.
		List allindexes = new ArrayList<>(loc.getIndexes(transaction).getIdxDefinitions());
		
		if ( loc.hasPathSynopsis()) {
			SingleIdxDefinition tempIndexDefinition = new SingleIdxDefinition(
					TYPE.PATHSYNOPSIS); 
			tempIndexDefinition.setID(loc.getPsIdx().value());
			allindexes.add(tempIndexDefinition);
		}
		
		if( loc.getTextCompressor() != null) {
			SingleIdxDefinition tempIndexDefinition = new SingleIdxDefinition(
					TYPE.COMPRESSIONDICTIONARY); 
			tempIndexDefinition.setID(loc.getTextCompressor().getCompressionID().value());
			allindexes.add(tempIndexDefinition);
		}
		
		nodeMgr.getIndexManager().createIndexStatistics(transaction, loc, allindexes);
	}

}
