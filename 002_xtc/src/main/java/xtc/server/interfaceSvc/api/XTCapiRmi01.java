package xtc.server.interfaceSvc.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.transfer.TransferProperties;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.driver.transfer.stream.RMIInputStreamFactory;
import xtc.server.XTCexception;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.docStatInfo.XTCestimatorType;
import xtc.server.docStatInfo.XTCstatInfo;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.interfaceSvc.connection.Session;
import xtc.server.metaData.Locator;
import xtc.server.metaData.external.PSNode;
import xtc.server.metaData.external.PSNodeBuilder;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;

/**
 * Interface implementation for the access via RMI.
 */
public class XTCapiRmi01 implements XTCapiRmi
{

	static final long			serialVersionUID					= 1L;
	
	private MetaDataMgr				metaDataMgr							= null;

	private ConnectionManager		connectionManager;
	int								maxConnections;
	
	// statistic/index information 	
	private XTCstatInfo xtcStatInfo									= null;
	
	/**
	 * @param  metaDataMgr The MetaDataMgr instance to use.
	 * @param  connectionManager The ConnectionManager instance to use.
	 * 
	 */
	public XTCapiRmi01(MetaDataMgr metaDataMgr, ConnectionManager connectionManager)
	{
		this.metaDataMgr = metaDataMgr;
		this.connectionManager = connectionManager;
		this.xtcStatInfo = metaDataMgr.getXtcStatInfo();
		maxConnections = Config.getInteger("xtc.server.interfaceSvc.connection.maxConnections");
	}
	
	// ********************************
	// * DRIVER SPECIFIC CONNECTION API
	// ********************************

	public String getVersion() throws RemoteException
	{	
		return "R0.12.4";
	}
	
	public XTCconnectionID login(String userName, String password) throws RemoteException
	{
		try{
			// login user and return XTCconnectionID if possible
			return connectionManager.login(userName, password);			
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}	
	}
	
	public void ping(XTCconnectionID conID) throws RemoteException 
	{
		connectionManager.ping(conID);
	}
	
	public void logout(XTCconnectionID conID) throws RemoteException
	{
		connectionManager.logout(conID);
	}
	
	// ********************************
	// * TRANSACTION API
	// ********************************
	
	
	public void beginWork(XTCconnectionID conID, int isolationLevel, String lockSpec) throws RemoteException
	{
		try{
			connectionManager.getSession(conID).begin(isolationLevel == 1);
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void commitWork(XTCconnectionID conID) throws RemoteException
	{
		try{
			connectionManager.getSession(conID).commit();
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void rollbackWork(XTCconnectionID conID) throws RemoteException
	{
		try{
			connectionManager.getSession(conID).rollback();
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	
	public void setIsolationLevel(XTCconnectionID conID, int isolationLevel) throws RemoteException
	{
		try{
			connectionManager.getSession(conID).setIsolationLevel(IsolationLevel.fromID(isolationLevel));
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void setLockDepth(XTCconnectionID conID, int lockDepth) throws RemoteException
	{
		try{
			connectionManager.getSession(conID).setLockDepth(lockDepth);
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public int getIsolationLevel(XTCconnectionID conID) throws RemoteException
	{
		try{
			return connectionManager.getSession(conID).getIsolationLevel().getID();
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public int getLockDepth(XTCconnectionID conID) throws RemoteException
	{
		try{
			return connectionManager.getSession(conID).getLockDepth();
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	
	public boolean inTransaction(XTCconnectionID conID) throws RemoteException
	{
		try{
			return connectionManager.getSession(conID).checkTransaction() == null 
						? false
						: true;
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}
	}
	//
	// AUTO INDEX API
	//
	public String runXmlStats(XTCconnectionID conID, ArrayList<String> statList) throws RemoteException
	{
		String errorMsg=
			"\nUsage: RUNXMLSTATS <document> <structure> [parameters] [-f]\n" +
			"\t parameters = parameter [(\",\"parameter)*]\n" +
			"\t parameter = attribute\"=\"value \n"+
			" * document, structure, attribute and value are strings, see help for possible values";
		
		String document;
		String structure;
		String parameters = null;
		boolean force = false;
		XTCestimatorType structureType;

		// check if document and structure is set
		if(statList.size() < 2)
			return errorMsg;
		
		document = statList.get(0);
		structure = statList.get(1);
		
		// check if structure is a valid enum value
		if(!XTCestimatorType.isValue(structure.toLowerCase()))
			return String.format("Unrecognized summary structure: %s", structure);
		structureType = Enum.valueOf(XTCestimatorType.class, structure.toLowerCase());

		// check parameters
		if(statList.size() >= 3){
			if(statList.get(2).equals("-f")){
				force = true;
			}
			else{
				parameters = statList.get(2);
			}
		}
		if(statList.size() == 4){
			if(statList.get(3).equals("-f"))
				force = true;
			else
				return errorMsg;
		}

		// too long
		if(statList.size() > 4){ 
			return errorMsg;
		}
		
		// build statistic/index/...
		try {
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction(); 
			return xtcStatInfo.runXmlStats(tx, document, structureType, force, parameters);
		} catch (XTCexception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}
	
	public String viewXmlStats(XTCconnectionID conID, ArrayList<String> parameter) throws RemoteException {
		String errorMsg=
			"\nUsage: VIEWXMLSTATS <document> <structure> [parameters]\n" +
			"\t parameters = parameter [(\",\"parameter)*]\n" +
			"\t parameter = attribute\"=\"value \n"+
			" * document, structure, attribute and value are strings, see help for possible values";
		
		String document;
		String structure;
		String parameters = null;
		XTCestimatorType structureType;

		// check if document and structure is set
		if(parameter.size() < 2)
			return errorMsg;
		
		document = parameter.get(0);
		structure = parameter.get(1);

		// check if structure is a valid enum value
		if(!XTCestimatorType.isValue(structure.toLowerCase()))
			return String.format("Unrecognized summary structure: %s", structure);
		structureType = Enum.valueOf(XTCestimatorType.class, structure.toLowerCase());

		// check parameters
		if(parameter.size() == 3){
			parameters = parameter.get(2);
		}
		
		// too long
		if(parameter.size() > 3){ 
			return errorMsg;
		}
		
		// view stats
		try {
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();
			return xtcStatInfo.viewXmlStats(tx, document, structureType, parameters);
		} catch (XTCexception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}

	public String listXmlStats(XTCconnectionID conID, ArrayList<String> parameter) throws RemoteException {
		try {
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();
			return xtcStatInfo.listXmlStats(tx, parameter.get(0));
		} catch (XTCexception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}	
	}
	
	public String deleteXmlStats(XTCconnectionID conID, ArrayList<String> parameter) throws RemoteException {
		String errorMsg=
			"\nUsage: DELETEXMLSTATS <document> <structure> [parameters]\n" +
			"\t parameters = parameter [(\",\"parameter)*]\n" +
			"\t parameter = attribute\"=\"value \n"+
			" * document, structure, attribute and value are strings, see help for possible values";
		
		String document;
		String structure;
		String parameters = null;
		XTCestimatorType structureType;

		// check if document and structure is set
		if(parameter.size() < 2)
			return errorMsg;
		
		document = parameter.get(0);
		structure = parameter.get(1);

		// check if structure is a valid enum value
		if(!XTCestimatorType.isValue(structure.toLowerCase()))
			return String.format("Unrecognized summary structure: %s", structure);
		structureType = Enum.valueOf(XTCestimatorType.class, structure.toLowerCase());

		// check parameters
		if(parameter.size() == 3){
			parameters = parameter.get(2);
		}
		
		// too long
		if(parameter.size() > 3){ 
			return errorMsg;
		}
		
		try {
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();
			return xtcStatInfo.deleteXmlStats(tx, document, structureType, parameters);
		} catch (XTCexception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}	
	}
	
	
	public String estimateXPath(XTCconnectionID conID, ArrayList<String> parameter) throws RemoteException {
		String errorMsg=
			"\nUsage: ESTIMATEXPATH <document> <expression> <structure>\n" +
			"\t parameters = parameter [(\",\"parameter)*]\n" +
			"\t parameter = attribute\"=\"value \n"+
			" * document, structure, attribute and value are strings, see help for possible values";
		
		String document;
		String expression;
		String rawStructure;
		String structure;
		String parameters = null;
		
		XTCestimatorType structureType;
		// check if enough parameters are given
		if(parameter.size() < 3)
			return errorMsg;

		document = parameter.get(0);
		expression = parameter.get(1);
		rawStructure = parameter.get(2);
		structure = rawStructure;
		parameters = "";

		// structure may carry its parameters as "structure:parameters"
		int pos = rawStructure.indexOf(":");
		if(pos != -1){
			structure =  rawStructure.substring(0, pos);
			parameters = rawStructure.substring(pos+1); 
		}

		// check if structure is a valid enum value
		if(!XTCestimatorType.isValue(structure.toLowerCase()))
			return String.format("Unrecognized summary structure: %s", structure);
		structureType = Enum.valueOf(XTCestimatorType.class, structure.toLowerCase());
		// check if part list is given
		String params = null;
		if( parameter.size() > 3){
			params = parameter.get(3);
		}

		
		if(parameter.size() > 5){ 
			return errorMsg;
		}

		try {
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();
			return xtcStatInfo.estimate(tx, document, structureType, params, parameters, expression);
		}catch (XTCexception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}		
	}
	
	// ********************************
	// * DATA ACCESS API
	// ********************************

	public void putDocument(XTCconnectionID conID, PutInfoObject info, RMIInputStream inputStream)
			throws RemoteException
	{
		DocumentParser xmlIO;
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();
			if(inputStream != null)
			{
				xmlIO = new DocumentParser(RMIInputStreamFactory.createInputStream(inputStream, Compression.NONE, TransferProperties.DEFAULT_BUFFER_SIZE));
			}
			else
			{
				// use the given local file
				xmlIO = new DocumentParser(new File(info.getSource()));
			}
			
			metaDataMgr.putDocument(tx, info, xmlIO);
			
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
		catch(IOException e)
		{
			throw new RemoteException(e.getMessage());
		}
		catch(DocumentException e)
		{
			throw new RemoteException(e.getMessage());
		}
	}

	public String listIndexes(XTCconnectionID conID, String param) throws RemoteException {
		try{
			return metaDataMgr.listIndexes(connectionManager.getSession(conID).getTransaction(), param);
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}		
	}

	public void createIndexes(XTCconnectionID conID, String docName, String tagNames) throws RemoteException {
		try{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.createIndexes(tx, docName,tagNames);
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}			
	}

	public String deleteIndex(XTCconnectionID conID, int index) throws RemoteException
	{
		try{
			return metaDataMgr.deleteIndex(connectionManager.getSession(conID).getTransaction(), index);
		}catch(XTCexception e){
			throw new RemoteException(e.getMessage());
		}		
	}

	
	// ********************************
	// * DATABASE DRIVER FILE API
	// ********************************

	public void putBlob(XTCconnectionID conID, RMIInputStream inputStream, String desDir, int flags)
			throws RemoteException
	{
		try
		{
			InputStream in = null;			
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			if(inputStream != null)
			{
				in = RMIInputStreamFactory.createInputStream(inputStream, Compression.NONE, TransferProperties.DEFAULT_BUFFER_SIZE);
			}
			metaDataMgr.putBlob(tx, in, desDir, flags);
			
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
		catch(IOException e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	public DocID getDocID(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			Locator locator = metaDataMgr.getLocator(tx, docName);
			// no such document: null, which the driver hands on as "no document"
			return locator == null ? null : new DocID(locator.getID());
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
		
	public RMIInputStream getBlob(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			return RMIInputStreamFactory.createFromStream(metaDataMgr.getBlob(tx, docName), Compression.NONE);
			
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
		catch(IOException e)
		{
			throw new RemoteException(e.getMessage());
		}	
	}	
	
	public void rename(XTCconnectionID conID, String oldPath, String newPath) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.rename(tx, oldPath, newPath);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public void delete(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.delete(tx, docName);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public void createDirectory(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.createDirectory(tx, docName, false);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public void removeDirectory(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.removeDirectory(tx, docName);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public void renameDirectory(XTCconnectionID conID, String oldPath, String newPath) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			metaDataMgr.renameDirectory(tx, oldPath, newPath);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public boolean changeDirectory(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{	
			Session session = connectionManager.getSession(conID);
			XTCtransaction tx = session.getTransaction();
			
			if (metaDataMgr.isDirectory(tx, docName))
			{
				session.setCurrentDirectory(docName);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}	
	
	public String listDirectory(XTCconnectionID conID, String docName) throws RemoteException
	{
		try
		{
			XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
			return metaDataMgr.listDirectory(tx, docName);
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}

	public String getCurrentDirectory(XTCconnectionID conID) throws RemoteException
	{
		try
		{
			return connectionManager.getSession(conID).getCurrentDirectory();
		}
		catch(XTCexception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	// ********************************
	// * QUERY EXECUTOR API
	// ********************************
	public XTCxqueryResult executeXQuery(XTCconnectionID conID, String query, XTCxqueryResult.ResultType resultTypePath, boolean build) throws RemoteException{
		try {
	    	XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
	    	return InterfaceUtil.buildDriverXqueryResult(metaDataMgr.executeXQuery(tx, query, InterfaceUtil.buildServerResultType(resultTypePath), build));
		} catch (XTCexception e) {
			throw new RemoteException(e.getMessage());
		} 
	}
		
	public String getDocument(XTCconnectionID conID, Locator xid) throws RemoteException{
		try{
	    	XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
	    	return metaDataMgr.printDocument(tx, xid, null);
		} catch (XTCexception e) {
			throw new RemoteException(e.getMessage());
		}		
	}
	
	public XTCxqueryResult execute(XTCconnectionID conID, String procedureName, String... path) throws RemoteException {
		try {
	    	XTCtransaction tx = connectionManager.getSession(conID).getTransaction();	
	    	return InterfaceUtil.buildDriverXqueryResult(metaDataMgr.executeProcedure(tx, procedureName, path));
		} catch (XTCexception e) {
			throw new RemoteException(e.getMessage());
		}		
	}

	public PSNode getPathSynopsis(XTCconnectionID conID, String path) throws RemoteException {

	XTCtransaction tx;
	
	try {
		tx = connectionManager.getSession(conID).getTransaction();
		// get docID
		Locator docLocator = metaDataMgr.getLocator(tx, path);
		// get snapshot
		PSNodeBuilder root = new PSNodeBuilder();
		metaDataMgr.getPathSynopsisMgr().snapshot(tx, docLocator, root);
		return root.getRoot();
		
	} catch (XTCexception e) {
		throw new RemoteException("XTCapiRmi01 [getPathSynopsis] could not get path synopsis",e);
	}
	
	}
	
	
	/**
	 * Change auto indexing mode.
	 * @param mode - the new auto indexing mode
	 * @return String - message returned by the auto index manager
	 */
	@Override
	public String changeAutoIndexMode(String mode) throws RemoteException {
		try {
			return metaDataMgr.getAutoIndexMgr().changeAutoIndexMode(mode);
		} catch (XTCexception e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Get auto indexing mode that was set on server side.
	 * @return String - current auto indexing mode
	 */
	@Override
	public String getAutoIndexMode()  throws RemoteException {
		metaDataMgr.getAutoIndexMgr();
		return AutoIndexManager.autoIndexMode.toString();
	}


}
