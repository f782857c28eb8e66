/*
 * Gives the SAX handlers in this package a base class in which nine callbacks do nothing: text,
 * ignorable whitespace, document start and end, prefix mappings, processing instructions, skipped
 * entities and the locator. Subclasses must still provide startElement and endElement, the two
 * ContentHandler methods left abstract here. They may override any of the empty callbacks they
 * need.
 */
package xtc.server.metaData.statistics;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The class is package-private and abstract, so it is never created directly. Because none of the
 * empty callbacks throws, a parser can send any event, and only the events a subclass overrides
 * have an effect.
 */
abstract class ContentHandlerAdapter implements ContentHandler {
    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        //Ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skippedEntity(String name) throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
        //ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        //ignore
    }
}
