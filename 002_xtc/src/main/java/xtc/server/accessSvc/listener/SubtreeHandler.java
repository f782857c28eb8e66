/*
 * Turns the SAX events of a subtree into node events for SubtreeListeners. Each element, attribute
 * and text node gets a DeweyID below the given subtree root. A stack holds the most recent DeweyID
 * at each depth, and level tracks the current depth, with a non-empty run of text counting as one
 * level. When the locator has a path synopsis, each ID also gets a PCR from a bulk path synopsis
 * manager. Listeners get begin, then node events in document order, then endElement if they are
 * extended listeners, then end.
 */
package xtc.server.accessSvc.listener;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.XTCexception;
import xtc.server.accessSvc.XTCSAXException;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

public class SubtreeHandler extends DefaultHandler {
    private final DictionaryMgr dictionaryMgr;
    private final PathSynopsisMgr psMgr;
    private final XTCtransaction transaction;
    /**
     * PCR under which the subtree root's path is placed; it is read only when elementLess is true.
     */
    private final int parentPCR;
    private final XTCdeweyID subtreeRootDeweyID;
    @SuppressWarnings("unused")
    private final int docID;
    /**
     * True exactly when the locator has a path synopsis. It decides whether psMgr exists and
     * whether IDs receive PCRs.
     */
    private final boolean elementLess;

    private StringBuilder currentText;
    /**
     * stack[d-1] holds the latest DeweyID at depth d: an ancestor of the current position, or the
     * last sibling already closed, which the next sibling follows.
     */
    private XTCdeweyID[] stack;
    private int stackSize; // number of elements in stack
    private SubtreeListener[] listeners;

    private final Locator locator;

    /**
     * Current nesting depth, aka actual item level.
     */
    private int level;

    /**
     * Passes -1 as the parent PCR, so a root element asks psMgr for a child of -1 and root text
     * gets -1.
     */
    public SubtreeHandler(XTCtransaction ctransaction, Locator locator, XTCdeweyID atRoot, List<SubtreeListener> listeners) throws XTCexception {
        this(ctransaction, locator, -1, atRoot, listeners);
    }

    public SubtreeHandler(XTCtransaction ctransaction, Locator locator, int parentPCR, XTCdeweyID atRoot,
            List<SubtreeListener> listeners) throws XTCexception {
        this.locator = locator;
        this.dictionaryMgr = locator.getDictionary();
        this.transaction = ctransaction;
        this.parentPCR = parentPCR;
        this.subtreeRootDeweyID = atRoot;
        this.docID = atRoot.getDocID();
        this.elementLess = locator.hasPathSynopsis();
        // Null unless elementLess is true; every use below is guarded by that flag.
        this.psMgr = elementLess ? locator.getPathSynopsisMgr().spawnBulkPsManager(ctransaction, locator) : null;

        // The list is copied, so listeners added to it later are not notified.
        this.listeners = new SubtreeListener[listeners.size()];
        listeners.toArray(this.listeners);
    }

    @Override
    public void startDocument() throws SAXException {
        // Each parse starts with an empty stack at level 0.
        stack = new XTCdeweyID[20];
        stackSize = 0;
        currentText = new StringBuilder();
        level = 0;

        // A failing listener stops the remaining listeners from being told and aborts the parse as
        // a SAXException.
        try {
            for (SubtreeListener listener : listeners)
                listener.begin(transaction);
        } catch (XTCexception e) {
            throw new XTCSAXException(getClass(), "startDocument",
                "An error occured while notifying listeners: %s", e.getMessage());
        }
    }

    @Override
    public void characters(char[] buff, int offset, int len) throws SAXException {
        // SAX may split one text run over several calls, so the level is raised only on the first
        // chunk.
        if (currentText.length() == 0)
            level++;

        currentText.append(buff, offset, len);
    }

    private void handleText() throws XTCSAXException {
        try {
            final String text = currentText.toString().trim();

            // Whitespace-only text gets no DeweyID, but the level is still lowered, leaving the
            // depth unchanged overall.
            if (text.length() > 0) {
                XTCdeweyID deweyID = calcNextDeweyID(-1);

                for (SubtreeListener listener : listeners)
                    listener.processText(transaction, locator, deweyID, text);

                // Keeps the stack at most level + 1 deep, as endElement does.
                if (level < stackSize - 1)
                    stack[--stackSize] = null;
            }

            level--;
            currentText.setLength(0);
        } catch (XTCexception e) {
        	e.printStackTrace();
            throw new XTCSAXException(getClass(), "handleText",
                "An error occured while handling text: %s", e.getMessage());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Pending text is flushed first so that it gets the earlier sibling ID.
        if (currentText.length() > 0) {
            handleText();
        }

        try {
            level++;

            String name = localName;
            // localName is empty when the parser is not namespace aware, so the qualified name is
            // used.
            if (name.length() == 0) {
                name = qName;
            }
            int vocabularyID = dictionaryMgr.getVocabularyID(transaction, name);
            XTCdeweyID deweyID = calcNextDeweyID(vocabularyID);
            for (SubtreeListener listener : listeners)
                listener.processElement(transaction, locator, deweyID, vocabularyID, name);
            // Attributes are reported after their element and numbered under its ID.
            handleAttributes(attributes, deweyID);
        } catch (XTCexception e) {
            throw new XTCSAXException(getClass(), "startElement",
                "An error occured while handling element: %s", e.getMessage());
        }
    }

    private void handleAttributes(Attributes attributes, XTCdeweyID deweyID) throws XTCexception {
        XTCdeweyID attDeweyID = null;

        for (int i = 0; i < attributes.getLength(); ++i) {
            String name = attributes.getLocalName(i);
            if (name.length() == 0) {
                name = attributes.getQName(i);
            }
            int vocabularyID = dictionaryMgr.getVocabularyID(transaction, name);
            String value = attributes.getValue(i);
            attDeweyID = calcNextAttributeDeweyID(deweyID, attDeweyID, vocabularyID);

            for (SubtreeListener listener : listeners)
                listener.processAttribute(transaction, locator, attDeweyID, vocabularyID, name, value);
        }
    }

    /**
     * The first attribute becomes a new child of the element's attribute root, and each later one
     * is placed after its predecessor. With elementLess set, the PCR is the path synopsis child of
     * the element's PCR for the attribute's vocabulary ID.
     */
    private XTCdeweyID calcNextAttributeDeweyID(XTCdeweyID deweyID, XTCdeweyID attDeweyID, int vocabularyID) throws XTCexception {
        // first attribute starts below the attribute root, later ones follow their predecessor
        if (attDeweyID == null)
            attDeweyID = deweyID.getAttributeRootID().getNewChildID();
        else
            attDeweyID = XTCdeweyID.newBetween(attDeweyID, null);

        // in case of full elementless storage, create new attribute pcr for
        // attDeweyID
        if (elementLess)
            attDeweyID.setPCR(psMgr.getChild(transaction, locator, deweyID.getPCR(), vocabularyID, (byte) 0).getPCR());

        return attDeweyID;
    }

    /**
     * An empty stack means the subtree root itself is being issued. For example, the root element
     * at level 1 takes subtreeRootDeweyID. Its first child at level 2, with stackSize 1, becomes a
     * new child of stack[0]. When the next sibling comes, again at level 2 but now with stackSize
     * 2, the previous sibling is popped and the new ID is placed right after it.
     */
    private XTCdeweyID calcNextDeweyID(int vocabularyID) throws XTCexception {
        XTCdeweyID node = null;
        int pcr = -1;
        if (stackSize == 0) {
            node = subtreeRootDeweyID;
            if (elementLess)
                if (vocabularyID != -1)
                    pcr = psMgr.getChild(transaction, locator, parentPCR, vocabularyID, (byte) 1).getPCR();
                else
                    pcr = parentPCR;
        } else {
            if (stackSize == level) {
                node = stack[--stackSize];
                node = XTCdeweyID.newBetween(node, null);

                stack[stackSize] = null;
            } else {
                // sind genau auf neuer ebene, also 1.Kind
                node = stack[stackSize - 1].getNewChildID();
            }
            // A vocabulary ID of -1 marks text, which takes its parent's PCR. Elements take the
            // path synopsis child of the parent's PCR.
            if (elementLess)
                if (vocabularyID == -1)
                    pcr = stack[stackSize - 1].getPCR();
                else
                    pcr = psMgr.getChild(transaction, locator, stack[stackSize - 1].getPCR(), vocabularyID, (byte) 1).getPCR();
        }
        if (elementLess)
            node.setPCR(pcr);

        // The array grows once it is full, for example from 20 to 31 slots.
        if (++stackSize == stack.length) {
            XTCdeweyID[] old = stack;
            stack = new XTCdeweyID[stackSize * 3 / 2 + 1];
            System.arraycopy(old, 0, stack, 0, old.length);
        }

        stack[stackSize - 1] = node;

        return node;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (currentText.length() > 0)
            handleText();

        // For example, after a grandchild at depth 3 and then its parent at depth 2 close, level
        // is 1 and stackSize goes from 3 to 2. The closed child stays, so the next sibling can
        // follow it.
        level--;
        // discard stack entries deeper than the current level
        if (level < stackSize - 1)
            stack[--stackSize] = null;


        // notify extended listeners that element just ended
        for (SubtreeListener listener : listeners) {
            // Only listeners that implement SubtreeListenerExtended are told that an element
            // ended.
            if (listener instanceof SubtreeListenerExtended) {

                try {
                    ((SubtreeListenerExtended) listener).endElement(transaction, locator);
                } catch (XTCexception e) {
                    throw new SAXException(this.getClass().getName() + " endElement call for listener: " +
                            listener + " failed.");
                }
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // Tells each listener that the traversal is over; a failure stops the remaining ones.
            for (SubtreeListener listener : listeners)
                listener.end(transaction);
        } catch (XTCexception e) {
            throw new XTCSAXException(getClass(), "startDocument",
                "An error occured while notifying listeners: %s", e.getMessage());
        }
    }
}
