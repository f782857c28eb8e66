package xtc.server.nodeSvc.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.nodeSvc.DocumentException;

/**
 * Parses an XML document (given as text, as stream or as file) with a SAX parser and passes its
 * nodes to a {@link SubtreeHandler}. The parser is not namespace-aware (names are taken as
 * written, prefixes need no declaration), does not validate and reads no external entities.
 */
public class DocumentParser implements SubtreeParser {

	/**
	 * A SAXParser is not thread-safe, so one instance must not parse from two threads at once.
	 */
	private final SAXParser parser;

	private final String xml;

	private final InputStream stream;

	private final File file;

	/**
	 * @param xml the XML text of the document
	 */
	public DocumentParser(String xml) throws DocumentException {
		this.parser = createParser();
		this.xml = xml;
		this.stream = null;
		this.file = null;
	}

	/**
	 * @param stream the document; it is read once
	 */
	public DocumentParser(InputStream stream) throws DocumentException {
		this.parser = createParser();
		this.xml = null;
		this.stream = stream;
		this.file = null;
	}

	/**
	 * @param file the file holding the document
	 */
	public DocumentParser(File file) throws DocumentException {
		this.parser = createParser();
		this.xml = null;
		this.stream = null;
		this.file = file;
	}

	/**
	 * Each constructor builds its own parser and sets exactly one of xml, stream and file.
	 */
	private static SAXParser createParser() throws DocumentException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			SAXParser parser = factory.newSAXParser();
			// External entities are turned off, so parsing reads only the given document.
			parser.getXMLReader().setFeature("http://xml.org/sax/features/validation", false);
			parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return parser;
		} catch (ParserConfigurationException e) {
			throw new DocumentException(e, "Could not create the XML parser.");
		} catch (SAXException e) {
			throw new DocumentException(e, "Could not create the XML parser.");
		}
	}

	@Override
	public void parse(SubtreeHandler handler) throws DocumentException {
		try {
			if (xml != null) {
				// The text is wrapped in a reader so it is parsed as characters, not taken as a
				// system ID.
				parser.parse(new InputSource(new StringReader(xml)), handler);
			} else if (stream != null) {
				// The stream is consumed, so a stream-based parser can parse only once.
				parser.parse(stream, handler);
			} else {
				parser.parse(file, handler);
			}
		} catch (SAXException e) {
			// Both failures become a DocumentException that keeps the cause and carries its
			// message.
			throw new DocumentException(e, "Could not parse the document: %s", e.getMessage());
		} catch (IOException e) {
			throw new DocumentException(e, "Could not read the document: %s", e.getMessage());
		}
	}
}
