package xtc.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.Node;
import xtc.driver.sax.SaxParser;
import xtc.driver.sax.SaxPrinter;
import xtc.driver.transfer.TransferProperties;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.driver.transfer.stream.RMIInputStreamFactory;
import xtc.server.metaData.external.PSNode;

/**
 * XTC connection.
 *
 */
public final class XTCconnection extends AbstractConnection{


	/**
	 * thread for sending ping messages
	 */
	private ResponseThread responseThread = new ResponseThread();
	
	
	/**
	 * display node IDs in console?
	 */
	private boolean displayNodeIDs;
	
	/**
	 * The superclass finishes every stub lookup before the ping thread starts, so a failed
	 * constructor leaves no thread running.
	 */
	protected XTCconnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi xtcApiRmi)
	throws XTCexception {
		super(host, port, connectionID, xtcApiRmi);
		//start ping thread
		responseThread.start();
	}


	/**
	 * indicates whether node IDs are to be displayed
	 * 
	 * @return state of node ID display mode
	 */			
	public boolean isDisplayNodeIDs() {
		return displayNodeIDs;
	}

	
	/**
	 * activates/deactivates display of node IDs when printing documents
	 * 
	 * @param 
	 * displayNodeIDs
	 */		
	public void setDisplayNodeIDs(boolean displayNodeIDs) {
		this.displayNodeIDs = displayNodeIDs;
	}


	public void setLockDepth(int lockDepth) throws XTCexception {
		try {
			xtcApiRmi.setLockDepth(connectionID, lockDepth);
		} catch (RemoteException ex) {
			throw new XTCexception(ex);
		}
	}


	public boolean inTransaction() throws XTCexception{
		try{
			return xtcApiRmi.inTransaction(connectionID);
		}catch(RemoteException ex){
			throw new XTCexception(ex);
		}
	}


	public int getLockDepth() throws XTCexception {
		try {
			return xtcApiRmi.getLockDepth(connectionID);
		} catch (RemoteException ex) {
			throw new XTCexception(ex);
		}
	}


	@Deprecated
	public void jcrAppendSubtree(Node subtree, String directory) throws RemoteException, XTCexception
	{
		jcrRmi.appendSubtree(connectionID, subtree.getXTCnode(), directory);		
	}


	/**
	 * executes XQuery expression
	 * 
	 * @param xQuery XQuery expression
	 * @param resultType
	 * @return xQueryResult 
	 * @throws XTCexception thrown in case of errors
	 */
	public XTCxqueryResult executeXQuery(String xQuery, XTCxqueryResult.ResultType resultType, boolean fileResult)
	throws XTCexception {
		try {
			return xtcApiRmi.executeXQuery(connectionID, xQuery, resultType, fileResult);
		} catch (RemoteException ex) {
			throw new XTCexception("An error occured while executing the XQuery statement: "
					+ xQuery, ex);
		}
	}

	
	/**
	 * returns the stored XML document
	 * 
	 * @param path path to document
	 * @return XML document, or null if there is none
	 * @throws XTCexception thrown in case of errors
	 */
	public Document getDocument(String path)
	throws XTCexception {
		    //maybe path is just the filename (without slashes) -> current directory path
		    if (path.indexOf('/')==-1)
		    	path = currentDirectoryPath+path;
		    	
			try {
				DocID docID = null;

                // A name without '/' is resolved against currentDirectoryPath, which always ends
                // in '/'. For example, "/a/" plus "x.xml" gives "/a/x.xml". A null DocID from the
                // server means there is no document, and this method returns null.
                docID = xtcApiRmi.getDocID(connectionID, path);

                //there is no doc avaliable return null
                if (docID==null)
                        return null;
                else
                        return new xtc.driver.dom.Document(connectionID, xtcDomRmi, docID);
		        
		    } catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		    }
	}


	/**
	 * creates one or more indexes on a stored document
	 * 
	 * @param path path to document
	 * @param indexes index definitions
	 * @throws XTCexception thrown at failure
	 */	
	public void createIndexes(String path, String indexes)
	throws XTCexception{
		//maybe path is just the filename (without slashes) -> current directory path
		if (path.indexOf('/')==-1)
	    	path = currentDirectoryPath+path;
	    	
		try {
	
		    //execute RMI
		    xtcApiRmi.createIndexes(connectionID, path, indexes);
	
		} catch (RemoteException ex) {
		    throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * A CLIENT source is a local file, checked here and streamed uncompressed. A SERVER source
	 * sends a null stream, and the method returns 0. info is sent with the full target name and,
	 * for a CLIENT source, the absolute source path.
	 */
	public long put(PutInfoObject info) throws XTCexception {
		// get info
		String filename = info.getSource();
		String docName	= info.getTarget();
		long dataSize	= 0L;
		
		//maybe path is just the filename (without slashes) -> current directory path
		if (!docName.contains("/"))
			docName = currentDirectoryPath+docName;
		info.setTarget(docName);
		
		try {
			
			RMIInputStream data = null;
			
			if (info.getDocumentSource() == PutInfoObject.DOCUMENT_SOURCE.CLIENT){
				
				//get local xml file
				File xmlFile = new File(filename);
				// The file is checked before any stream exists, so a missing, unreadable or
				// directory path fails without a server call. The message gives its absolute path.
				if (!xmlFile.exists() || !xmlFile.canRead() || xmlFile.isDirectory()) 
					throw new XTCexception(String.format("Error reading source file '%s'", xmlFile.getAbsolutePath()));
				// The server opens the source itself to build a text compressor, from its own
				// working directory, so it gets the absolute path.
				info.setSource(xmlFile.getAbsolutePath());
	
				//create RMI input stream
				data = RMIInputStreamFactory.createFromFile(xmlFile, Compression.NONE);
			}

	
			// The byte count is read only after putDocument returns, so it covers the whole
			// transfer.
			try {
				xtcApiRmi.putDocument(connectionID, info, data);
			} catch (RemoteException ex) {
				// A refused put may never read the stream, and an exported stream keeps the program
				// alive, so it is closed here; one the server closed already stays closed.
				if (data != null)
					try { data.close(); } catch (RemoteException closed) { }
				throw ex;
			}
			
			//return 0 byte if we got here from SERVER
			if (data==null)
				return dataSize;
			
			//return transferred bytes
			dataSize = data.getTransferedBytes();
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
			
		} catch (IOException ex) {
		    throw new XTCexception(ex);
		}
		return dataSize;
	}

	
	/**
	 * inserts a blob into the database system
	 * 
	 * @param filename filename
	 * @param docName document name
	 * @param rev revision of document
	 * @throws XTCexception thrown in case of errors
	 */	
	public void putBlob(String filename, String docName, int rev)
	throws XTCexception {
		//maybe path is just the filename (without slashes) -> current directory path
		if (!docName.startsWith("/"))
			docName = currentDirectoryPath+docName;
		
		try {

			RMIInputStream data = null;

    		// docName was made absolute above only if it did not start with '/'. For example,
    		// "a/b" becomes currentDirectoryPath + "a/b".
    		File xmlFile = new File(filename);
    		if (!xmlFile.exists() || !xmlFile.canRead() || xmlFile.isDirectory()) 
    			throw new XTCexception(String.format("Error reading source file '%s'", xmlFile.getAbsolutePath()));
    		
    		//create RMI input stream
    		data = RMIInputStreamFactory.createFromFile(xmlFile, Compression.NONE);
    		try {
    			xtcApiRmi.putBlob(connectionID, data, docName, rev);
    		} catch (RemoteException ex) {
    			// A refused upload may never read the stream, and an exported stream keeps the
    			// program alive, so it is closed here; one the server closed already stays closed.
    			try { data.close(); } catch (RemoteException closed) { }
    			throw ex;
    		}


		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		} catch (IOException ex) {
			throw new XTCexception(ex);
		}
	}	
	
	
	/**
	 * gets a binary object stored in the database and places it at the specified file system path
	 * 
	 * @param docName name of binary document
	 * @param dest destination path
	 * @throws XTCexception thrown in case of errors
	 */	
	public void getBlob(String docName, String dest)
	throws XTCexception {
		//maybe path is just the filename (without slashes) -> current directory path
	    if (docName.indexOf('/')==-1)
	    	docName = currentDirectoryPath+docName;
	    	
		try {
			
			//get binary object and read binary data from RMI stream
			InputStream src = RMIInputStreamFactory.createInputStream(xtcApiRmi.getBlob(connectionID, docName), Compression.NONE, TransferProperties.DEFAULT_BUFFER_SIZE);

			//destination
			FileOutputStream fos = new FileOutputStream(new File(dest));

			ReadableByteChannel rbc = Channels.newChannel(src);

			FileChannel fc = fos.getChannel();

			int bytesRead = 0;
			// The copy runs in 16 * 1024 = 16384 byte chunks, the same size as the stream buffer.
			int toRead = TransferProperties.DEFAULT_BUFFER_SIZE;
			long position = 0;

			// transferFrom returns 0 once the source is exhausted
			while((bytesRead = (int) fc.transferFrom(rbc, position, toRead)) > 0) {
				// transferFrom writes at the given absolute position and does not move the
				// channel's position, so the offset has to be advanced here.
				position = position + bytesRead;
			}

			rbc.close();

			fc.close();

		} catch (Exception ex) {
			// Every failure, I/O included, is reported by its message only.
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * renames a stored document 
	 * 
	 * @param oldName old document name
	 * @param newName new document name
	 * @throws XTCexception thrown in case of errors
	 */	
	public void rename(String oldName, String newName)
	throws XTCexception{
		//maybe names are just the filenames (without slashes) -> current directory path
		if (oldName.indexOf('/')==-1)
			oldName = currentDirectoryPath+oldName;
		// Each name is resolved separately, so a bare new name lands in the current directory even
		// when the old name is absolute.
		if (newName.indexOf('/')==-1)
			newName = currentDirectoryPath+newName;

		try {
			
			xtcApiRmi.rename(connectionID, oldName, newName);
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}	


	/**
	 * deletes an XML document or directory from the database
	 * 
	 * @param name name of XML document or directory
	 * @throws XTCexception thrown in case of errors
	 */	
	public void delete(String name)
	throws XTCexception {
		//maybe path is just the filename (without slashes) -> current directory path
	    if (name.indexOf('/')==-1)
	    	name = currentDirectoryPath+name;
	    	
		try {
			xtcApiRmi.delete(connectionID, name);
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * creates a directory
	 * 
	 * @param name name of directory to create
	 * @throws XTCexception thrown in case of errors
	 */	
	public void createDirectory(String name)
	throws XTCexception {
		try {
			// A name containing '/' anywhere is sent as given. A name without one is put under the
			// current directory.
			if (name.indexOf('/')!=-1)
				xtcApiRmi.createDirectory(connectionID, name);
			else
                xtcApiRmi.createDirectory(connectionID, currentDirectoryPath+name);
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * removes a directory
	 * 
	 * @param name name of directory to remove
	 * @throws XTCexception thrown in case of errors
	 */	
	public void removeDirectory(String name)
	throws XTCexception {
		try {
			if (name.indexOf('/')!=-1)
				xtcApiRmi.removeDirectory(connectionID, name);
			else
                xtcApiRmi.removeDirectory(connectionID, currentDirectoryPath+name);
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * renames a directory
	 * 
	 * @param oldName old directory name
	 * @param newName new directory name
	 * @throws XTCexception thrown in case of errors
	 */	
	public void renameDirectory(String oldName, String newName)
	throws XTCexception {
		//maybe names are just the filenames (without slashes) -> current directory path
		if (oldName.indexOf('/')==-1)
	    	oldName = currentDirectoryPath+oldName;
		if (newName.indexOf('/')==-1)
	    	newName = currentDirectoryPath+newName;

		try {
			xtcApiRmi.renameDirectory(connectionID, oldName, newName);
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * changes current directory to new directory given by name (has to exist) or
	 * to its parent directory ("..")
	 * 
	 * @param nameOfNewDirectory name of new directory
	 * @throws XTCexception thrown in case of errors
	 */	
	public void changeDirectory(String nameOfNewDirectory)
	throws XTCexception {
		String newPath = "";
		try {
			// For "..", first the trailing '/' is dropped, then everything after the last
			// remaining '/'. For example, "/a/b/" becomes "/a/b" and then "/a/". At "/" this does
			// nothing.
			if (nameOfNewDirectory.equals("..")) {
				
				//we're in root dir so there is no parent directory
				if (currentDirectoryPath.equals("/"))
					return;
					
				//remove last dir part
				currentDirectoryPath = currentDirectoryPath.substring(0,currentDirectoryPath.length()-1);
				// If the server rejects the parent, the client falls back to "/", so its path
				// never points at a directory the server refused.
				currentDirectoryPath = currentDirectoryPath.substring(0, currentDirectoryPath.lastIndexOf('/')+1);
				
				//adjust path on server-side
				if (!xtcApiRmi.changeDirectory(connectionID, currentDirectoryPath))
					//if operation failed set path to root dir
					currentDirectoryPath = "/";
				
			} else {
				// determine directory path data
				// Is it an absolute path?
				if (nameOfNewDirectory.charAt(0) == '/')
					newPath = nameOfNewDirectory;
				else
					newPath = currentDirectoryPath + nameOfNewDirectory + "/";

				// Every path stored here ends in '/', which each currentDirectoryPath + name
				// relies on. A relative "x" in "/a/" becomes "/a/x/", and an absolute "/b" becomes
				// "/b/". If the server refuses, the current path stays as it was.
				if (!newPath.endsWith("/"))
					newPath += "/";

				if (xtcApiRmi.changeDirectory(connectionID, newPath))
					currentDirectoryPath = newPath;
			}
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * returns current directory
	 * 
	 * @return currentDirectoryPath absolute directory path
	 */	
	public String getCurrentDirectory() {
		return currentDirectoryPath;
	}


	/**
	 * lists content of a directory (which may be a directory path or "*");
	 * if omitted, the list of the current directory will be returned
	 * 
	 * @param path absolute or relative path of directory whose content is to be
	 * listed or "*"
	 * @return directory content listing
	 * @throws XTCexception thrown in case of errors
	 */	
	public String listDirectory(String path)
	throws XTCexception {
		try {
			// A null path lists the current directory. An empty listing from the server is
			// replaced by a readable message.
			if (path==null)
				path = getCurrentDirectory();
			String list = xtcApiRmi.listDirectory(connectionID, path);
			
			if (list.equals(""))
				list = "Directory \""+path+"\" does not contain any content.\n";
			return list;
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}


	/**
	 * gets the path synopsis for a document stored in the DBS
	 * 
	 * @param name name of XML document
	 * @return path synopsis
	 * @throws XTCexception thrown at failure
	 */
	public PSNode getPathSynopsis(String name)
	throws XTCexception {
		//maybe path is just the filename (without slashes) -> current directory path
	    if (name.indexOf('/')==-1)
	    	name = currentDirectoryPath+name;
	    	
		try {
			return xtcApiRmi.getPathSynopsis(connectionID, name); 

		} catch (RemoteException ex) {
			// The RemoteException cause is dropped. Only the resolved name is reported.
			throw new XTCexception("Could not get path synopsis for document " + name);		    
		}
	}


	/**
	 * executes a stored procedure on the XTC server
	 * 
	 * @param procedureName name of procedure to execute
	 * @param args arguments for procedure
	 * @return xQueryResult
	 * @throws XTCexception thrown in case of errors
	 */
	public XTCxqueryResult executeProcedure(String procedureName,
		String ... args) throws XTCexception {
		try {
			// args may be empty, in which case a zero-length array is sent.
			return xtcApiRmi.execute(connectionID, procedureName, args);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}
	
	public String listIndexes(String path)throws XTCexception {
		
		//maybe path is just the filename (without slashes) -> current directory path
	    if (path.indexOf('/')==-1)
	    	path = currentDirectoryPath+path;
	    	
		try {
			return xtcApiRmi.listIndexes(connectionID, path); 

		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}
	}
	
	
	public String deleteIndex(int indexID) throws XTCexception{
		try{
			return xtcApiRmi.deleteIndex(connectionID, indexID); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}
	
	public String runXmlStats(ArrayList<String> args) throws XTCexception{
		try{
			return xtcApiRmi.runXmlStats(connectionID,  args); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}
	
	public String listXmlStats(ArrayList<String> args) throws XTCexception{
		try{
			return xtcApiRmi.listXmlStats(connectionID,  args); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}
	
	public String viewXmlStats(ArrayList<String> args) throws XTCexception{
		try{
			return xtcApiRmi.viewXmlStats(connectionID,  args); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}		
	
	public String deleteXmlStats(ArrayList<String> args) throws XTCexception{
		try{
			return xtcApiRmi.deleteXmlStats(connectionID,  args); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}	
	
	public String estimateXPath(ArrayList<String> args) throws XTCexception{
		try{
			return xtcApiRmi.estimateXPath(connectionID,  args); 
			
		} catch (RemoteException ex) {
			throw new XTCexception(ex);		    
		}		
	}	


	/**
	 * This does the same as the base close and also stops the ping thread. deactivate only clears
	 * a flag, so the thread ends after its current sleep of up to 500 ms. The null ID would stop
	 * it as well.
	 */
	@Override
	public void close() {
		try {
			xtcApiRmi.logout(connectionID);
		} catch (Exception ex) {
		    // logout failures are ignored
		}
		connectionID = null;
		if (responseThread != null)
			responseThread.deactivate();
	}

    /**
     * scans the given document with the given SAX handler
     * 
     * @param handler SAX handler
     * @throws XTCexception thrown in case of errors
     */	
    public void saxParse(Document doc, ContentHandler handler)
    throws XTCexception {
    	// doc must be an xtc.driver.dom.Document, such as one returned by getDocument(String). Any
    	// other DOM Document throws ClassCastException.
    	new SaxParser(connectionID, xtcSaxRmi, ((xtc.driver.dom.Document)doc).getDocID(), handler).parse();
    }	
    

	/**
	 * writes a stored document to a local file using SAX
	 * 
	 * @param srcfilename name of document
	 * @param destfile destination file
	 * @throws XTCexception thrown in case of errors
	 */	
	public void getDocument(String srcfilename, String destfile)
	throws XTCexception {
	    // Only a bare name is accepted, and it is sent as given, without the current directory
	    // prefix.
	    if (srcfilename.indexOf('/')!=-1) 
			throw new XTCexception("Document name must not contain a path expression.");
    	
		try {
			DocID docID = xtcApiRmi.getDocID(connectionID, srcfilename);
			// a null DocID means there is no such document
			if (docID == null)
				throw new XTCexception("Document " + srcfilename + " not found.");
		    PrintWriter writer = new PrintWriter(new FileOutputStream(new File(destfile)));
		    SaxPrinter printer = new SaxPrinter(writer);
		    SaxParser parser = new SaxParser(connectionID,xtcSaxRmi, docID, printer);
		    parser.setDisplayNodeIDs(displayNodeIDs);
		    
		    // The writer is closed even if parsing throws. The failure then reaches the caller
		    // wrapped with its cause.
		    try {
				parser.parse();
		    } finally {
		    	writer.close();
		    }

		} catch (Exception ex) {
		    throw new XTCexception(ex);
		}
	}

	
	/**
	 * changes the database auto index mode (ON, OFF or EXPLAIN);
	 * 
	 * @param mode the database auto index mode
	 * @return indicates whether function has been executed successfully
	 * @throws XTCexception thrown in case of errors
	 */
	public String changeAutoIndexMode(String mode)
	throws XTCexception {
		try {
			return xtcApiRmi.changeAutoIndexMode(mode);
		} catch (RemoteException ex) {
		    throw new XTCexception(ex);
		}
	}

	
	/**
	 * returns the database auto index mode (ON, OFF or EXPLAIN);
	 * 
	 * @return current auto index mode
	 */
	public String getAutoIndexMode(){
		try {
			return xtcApiRmi.getAutoIndexMode();
		} catch (RemoteException ex) {
		    // On a RemoteException nothing is thrown. The text of the wrapped exception is
		    // returned instead of a mode.
		    return new XTCexception(ex).toString();
		}
	}
	
	/**
	 * Keeps the session alive. It is a daemon thread, so it never holds the JVM open.
	 */
	class ResponseThread extends Thread{

	private boolean active =  false;

		ResponseThread(){
			setDaemon(true);
		}
		
		public void deactivate(){
			this.active = false;
		}

		public void run(){
			long timer = System.currentTimeMillis();
			active = true;

			while(active){
				try{
					// The loop wakes every 500 ms. A ping goes out once more than 7500 ms have
					// passed since the last one, so pings are roughly 7.5 to 8 s apart.
					sleep(500);
				}catch(Exception ex){
					//stop pinging if interrupted
					active=false;
				}
				// The thread stops when the connection is closed, when it is interrupted, or when
				// a ping fails.
				if(connectionID!=null){
					if(timer+7500<System.currentTimeMillis()){
						timer =  System.currentTimeMillis();
						try {
							//ping the server; stop on failure
                        xtcApiRmi.ping(connectionID);                        
                    } catch (Exception e) {
                    	active = false;
                    }
					}
				}else active = false;
			}

		}
	}
}
