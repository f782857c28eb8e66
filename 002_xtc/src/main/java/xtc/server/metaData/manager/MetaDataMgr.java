/*
 * Declares the catalog-side operations of the server: naming, listing, renaming and deleting
 * documents, directories and collections, managing index definitions and blobs, printing and
 * querying stored documents, and handing out the path synopsis, dictionary, catalog, node and
 * auto-index managers. Most operations take the XTCtransaction they run in as first argument, so a
 * caller obtains one first, for instance through Session.getTransaction. Documents named by stored
 * name or document number are resolved to a Locator, which the printing, XPath and statistics
 * operations then take. MetaDataMgrMockup's start brings up the catalog before the vocabulary,
 * because the vocabulary's index number is read from the catalog.
 */
package xtc.server.metaData.manager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.docStatInfo.XTCstatInfo;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;
import xtc.server.xmlSvc.XTCxpathExpression;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XQueryResult.ResultType;

/**
 * The MetaData Manager: all catalog-oriented methods (documents, directories,
 * indexes, blobs, queries on stored documents) and access to the managers of
 * the server components it holds.
 */
public interface MetaDataMgr {

	/**
	 * Resolves a stored name to the Locator that the document-level operations below expect; the
	 * next overload does the same by document number.
	 */
	public Locator getLocator(XTCtransaction transaction, String storedName) throws XTCexception;

	public Locator getLocator(XTCtransaction transaction, int docNo) throws XTCexception;

	public String deleteIndex(XTCtransaction transaction, int indexID) throws XTCexception;

	public void rename(XTCtransaction transaction, String oldStoredName, String newStoredName) throws XTCexception;

	public boolean getIsElementless(XTCtransaction transaction, int docNo) throws XTCexception;

	public boolean isDirectory(XTCtransaction transaction, String storedName) throws XTCexception;

	public String getCollectionPath(XTCtransaction transaction, String collection) throws XTCexception;

	/**
	 * Returns the documents of a collection as DeweyIDs rather than as names or locators.
	 */
	public ArrayList<XTCdeweyID> getDocumentsOfCollection(XTCtransaction transaction, String collection)
			throws XTCexception;

	public void delete(XTCtransaction transaction, String storedName) throws XTCexception;

	/**
	 * makeCollection selects whether the new directory is created as a collection; the created
	 * catalog node is returned.
	 */
	public XTCnode createDirectory(XTCtransaction transaction, String path, boolean makeCollection)
			throws XTCexception;

	public void removeDirectory(XTCtransaction transaction, String path) throws XTCexception;

	public void renameDirectory(XTCtransaction transaction, String oldPath, String newPath) throws XTCexception;

	public String listDirectory(XTCtransaction transaction, String path) throws XTCexception;

	/**
	 * Unlike listDirectory, which returns one String, this returns the entries as a list and also
	 * takes a type argument.
	 */
	public ArrayList<String> listDirectoryPlain(XTCtransaction transaction, String path, String type)
			throws XTCexception;

	public PathSynopsisMgr getPathSynopsisMgr();

	public DictionaryMgr getDictionaryMgr();

	public CatalogMgr getCatalogMgr();

	public XTCnodeMgr getNodeMgr();

	public void shutdown() throws XTCexception;

	/**
	 * In MetaDataMgrMockup this starts the catalog, then creates the vocabulary and records its
	 * index number in the catalog if the catalog holds -1, and otherwise loads the vocabulary with
	 * the stored number.
	 */
	public void start(XTCtransaction transaction) throws XTCexception;

	public void saveTextCompression(XTCtransaction transaction, TextCompressor textCompressor) throws XTCexception;

	public XTCstatInfo getXtcStatInfo();

	public String listIndexes(XTCtransaction transaction, String storedName) throws XTCexception;

	public void createIndexes(XTCtransaction transaction, String storedName, String definitions) throws XTCexception;

	public InputStream getBlob(XTCtransaction transaction, String storedName) throws XTCexception;

	public void putBlob(XTCtransaction transaction, InputStream source, String storedName, int cntNo)
			throws XTCexception;

	public String printDocument(XTCtransaction transaction, Locator loc, Hashtable<String, String> properties)
			throws XTCexception;

	/**
	 * Overload that takes a second locator, xslDoc, besides the document to print.
	 */
	public String printDocument(XTCtransaction transaction, Locator doc, Locator xslDoc,
			Hashtable<String, String> properties) throws XTCexception;

	public String printFragment(XTCtransaction transaction, ArrayList<XTCnode> nodes,
			Hashtable<String, String> properties) throws XTCexception;

	public String getDocument(XTCtransaction transaction, String storedName) throws XTCexception;

	/**
	 * Arguments are passed as varargs, so a procedure can also be called with none.
	 */
	public XQueryResult executeProcedure(XTCtransaction transaction, String proc_name, String... args)
			throws XTCexception;

	public ArrayList<XTCnode> executeXPath(XTCtransaction transaction, Locator loc, XTCxpathExpression expr)
			throws XTCexception;

	public XQueryResult executeXQuery(XTCtransaction transaction, String query, ResultType resultType,
			boolean runProgram) throws XTCexception;

	public void putDocument(XTCtransaction transaction, PutInfoObject putInfo, SubtreeParser parser)
			throws XTCexception;

	/**
	 * Persisting and loading statistics both work on one document's Locator; only persisting
	 * returns a PageID.
	 */
	public PageID persistStatistics(XTCtransaction transaction, Locator currentLocator) throws XTCexception;

	public void loadStatistics(XTCtransaction transaction, Locator currentLocator) throws XTCexception;

	public AutoIndexManager getAutoIndexMgr();

	public void setCompilerRules(String rules);

	public void createIndexStatistics(XTCtransaction transaction, Locator loc) throws XTCexception;
}
