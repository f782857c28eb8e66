/*
 * Serves one HTTP client at a time as a pooled agent thread: it polls every 10 ms for an inherited
 * socket, reads the request header, and splits the GET URL into a document path, an optional XSL
 * path after '@' and query variables. It then writes a response header and, inside a read-only
 * serializable transaction, renders the document through metaDataMgr, optionally with an XSL
 * document, or streams it as a blob. After each request it commits the transaction, closes the
 * socket and hands itself back to the listener via setCaUnUsed. The request fields are reused from
 * one connection to the next, so each request resets them before use.
 */
package xtc.server.interfaceSvc.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;

/**
 * This class implements a client agent to process HTTP requests. It extends
 * the XTCca class.
 */
public class XTChttpCa extends XTCca {

	
    // Character to separate HTML from XSL in URL
    private final char xsltDelimiter = '@';
    

    // Environment for socket-connection to client
    private PrintWriter socketOutStream = null;
    private BufferedReader socketInStream = null;
    /**
     * Holds the most recent header line read from the client; it becomes null when the client
     * closes the stream.
     */
    private String socketInputLine = "";
    @SuppressWarnings("unused")
    private String[] socketInputTokens = null;


    // Template for answer page
    private static final String httpAnswerHeader = 
        new StringBuffer()
        .append("<html><head><title>XTCserver</title></head>")
        .append("<body bgcolor=\"white\"><font style=\"font-family:helvetica\">")
        .append("<h1><i><font color=\"blue\">XTCserver HTTP Interface</font></i></h1><br/><br/>")
        .toString();
         
    /**
     * Closes the HTML opened by httpAnswerHeader; every error page is the header, a message and
     * this footer concatenated.
     */
    private static final String httpAnswerFooter = 
        new StringBuffer()
        .append("<p/><hr/><div align=\"right\"><b><i>XTCserver - Native XML ")
        .append("Data Management</i></b></div></font></body></html>")
        .toString();
                 
                     

    // Location for document and XSLT transformation rules
    private String requestDocument = "";
    /**
     * Empty means no XSL was named in the URL; the default search may later overwrite it with the
     * last candidate path it tried.
     */
    private String requestXsl = "";
    /**
     * Reassigned for every request; set to null when an explicitly named XSL cannot be found,
     * which suppresses plain rendering.
     */
    private Locator documentLocator = null;
    private Locator xslLocator = null;
    
    // HTTP variables
    private Hashtable<String, String> httpVars = null;

    // Recognized types of text and media data
    private Hashtable<String, String> textTypes = null;
    /**
     * Extensions found here are sent as raw bytes through the blob path instead of being rendered
     * as XML.
     */
    private Hashtable<String, String> mediaTypes = null;

    // Transaction control
    private XTCtransaction transaction = null;
        
    // Isolation level for the transactions of this agent
    private final int isolationLevel = XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE;
    
    
    /**
     * Creates an XTChttpCa instance for the given id. 
     * 
     * @param id ca id
     * @param actTimeOutVal activation timeout
     * @param ls XTCls instance to which to connect
     */
    public XTChttpCa(int id, int actTimeOutVal, XTCls ls) {

        super(id, actTimeOutVal, ls);
        
        httpVars = new Hashtable<String, String>();
        
        // Text data types
        textTypes = new Hashtable<String, String>();
        // Keys are upper case because lookups use docType.toUpperCase(), so "html" and "HTML" both
        // match.
        textTypes.put("HTML", "text/html");

        // Media data types
        mediaTypes = new Hashtable<String, String>();
        mediaTypes.put("PDF", "application/pdf");
        mediaTypes.put("JPG", "image/jpeg");
        mediaTypes.put("GIF", "image/gif");
        
        // reset transaction
        transaction = null;
    
    }
    
    
    
    /**
     * Starts processing of the HTTP client socket connection. This routine
     * parses the HTTP request coming through the socket and commits the
     * transaction that was created for it.
     */
    public void run() {

        // The polling loop below runs for as long as this flag stays true.
        active = true;

        String actUrl = "";
        String errMsg = "";
        
        while (active)  {

            // wait for a socket to get work to do
            try {sleep(10);} catch (Exception e) {}
            
            // A non-null socket means a connection has been assigned to this agent; otherwise the
            // loop just sleeps again.
            if (socket != null) {

                try {

                    // PrintWriter auto-flush applies only to println, printf and format, so
                    // everything written with print stays buffered until an explicit flush.
                    socketOutStream =
                        new PrintWriter(socket.getOutputStream(), true);
                    
                    socketInStream =
                        new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));

                    // Cleared per request so a URL from the previous connection is never reused.
                    actUrl = "";
                    
                    String tokens;
                    
                    // read request for requested document
                    do  {
                        
                        // read message send by the client
                        socketInputLine = socketInStream.readLine();
                        // The request header is read line by line until a "Connection:" header
                        // or the blank end-of-header line arrives; a client that closes early ends
                        // this loop with an exception that falls through to the outer handler.
                        if (socketInputLine != null && socketInputLine.trim().length() == 0)
                            break;
                        // For a request line such as "GET /db/a.html HTTP/1.1", the first token is
                        // the method and the second is the URL.
                        StringTokenizer socketInputTokenizer =
                            new StringTokenizer(socketInputLine, " ");
                        
                        // A blank line has already ended the loop above, so a token is present.
                        tokens = socketInputTokenizer.nextToken();
                        
                        // Only a GET line sets actUrl; if none arrives before "Connection:",
                        // actUrl stays empty and charAt(-1) below throws, and the outer handler
                        // closes the connection without a reply.
                        if (tokens.equals("GET"))
                            actUrl = socketInputTokenizer.nextToken();                                
                        
                    } while (!tokens.toUpperCase().equals("CONNECTION:"));

                    // no document specified? append default doc
                    if (actUrl.charAt(actUrl.length() - 1) == '/')
                        actUrl += Config.getString("httpDefaultDoc");
                    
                    // Example: "/docs/a.html@/xsl/s.xsl" yields document "/docs/a.html" and XSL
                    // "/xsl/s.xsl"; without '@' the whole URL is the document.
                    requestDocument = actUrl;
                    requestXsl = "";
                    httpVars.clear();
                    
                    // XSL document specified in URL?
                    if (actUrl.indexOf(xsltDelimiter) > 0) {
                        // The test is "> 0", so an '@' in the first position is not treated as a
                        // delimiter.
                        requestDocument =
                            actUrl.substring(0, actUrl.indexOf(xsltDelimiter));
                        requestXsl =
                            actUrl.substring(actUrl.indexOf(xsltDelimiter) + 1);
                    }

                    // check for HTTP variables in URL
                    int varIndex = requestDocument.indexOf('?');
                    // Only the document part is scanned, so a query after '@' stays inside
                    // requestXsl; example "/a.html?x=1&y=&z" maps x to "1" and y to "", and skips
                    // z because it has no '='.
                    if (varIndex != -1) {
                        StringTokenizer varTokenizer =
                            new StringTokenizer(
                                requestDocument.substring(varIndex + 1), "&");
                        while (varTokenizer.hasMoreTokens()) {
                            String var = varTokenizer.nextToken();
                            int valIndex = var.indexOf('=');
                            // A pair starting with '=' has valIndex 0 and is dropped as well.
                            if (valIndex > 0)
                                httpVars.put(
                                    var.substring(0, valIndex),
                                    (valIndex < var.length() - 1 
                                        ? var.substring(valIndex + 1) : ""));
                        }
                        // adjust document name
                        requestDocument = requestDocument.substring(0, varIndex);
                    }
                    
                    // The extension is whatever follows the last '.' anywhere in the path, e.g.
                    // "report.pdf" gives "pdf" and "/dir.v2/doc" gives "v2/doc"; with no '.' it
                    // stays empty.
                    String docType = "";
                    if (requestDocument.lastIndexOf('.') != -1) 
                        docType = 
                            requestDocument.substring(
                                requestDocument.lastIndexOf('.') + 1);

                    // indicate HTTP header
                    socketOutStream.print("HTTP/1.1 200 OK\n");
                    // The status is always 200, even when an error page follows later.
                    socketOutStream.print("SERVER: XTCserver\n");
                    
                    // determine document type and include in header
                    boolean docIsBlob = false;
                    // An extension found in neither table produces no CONTENT-TYPE line at all.
                    Object docTypeObject = 
                        textTypes.get(docType.toUpperCase());
                    if (docTypeObject != null) 
                        socketOutStream.print(
                            "CONTENT-TYPE: " + docTypeObject.toString() + "\n");
                    else {
                        docTypeObject = 
                            mediaTypes.get(docType.toUpperCase());
                        if (docTypeObject != null) {
                            socketOutStream.print(
                                "CONTENT-TYPE: " + docTypeObject.toString() + 
                                "\n");
                            // Marks that the request skips XML rendering and goes directly to the
                            // blob branch below.
                            docIsBlob = true;
                        }
                    }
                        
                    // The blank line ends the HTTP header; everything printed afterwards is the
                    // body.
                    socketOutStream.print("CONNECTION: close\n\n");
                    
                    // If beginWork throws, the outer catch writes its message as an error page and
                    // transaction keeps whatever the previous request left behind.
                    try {
                        
                        // begin transaction
                        transaction = xtcTaMgr
                            .beginWork(
                                isolationLevel, 
                                XTCtransaction.LOCKDEPTH_MAX,
                                XTCtransaction.TRANSACTIONTYPE_READONLY, 
                                "HttpCa", 
                                "Get " + actUrl + " from " +
                                    socket.getInetAddress().toString(),
                                null, true);

                        // try to access document as BLOB if required
                        try {
                            // Throwing here deliberately lands in the catch below, which serves
                            // the request as a blob.
                            if (docIsBlob) throw new XTCexception("Load request as blob.");
                            else {
                                
                                // get locator
                                documentLocator = 
                                    metaDataMgr.getLocator(
                                        transaction, requestDocument);
                                // an unknown name gives a null locator: try it as a blob below
                                if (documentLocator == null) throw new XTCexception("Document not found.");
                                
                                // document found. Now, get the parameter document
                                xslLocator = null;

                                // if no parameter document specified, try to find one
                                if (requestXsl.equals("")) {

                                    // Step down the document path to find a default document
                                    ArrayList<String> pathElements = new ArrayList<String>();
                                    // Example: "/a/b/doc.xml" gives the elements a, b and doc.xml.
                                    StringTokenizer pathTokenizer =
                                        new StringTokenizer(requestDocument, "/");
                                    while (pathTokenizer.hasMoreTokens())
                                        pathElements.add(pathTokenizer.nextToken());

                                    // Try with the default document at each level
                                    int outerCount = pathElements.size();
                                    
                                    // For the example above with default name D, the candidates
                                    // are "/a/b/doc.xml/D", "/a/b/D", "/a/D" and finally "/D"; the
                                    // first locator found wins, and if none is found xslLocator
                                    // stays null and the document is printed without a
                                    // transformation.
                                    while (outerCount >= 0) {
                                        requestXsl = "";
                                        for (int i=0;i<outerCount;i++)
                                            requestXsl += "/" + pathElements.get(i);
                                        requestXsl += "/" + Config.getString("httpDefaultXsl");
                                        
                                        // A lookup failure at one level is swallowed so the search
                                        // continues with the next shorter path.
                                        try {
                                            xslLocator = 
                                                metaDataMgr.getLocator(
                                                    transaction, requestXsl);
                                            if (xslLocator != null) break;
                                        }
                                        catch (XTCexception e) {}
                                        outerCount--;
                                        
                                    }
                                    
                                }
                                else {
                                    // A named XSL that cannot be found is not searched for
                                    // elsewhere; the error page is sent instead of the document.
                                    try {
                                        xslLocator = 
                                            metaDataMgr.getLocator(
                                                transaction, requestXsl);
                                        if (xslLocator == null) throw new XTCexception("XSL document not found.");
                                    }
                                    catch (XTCexception e) {
                                        socketOutStream.print(
                                            httpAnswerHeader + "The requested " +
                                            "XSL document <b>" + escapeHtml(requestXsl) + 
                                            "</b> could not be located at the specified URL. " + 
                                            "Please verify your request." + 
                                            httpAnswerFooter
                                        );
                                        // Clearing the document locator keeps the code below from
                                        // also printing the untransformed document after the error
                                        // page.
                                        documentLocator = null;
                                    }
                                }

                                // The printDocument result is a complete string, so if it throws
                                // an XTCexception nothing has been written yet and the catch falls
                                // back to the blob path.
                                if (xslLocator != null)
                                    socketOutStream.print(
                                        metaDataMgr.printDocument(
                                            transaction, documentLocator, xslLocator, httpVars));
                                else if (documentLocator != null)
                                    socketOutStream.print(
                                        metaDataMgr.printDocument(
                                            transaction, documentLocator, httpVars));
                            }
                        } catch (XTCexception e) {
                            // try to read blob
                            try {
                                // Reached for media types, unknown document names and any
                                // XTCexception raised by the rendering code above; the same
                                // request path is looked up as a blob.
                                ReadableByteChannel input_bc =
                                    Channels.newChannel(
                                        metaDataMgr.getBlob(transaction, requestDocument));
                                WritableByteChannel socket_bc =
                                    Channels.newChannel(socket.getOutputStream());                                
                                
                                // send the header before the raw data
                                socketOutStream.flush();
                                
                                // The 16 KB buffer is reused across reads: flip makes the bytes
                                // just read available to write, and clear makes room for the next
                                // read.
                                ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
                                int i = input_bc.read(buffer);
                                
                                // read returns -1 only at the end of the blob; a read of 0 bytes
                                // just loops again.
                                while(i != -1) {
                                    buffer.flip();
                                    socket_bc.write(buffer);
                                    buffer.clear();
                                    i = input_bc.read(buffer);
                                }
                                // Only the input channel is closed here; the socket channel is
                                // closed later together with the socket.
                                input_bc.close();

                            } catch (XTCexception e2) {
                                // If a blob was requested by extension, a CONTENT-TYPE for the
                                // media type has already been sent, so this HTML page goes out
                                // under that type.
                                socketOutStream.print(
                                    httpAnswerHeader + "The requested data <b>" + 
                                    escapeHtml(requestDocument) + "</b> could not be located at the specified " +
                                    "URL. Please verify your request." + httpAnswerFooter
                                );
                            }
                        }
                    } catch (XTCexception e) {
                        // Reached mainly when the transaction cannot be started; the exception
                        // message becomes the body of the page.
                        socketOutStream.print(
                            httpAnswerHeader + escapeHtml(e.getMessage()) + httpAnswerFooter);
                    }
                    // This flush is what actually sends the buffered header and body written with
                    // print.
                    socketOutStream.flush();
                    
                    // close streams and socket
                    socketOutStream.close();
                    socketInStream.close();
                    socket.close();

                } 
                catch (Exception e) {
                    // Any I/O or runtime failure while handling the request ends up here; the
                    // streams and socket are closed without sending a reply.
                    try {
                        // close sockets and reset data
                        socketOutStream.close();
                        socketInStream.close();
                        socket.close();
                    }
                    catch (Exception e1) {
                        // The original exception is printed only when closing also fails;
                        // otherwise it is dropped silently.
                        errMsg = e.toString();
                        System.out.println("XTChttpCa [run] Excp: " + errMsg);
                    }
                }
                
                // The commit runs whether the request succeeded or failed, and a commit failure is
                // ignored; clearing the field prevents a second commit on the next loop pass.
                if (transaction != null) {
                    try {
                        // commit transactions
                        xtcTaMgr.commitWork(transaction);
                    }
                    catch (XTCexception e) {}

                    // reset transaction
                    transaction = null;
                }
                

                // Returns this agent's slot to the listener's pool so that accept can assign it a
                // new connection.
                xtcLs.setCaUnUsed(this);
                
                // Clearing the socket puts the loop back into polling until the next connection is
                // assigned.
                socket = null;                
                
            } // end if (socket != null)
            
        }
        
        // Reached only once active has been set to false and the polling loop has ended.
        XTCdiagMgr.startStop(7, "XTChttpCa", "run", "");
   }
    
    
    /**
     * Encodes the given text for output inside an HTML page.
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns a null message into "null", so escaping never fails on a missing
        // exception message.
        String s = String.valueOf(text);
        StringBuilder out = new StringBuilder(s.length());
        // Each of the five HTML-significant characters is replaced by its entity and all other
        // characters are copied unchanged, e.g. "<b>" becomes "&lt;b&gt;".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    
}
