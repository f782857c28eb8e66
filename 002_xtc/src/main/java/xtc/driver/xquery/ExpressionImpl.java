/*
 * Runs an XQuery through the remote API handle of its connection and turns the reply into a
 * SequenceImpl of the requested kind. executeQuery checks in order that the expression is open,
 * the query is non-empty and a result type is given, then picks a reply format: string and DOM
 * requests both ask the server for a string sequence, and typed requests ask for a typed sequence.
 * Each converter builds the items and also wraps their text in a result_set element, which it
 * exposes on the sequence as an XMLStreamReader. getDomResult builds on getStringSequence and then
 * parses each string item into its own Document.
 */
package xtc.driver.xquery;

import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import xtc.driver.InfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.server.xmlSvc.external.ExternalItem;
import xtc.server.xmlSvc.external.ExternalSequence;

final class ExpressionImpl implements Expression{
	
	/**
	 * The start and end tags give the stream one root element, so several items or none still
	 * parse as one document; for example, values "a" and "b" become
	 * "<result_set>\na\nb\n</result_set>".
	 */
	private static final String END_RESULT_ELEMENT = "</result_set>";

	private static final String START_RESULT_ELEMENT = "<result_set>\n";

	/**
	 * Written after the query passes isValid but before the type check, so it holds the last
	 * accepted query even when that call then fails for a null type.
	 */
	private String query = null;
	
	private boolean closed = false;
	
	private XQueryConnection connection = null;
	
	// local attributes for remotely managed connection
	private XTCconnectionID connectionID = null;
	private XTCapiRmi apiRmi = null;
	private XTCdomRmi domRmi = null;
	
	/**
	 * Package-private; reached through XQueryConnection.createExpression. The connection is
	 * checked before the API handles, so a null connection is the reported error when several
	 * arguments are missing.
	 */
	ExpressionImpl(XQueryConnection connection, XTCconnectionID connectionID, XTCapiRmi apiRmi, XTCdomRmi domRmi) throws XQueryException {
		
		if (connection != null) {
			this.connection = connection;
		}
		else throw new XQueryException("Could not create the XQuery expression due to missing connection object");
		
		if (apiRmi != null && connectionID != null && domRmi != null) {
			this.apiRmi = apiRmi;
			this.connectionID = connectionID;
			this.domRmi = domRmi;
		}
		else throw new XQueryException("Could nto establish a connection to the XTC API");
	}

	@Override
	public Sequence executeQuery(String query, SequenceType type)
			throws XQueryException {
		
		// The closed check comes first, so a closed expression reports that error even for an
		// empty query or a null type.
		if (!closed) {
		
			if (isValid(query)) {
				this.query = query;
			}
			else throw new XQueryException("Plase provide a valid query string."); 
			
			
			if (type != null) {
				try {
					// Each of the three SequenceType constants has a case below, so this initial
					// sequence is always replaced before it is returned.
					SequenceImpl resultSequence = new SequenceImpl(SequenceType.ITEMTYPE_STRING);
					XTCxqueryResult queryResult = null;
					switch (type) {
						case ITEMTYPE_STRING:
							// get result in string form and convert results into strings
							queryResult = apiRmi.executeXQuery(connectionID, query, XTCxqueryResult.ResultType.STRING_SEQUENCE, false);
							resultSequence = getStringSequence(queryResult);
							break;
						case ITEMTYPE_DOM:
							// get result in string form and convert results into DOM nodes
							queryResult = apiRmi.executeXQuery(connectionID, query, XTCxqueryResult.ResultType.STRING_SEQUENCE, false);
							resultSequence = getDomResult(queryResult);
							break;
						case ITEMTYPE_TYPED_ITEM:
							// get result in typed item sequence and convert to internal item representation
							queryResult = apiRmi.executeXQuery(connectionID, query, XTCxqueryResult.ResultType.SEQUENCE, false);					
							resultSequence = getSequenceResult(queryResult);
							break;
					}
					return resultSequence;					
					
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new XQueryException("Could not execute the query due to connection error");
				}
			}
			else throw new XQueryException("Please choose a valid result type");
		}
		else throw new XQueryException("Cannot execute the query due to closed connection.");
	}

	/**
	 * Collects the values of every ExternalSequence in the reply as string items and skips other
	 * info objects. The items keep the raw values, while the stream text escapes them.
	 */
	private SequenceImpl getStringSequence(XTCxqueryResult queryResult) throws XQueryException {
		ItemImpl itemResult = null;
		SequenceImpl resultSequence = new SequenceImpl(SequenceType.ITEMTYPE_STRING);
		StringBuffer stringResult = new StringBuffer();

		stringResult.append(START_RESULT_ELEMENT);
		for (InfoObject iObject : queryResult.getInfoObjects()) {
			if (iObject instanceof ExternalSequence) {
				for (ExternalItem eItem : (ExternalSequence) iObject) {
					
					String value = eItem.getValue();
					// ItemImpl rejects null or empty values, so one empty value in the reply makes
					// the whole conversion throw.
					itemResult = new ItemImpl(value, ItemType.ANY_ATOMIC_TYPE_STRING);
					resultSequence.add(itemResult);
					// The value is put into the wrapper as text, with "&" and "<" escaped, so the
					// stream stays well-formed.
					stringResult.append(value.replace("&", "&amp;").replace("<", "&lt;"));
					stringResult.append("\n");
				}
			}
		}
		stringResult.append(END_RESULT_ELEMENT);
		
		XMLStreamReader xmlReader = createXMLReaderFromString (stringResult);
		
		resultSequence.setXMLStreamReader(xmlReader);
		return resultSequence;
	}

	/**
	 * Builds a StAX reader over the collected text with external entity support turned off; any
	 * failure while creating the factory or the reader is wrapped in an XQueryException.
	 */
	private XMLStreamReader createXMLReaderFromString (StringBuffer stringResult) throws FactoryConfigurationError, XQueryException {
		StringReader stringReader = new StringReader(stringResult.toString());
		XMLInputFactory factory = null;
		try {
			factory =  XMLInputFactory.newInstance(); 
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			return factory.createXMLStreamReader(stringReader);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XQueryException("An internal error occured while creating the string sequence");
		}
	}

	/**
	 * Converts each typed external item to an ItemImpl with the matching ItemType. A stream reader
	 * is attached only when the reply also carries a non-empty string result; otherwise
	 * getAsStream on the result throws.
	 */
	private SequenceImpl getSequenceResult(XTCxqueryResult queryResult) throws XQueryException {
		ItemType itemType;
		SequenceImpl resultSequence = new SequenceImpl(SequenceType.ITEMTYPE_TYPED_ITEM);
		
		for (InfoObject iObject : queryResult.getInfoObjects()) {
			if (iObject instanceof ExternalSequence) {
				ExternalSequence eSequence = (ExternalSequence) iObject;
				// The type is reset for each item, so an item whose type matches no case is
				// caught by the null check below.
				itemType = null;
				// convert from external typ item to internal
				for (ExternalItem eItem : eSequence) {
					
					itemType = null;
					// Any external type without a case here leaves itemType null, and the check
					// below then aborts the whole sequence.
					switch (eItem.getType()) {
					case ATTRIBUTE:
						itemType = ItemType.NODETYPE_ATTRIBUTE;
						break;
					case BOOLEAN:
						itemType = ItemType.ANY_ATOMIC_TYPE_BOOLEAN;
						break;
					case DECIMAL:
						itemType = ItemType.ANY_ATOMIC_TYPE_DECIMAL;
						break;
					case DOCUMENT:
						itemType = ItemType.NODETYPE_DOCUMENT;
						break;
					case DOUBLE:
						itemType = ItemType.ANY_ATOMIC_TYPE_DOUBLE;
						break;
					case ELEMENT:
						itemType = ItemType.NODETYPE_ELEMENT;
						break;
					case INTEGER:
						itemType = ItemType.ANY_ATOMIC_TYPE_INTEGER;
						break;
					case STRING:
						itemType = ItemType.ANY_ATOMIC_TYPE_STRING;
						break;
					}
					
					// if not all the items in the sequence has been successfully converted throw exception.
					if (itemType == null) {
						throw new XQueryException ("Cannot create result sequence due to typing error");
					}
					
					// Attribute items keep their name through the three-argument constructor, so
					// getName and getAsString can render them as name="value".
					if (itemType == ItemType.NODETYPE_ATTRIBUTE) {
						resultSequence.add(new ItemImpl(eItem.getName(), eItem.getValue(), itemType));
					}
					else {
						String value = eItem.getValue();
						resultSequence.add(new ItemImpl(value, itemType));
					}
				}
				
			}
		}
		
		// Here the server's string result goes into the wrapper as it is, without the escaping
		// used in getStringSequence.
		if (isValid(queryResult.getStringResult())) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new XQueryException("An internal error occured while creating the query result");
			}
			StringBuffer stringResult = new StringBuffer();
			stringResult.append(START_RESULT_ELEMENT);
			stringResult.append(queryResult.getStringResult());
			stringResult.append(END_RESULT_ELEMENT);
			XMLStreamReader xmlReader = createXMLReaderFromString(stringResult);
			resultSequence.setXMLStreamReader(xmlReader);
		}
		
		return resultSequence;
	}

	/**
	 * Each string item must be a complete XML document with a single root: "<a/>" parses, but
	 * plain text such as "hello" makes the parser throw and the whole call fails. The stream text
	 * holds the raw item strings, so it reads as XML elements rather than escaped text.
	 */
	private SequenceImpl getDomResult(XTCxqueryResult queryResult) throws XQueryException {
		SequenceImpl resultSequence = getStringSequence(queryResult);
		SequenceImpl domResultSequence = new SequenceImpl(SequenceType.ITEMTYPE_DOM);
		Document document;
		
		StringBuffer stringResult = new StringBuffer();
		stringResult.append(START_RESULT_ELEMENT);
		// The three parser features turn off external general entities, external parameter
		// entities and the loading of external DTDs while result items are parsed.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs of result items
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			for (Item item : resultSequence) {
				String stringItem = item.getAsString();
				if (isValid(stringItem)) {
					InputSource inputSource = new InputSource(new StringReader(stringItem));
					document = builder.parse(inputSource);
					domResultSequence.add(new ItemImpl(document));
					stringResult.append(stringItem);
					stringResult.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new XQueryException("An internal error occured while creating the DOM result sequence");
		}
		stringResult.append(END_RESULT_ELEMENT);
		XMLStreamReader xmlReader = createXMLReaderFromString(stringResult);
		
		domResultSequence.setXMLStreamReader(xmlReader);
		return domResultSequence;
	}

	@Override
	public void close() throws XQueryException {
		// Closing twice throws; once closed, any later executeQuery fails.
		if (!closed) {
			closed = true;
		}
		else
			throw new XQueryException("Cannot close closed Expression");
	}
	
	@Override
	public XQueryConnection getConnection() {
		return this.connection;
	}
	
	/**
	 * Both null and "" count as invalid; a string of spaces counts as valid.
	 */
	private boolean isValid(String str) {
		if (str != null) {
			if (!str.equals("")) {
				return true;
			}
		}
		return false;
	}
}
