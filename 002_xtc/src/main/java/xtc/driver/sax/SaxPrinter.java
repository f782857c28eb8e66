/*
 * Serializes SAX events directly onto the writer as they arrive, adding no indentation or line
 * breaks. Every element is written as a start and end tag pair, so an empty element becomes
 * <a></a>. Text and attribute values pass through escape before they are written.
 */
package xtc.driver.sax;

import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes SAX events as XML text. Accepts null attributes. endDocument flushes the writer but does
 * not close it; the caller closes it.
 */
public class SaxPrinter extends DefaultHandler {

	private final PrintWriter out;

	public SaxPrinter(PrintWriter out) {
		this.out = out;
	}

	@Override
	public void startDocument() throws SAXException {
		// Written without an encoding declaration, so the writer's own encoding decides the actual
		// bytes.
		out.print("<?xml version=\"1.0\"?>");
	}

	@Override
	public void endDocument() throws SAXException {
		out.flush();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		out.print('<');
		out.print(qName);
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				out.print(' ');
				out.print(attributes.getQName(i));
				out.print("=\"");
				out.print(escape(attributes.getValue(i), true));
				out.print('"');
			}
		}
		out.print('>');
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		out.print("</");
		out.print(qName);
		out.print('>');
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		out.print(escape(new String(ch, start, length), false));
	}

	/**
	 * Escapes <, > and & everywhere but double quotes only inside attribute values; null becomes
	 * "". For a"<b, an attribute gives a&quot;&lt;b and text gives a"&lt;b.
	 */
	private static String escape(String text, boolean attribute) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
