/*
 * Starts one server in a temporary folder for the whole class, stores books.xml with two books,
 * and drives the client interfaces against it over a shared connection. The tests share and change
 * that one document: a lang attribute on the first book, an edition attribute and a review under
 * the second. RMI tests look up remote stubs by interface name on server.rmiPort. HTTP tests write
 * raw requests to server.httpPort through httpRequest.
 */
package xtc.server.interfaceSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.rmi.Naming;

import javax.xml.stream.XMLStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.xquery.SequenceType;
import xtc.driver.xquery.XQueryConnection;
import xtc.server.TestServer;

/**
 * The client interfaces of a running server over one stored document: XQuery with direct
 * constructors, DOM, SAX, JCR, the typed XQuery API and the HTTP agent.
 */
public class ClientInterfacesTest {

	/**
	 * A class-level rule, so the folder holding server files and uploaded documents lives until
	 * after stopServer and is deleted once for the class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static TestServer server;
	private static XTCconnection connection;

	@BeforeClass
	public static void startServerAndStore() throws Throwable {
		File dir = folder.getRoot();
		server = new TestServer(dir).set("xtc.server.xmlSvc.XTCxqueryProcessor.version", "0");
		server.start(true);

		File document = new File(dir, "books.xml");
		FileWriter writer = new FileWriter(document);
		// No whitespace between elements, so DOM child lists hold only elements: the first child
		// of bib is the first book, and a book's first child is its title.
		writer.write("<bib><book year=\"1994\" id=\"b1\"><title>TCP &amp; IP</title></book>"
				+ "<book year=\"2000\" id=\"b2\"><title>Data on the Web</title></book></bib>");
		writer.close();
		connection = server.connect();
		// Uploaded from the client-side file under the name books.xml, which queries reach as
		// doc("books.xml") and HTTP as /books.xml.
		connection.put(new PutInfoObject(document.getPath(), "books.xml", PutInfoObject.DOCUMENT_SOURCE.CLIENT));
	}

	@AfterClass
	public static void stopServer() throws Throwable {
		connection.close();
		server.stop();
	}

	/**
	 * Returns the serialized string of the whole result sequence, so callers test it with contains
	 * or startsWith.
	 */
	private static String query(String q) throws Exception {
		return connection.executeXQuery(q, XTCxqueryResult.ResultType.STRING, false).getStringResult();
	}

	@Test(timeout = 60000)
	public void directConstructorJoinsAttributeValueParts() throws Exception {
		// The attribute value template joins the literal #, the id, a dash and the year: for the
		// first book this gives #b1-1994. The escaped ampersand in t comes back unescaped in the
		// string result.
		String result = query("for $b in doc(\"books.xml\")//book return <r n=\"#{string($b/@id)}-{$b/@year}\" t=\"a&amp;b\"/>");
		assertTrue(result, result.contains("n=\"#b1-1994\" t=\"a&b\""));
		assertTrue(result, result.contains("n=\"#b2-2000\""));
	}

	@Test(timeout = 60000)
	public void domNavigatesAndUpdatesStoredDocument() throws Exception {
		// An unknown name yields null rather than an exception.
		assertNull(connection.getDocument("nosuch.xml"));
		Document document = connection.getDocument("books.xml");
		Element root = document.getDocumentElement();
		assertEquals("bib", root.getNodeName());
		Element first = (Element) root.getFirstChild();
		assertEquals("1994", first.getAttribute("year"));
		assertEquals("b2", ((Element) first.getNextSibling()).getAttribute("id"));
		assertEquals("TCP & IP", first.getFirstChild().getFirstChild().getNodeValue());
		first.setAttribute("lang", "en");
		// The DOM setter writes through to the stored document, so a separate XQuery sees the new
		// attribute.
		assertTrue(query("string(doc(\"books.xml\")/bib/book[1]/@lang)").startsWith("en"));
	}

	@Test(timeout = 60000)
	public void domChildListFollowsAppendInsertAndRemove() throws Exception {
		File list = new File(folder.getRoot(), "list.xml");
		FileWriter writer = new FileWriter(list);
		writer.write("<list><a/><b/></list>");
		writer.close();
		connection.put(new PutInfoObject(list.getPath(), "list.xml", PutInfoObject.DOCUMENT_SOURCE.CLIENT));
		Document document = connection.getDocument("list.xml");
		Element root = document.getDocumentElement();
		// Trace: a,b; appending c gives a,b,c; inserting z first gives z,a,b,c; removing the first
		// child gives a,b,c, hence length 3 with a at 0 and c at 2.
		assertEquals(2, root.getChildNodes().getLength());
		root.appendChild(document.createElement("c"));
		assertEquals("c", root.getLastChild().getNodeName());
		root.insertBefore(document.createElement("z"), root.getFirstChild());
		assertEquals("z", root.getFirstChild().getNodeName());
		root.removeChild(root.getFirstChild());
		NodeList children = root.getChildNodes();
		assertEquals(3, children.getLength());
		assertEquals("a", children.item(0).getNodeName());
		assertEquals("c", children.item(2).getNodeName());
	}

	@Test(timeout = 60000)
	public void saxParseDeliversElementsAttributesAndText() throws Exception {
		final StringBuilder events = new StringBuilder();
		connection.saxParse(connection.getDocument("books.xml"), new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				events.append('<').append(qName);
				// The null check lets startElement run when no attribute list is passed.
				for (int i = 0; attributes != null && i < attributes.getLength(); i++)
					events.append(' ').append(attributes.getQName(i)).append('=').append(attributes.getValue(i));
				events.append('>');
			}

			public void characters(char[] ch, int start, int length) {
				events.append(ch, start, length);
			}
		});
		// Events are concatenated without separators, so the first book's start tag renders as
		// <book year=1994 id=b1.
		assertTrue(events.toString(), events.toString().startsWith("<bib><book year=1994 id=b1"));
		assertTrue(events.toString(), events.toString().contains("<title>Data on the Web"));
	}

	@Test(timeout = 60000)
	public void domRenamesAttribute() throws Exception {
		// The cast exposes getXTCnode, the server-side node handle that the remote DOM calls take.
		xtc.driver.dom.Node book = (xtc.driver.dom.Node) connection.getDocument("books.xml").getDocumentElement().getLastChild();
		XTCapiRmi api = (XTCapiRmi) Naming.lookup("rmi://localhost:" + server.rmiPort + "/" + XTCapiRmi.class.getName());
		XTCdomRmi dom = (XTCdomRmi) Naming.lookup("rmi://localhost:" + server.rmiPort + "/" + XTCdomRmi.class.getName());
		// The id from login identifies the session for each remote call until logout.
		XTCconnectionID id = api.login("xtc", "xtc");
		dom.setAttribute(id, book.getXTCnode(), "ed", "2nd");
		// getAttribute returns the attribute just added and setName renames it; the last assertion
		// checks that the old name is gone.
		dom.setName(id, dom.getAttribute(id, book.getXTCnode(), "ed"), "edition");
		api.logout(id);
		assertTrue(query("string(doc(\"books.xml\")/bib/book[2]/@edition)").startsWith("2nd"));
		assertTrue(query("count(doc(\"books.xml\")/bib/book[2]/@ed)").startsWith("0"));
	}

	@Test(timeout = 60000)
	public void jcrAppendsSubtree() throws Exception {
		Element second = (Element) connection.getDocument("books.xml").getDocumentElement().getLastChild();
		// Parses the markup and appends it under the second book, where the path
		// book[2]/review/stars then finds it.
		connection.jcrAppendSubtree((xtc.driver.dom.Node) second, "<review><stars>5</stars></review>");
		assertTrue(query("doc(\"books.xml\")/bib/book[2]/review/stars/text()").startsWith("5"));
	}

	@Test(timeout = 60000)
	public void xqueryConnectionReturnsTypedItems() throws Exception {
		XTCapiRmi api = (XTCapiRmi) Naming.lookup("rmi://localhost:" + server.rmiPort + "/" + XTCapiRmi.class.getName());
		// Built from host, RMI port, a fresh login id and the API stub.
		XQueryConnection xqc = new XQueryConnection("localhost", server.rmiPort, api.login("xtc", "xtc"), api);
		// A typed item result, so getInt yields the count as an Integer: 2 for the two books.
		assertEquals(Integer.valueOf(2), xqc.createExpression()
				.executeQuery("count(doc(\"books.xml\")//book)", SequenceType.ITEMTYPE_TYPED_ITEM).getItem(0).getInt());
		xqc.close();
	}

	@Test(timeout = 60000)
	public void xqueryConnectionStreamsStringItemsWithAmpersand() throws Exception {
		XTCapiRmi api = (XTCapiRmi) Naming.lookup("rmi://localhost:" + server.rmiPort + "/" + XTCapiRmi.class.getName());
		XQueryConnection xqc = new XQueryConnection("localhost", server.rmiPort, api.login("xtc", "xtc"), api);
		XMLStreamReader reader = xqc.createExpression()
				.executeQuery("doc(\"books.xml\")//book[1]/title/text()", SequenceType.ITEMTYPE_STRING).getAsStream();
		// Moves to the first element of the streamed result; getElementText then gives its text
		// with the ampersand decoded.
		reader.nextTag();
		assertEquals("TCP & IP", reader.getElementText().trim());
		xqc.close();
	}

	@Test(timeout = 60000)
	public void httpServesWelcomePageAndStoredDocument() throws Exception {
		assertTrue(httpGet("/").contains("<title>Welcome to the XTCserver"));
		String page = httpGet("/books.xml");
		assertTrue(page, page.contains("<book year=\"1994\" id=\"b1\""));
		// Served as XML text, so the ampersand is escaped again.
		assertTrue(page, page.contains("<title>TCP &amp; IP"));
	}

	@Test(timeout = 60000)
	public void httpAnswersRequestWithoutConnectionHeader() throws Exception {
		// httpRequest reads until the server closes the socket, so this passes only if the agent
		// answers and closes without a Connection: close header.
		String page = httpRequest("GET /books.xml HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(page, page.contains("<book year=\"1994\" id=\"b1\""));
	}

	@Test(timeout = 60000)
	public void httpPrintsEmbeddedQueriesPageVariablesAndStylesheets() throws Exception {
		// page.xml embeds two queries, one using the page variable $min, and $who followed by ], .
		// and !; list.xml sits in /site beside default.xsl.
		String[][] documents = {
				{ "/page.xml", "<html><q><xtc:xquery query=\"doc(&quot;books.xml&quot;)//book[@year > $min]/title\"/></q>"
						+ "<c><xtc:xquery query=\"count(doc(&quot;books.xml&quot;)//book)\"/></c><p>A $who] B $who. C $who!</p></html>" },
				{ "/site/default.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
						+ "<xsl:template match=\"/\"><out>books <xsl:value-of select=\"count(//book)\"/></out></xsl:template></xsl:stylesheet>" },
				{ "/site/list.xml", "<bib><book/><book/><book/></bib>" } };
		// Created before the puts that store documents under /site.
		connection.createDirectory("/site");
		for (String[] document : documents) {
			File file = folder.newFile();
			FileWriter writer = new FileWriter(file);
			writer.write(document[1]);
			writer.close();
			connection.put(new PutInfoObject(file.getPath(), document[0], PutInfoObject.DOCUMENT_SOURCE.CLIENT));
		}
		// the printer breaks lines around nodes; drop those breaks
		String page = httpGet("/page.xml?who=Ann&min=1999").replaceAll("\\s*\n\\s*", "");
		// With min=1999 only the 2000 book's title qualifies, the count gives 2, and each $who
		// becomes Ann while the following ], . and ! stay.
		assertTrue(page, page.contains("<q><title>Data on the Web</title></q><c>2</c><p>A Ann] B Ann. C Ann!</p>"));
		assertTrue(httpGet("/nosuch.xml").contains("<b>/nosuch.xml</b> could not be located"));
		// A path after @ names the stylesheet to apply; a missing one is reported by its path.
		assertTrue(httpGet("/site/list.xml@/nosuch.xsl").contains("XSL document <b>/nosuch.xsl</b> could not be located"));
		// No stylesheet is named, yet the page is the output of /site/default.xsl: count(//book)
		// over three books gives books 3.
		page = httpGet("/site/list.xml").replaceAll("\\s+", " ");
		assertTrue(page, page.contains("<out>books 3</out>"));
	}

	private static String httpGet(String url) throws Exception {
		return httpRequest("GET " + url + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	}

	private static String httpRequest(String request) throws Exception {
		// A new socket per request, closed in finally whether the exchange succeeds or throws.
		Socket socket = new Socket("localhost", server.httpPort);
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// the agent reads request lines up to the Connection header or the blank line
			out.print(request);
			// PrintWriter's autoflush acts only on println, so print needs this flush to send the
			// request.
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuilder page = new StringBuilder();
			// Collects status line, headers and body alike until the server ends the stream.
			for (String line = in.readLine(); line != null; line = in.readLine())
				page.append(line).append('\n');
			return page.toString();
		} finally {
			socket.close();
		}
	}
}
