/*
 * Lets a TextCompressor learn from a document's text while it is parsed with SAX. Character data
 * collects in a buffer. When an element starts or the document ends, the trimmed buffered text is
 * passed to learnText. Each starting element's attribute values are also passed to learnText.
 * startDocument must run first because it creates the buffer.
 */
package xtc.server.accessSvc.listener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.accessSvc.XTCSAXException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;

public class CompressionHandler extends DefaultHandler {

	private final XTCtransaction transaction;
	private StringBuilder currentText;
	private TextCompressor tc;

	public CompressionHandler(final XTCtransaction transaction, TextCompressor tc) {
		this.transaction = transaction;
		this.tc = tc;
	}

	@Override
	public void startDocument() throws SAXException {

		// characters, startElement and endDocument all read this buffer, so it must exist before
		// the first of them runs.
		this.currentText = new StringBuilder();
	}

	@Override
	public void characters(char[] buff, int offset, int len) throws SAXException {
		this.currentText.append(buff, offset, len);
	}

	private void handleText() throws XTCSAXException {
		final String text = this.currentText.toString().trim();

		// Trimming means text that is only whitespace is never learned.
		if (text.length() > 0) {
			tc.learnText(text);
			this.currentText.setLength(0);
		}

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (this.currentText.length() > 0) {
			this.handleText();
		}
		// Attribute values are learned after any text that came before the element, one at a time
		// in the parser's attribute order.
		for (int i = 0; i < attributes.getLength(); i++) {
			tc.learnText(attributes.getValue(i));
		}

	}

	@Override
	public void endDocument() throws SAXException {

		if (this.currentText.length() > 0) {
			this.handleText();
		}

	}

}
