package xtc.server.metaData.statistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.listener.SubtreeListenerExtended;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Collects statistics on xml document import conforming the SAX API specification.
 *
 */
public final class StatisticsContentHandler extends ContentHandlerAdapter
        implements SubtreeListenerExtended {
    private HashMap<String, SummaryNode> totalElementOccurenceMap;
    private HashMap<String, SummaryNode> totalAttributeOccurenceMap;
    private int totalElementCount = 0;
    private Stack<String> stack; //Stack for navigating down/up the tree.

    //TODO: Refactor the summary node statistics to encapsulate information on
    // all children, descendants etc. In such a design the total occurence is
    // the summy of child, descendant occurences.
    public StatisticsContentHandler() {
        totalElementOccurenceMap = new HashMap<String, SummaryNode>();
        totalAttributeOccurenceMap = new HashMap<String, SummaryNode>();
        stack = new Stack<String>();
    }

    /**
     * This constructor does not create the stack. If the index is empty, load creates no maps
     * either, so both stay null.
     */
    public StatisticsContentHandler(XTCtransaction transaction,
            BufferManager bufferMgr, PageID pageID) throws XTCexception {
        load(transaction, bufferMgr, pageID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String element,
            Attributes atts) throws SAXException {
        // Every element call lands here, including the ones forwarded from processElement, so the
        // count and the tag stack grow once per element and must be paired with exactly one
        // endElement.
        totalElementCount++;
        stack.push(element);

        SummaryNode summaryNode = null;
        //Will only contain the "tag-name" without any namespace information
        //attached
        String currentName = null;

        // The map is keyed by the qualified name as given, so the same local name under two
        // prefixes yields two separate summary nodes.
        if (totalElementOccurenceMap.containsKey(element)) {
            //TODO: Use descendant / ancestor information
            summaryNode = totalElementOccurenceMap.get(element);
            summaryNode.updateOccurence(1);
            totalElementOccurenceMap.put(element, summaryNode);

            // Attributes are counted by qualified name only, with no link to the element that
            // carries them; a null set is accepted, as passed by processElement.
            if (atts != null) {
                currentName = null;
                for (int i = 0; i < atts.getLength(); i++) {
                    addAttribute(atts.getQName(i));
                }
            }
        } else {
            // A first sighting creates the node without calling updateOccurence, so whatever count
            // SummaryNode starts with stands for this occurrence.
            currentName = element;
            summaryNode = new SummaryNode(SummaryNode.Type.ELEMENT,
                    currentName, null);

            totalElementOccurenceMap.put(element, summaryNode);

            if (atts != null) {
                currentName = null;
                for (int i = 0; i < atts.getLength(); i++) {
                    addAttribute(atts.getQName(i));
                }
            }
        }
    }

    /**
     * Inserts or updates attributes for the current node.
     * @param attributeName
     * @throws SAXException
     */
    private void addAttribute(String attributeName) throws SAXException {
        SummaryNode attributeNode = totalAttributeOccurenceMap
                .get(attributeName);
        if (attributeNode != null) {
            attributeNode.updateOccurence(1);
            totalAttributeOccurenceMap.put(attributeName, attributeNode);
        } else {
            attributeNode = new SummaryNode(SummaryNode.Type.ATTRIBUTE,
                    attributeName, null);
            totalAttributeOccurenceMap.put(attributeName, attributeNode);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws SAXException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
    }

    public int getTotalOccurence(String input) {
        SummaryNode summaryNode = totalElementOccurenceMap.get(input);
        if (summaryNode != null) {
            return summaryNode.getOccurence();
        } else {
            // Element names are checked first, so a name used both as an element and as an
            // attribute reports the element count.
            SummaryNode attributeNode = totalAttributeOccurenceMap.get(input);
            if (attributeNode != null) {
                return attributeNode.getOccurence();
            } else
                return 0;
        }
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }

    public String getStatistics(String input) {
        SummaryNode summaryNode = totalElementOccurenceMap.get(input);
        // Throws NullPointerException for a name never seen as an element; attribute names are not
        // looked up here.
        return summaryNode.toString();
    }

    public Set<String> getElements() {
        // Returns the map's live key view, not a copy, so later startElement calls change it.
        return totalElementOccurenceMap.keySet();
    }

    public SummaryNode getElementNode(String key) {
        if (totalElementOccurenceMap.containsKey(key)) {
            return totalElementOccurenceMap.get(key);
        } else
            return null;
    }

    public SummaryNode getAttributeNode(String key) {
        if (totalAttributeOccurenceMap.containsKey(key)) {
            return totalAttributeOccurenceMap.get(key);
        } else
            return null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Pops the element opened last, so the qName argument is never read; an endElement without
        // a matching startElement throws EmptyStackException.
        String current = stack.pop();
        SummaryNode currentNode = totalElementOccurenceMap.get(current);

        //set direct parent
        if (stack.size() > 0) {
            // After the pop, the top of the stack is the direct parent. Every name on the stack
            // was put into the map by startElement, so the lookup finds a node.
            SummaryNode parent = totalElementOccurenceMap.get(stack.peek());
            parent.updateChild(currentNode.getName(), 1);
            currentNode.updateParent(parent.getName(), 1);
        }

        String currentAncestor = currentNode.getName();
        // Index 0 is the root. Each open ancestor gains one descendant count for this element, and
        // the element gains one ancestor count per level. With the path a/b/c, ending c updates
        // both a and b.
        for (int i = 0; i < stack.size(); i++) {
            SummaryNode stackNode = totalElementOccurenceMap.get(stack.get(i));
            stackNode.updateDescendant(currentNode.getName(), 1);
            currentNode.updateAncestor(stackNode.getName(), 1);
        }
    }

    public double getAttributeCardinality(String attribute) {
        SummaryNode attrstats = totalAttributeOccurenceMap.get(attribute);
        // Returns -1 for an unknown attribute, unlike getTotalOccurence, which returns 0.
        if (attrstats != null)
            return attrstats.getOccurence();
        else
            return -1;
    }

    /**TODO: Holistically persist statistics information for a whole document.*/

    @Override
    public void begin(XTCtransaction transaction)
            throws XTCexception {

    }

    @Override
    public void end(XTCtransaction transaction) throws XTCexception {
    }

    /**{@inheritDoc}*/
    @Override
    public void processAttribute(XTCtransaction transaction, Locator locator,
            XTCdeweyID deweyID, int distance, String attName,
            String attributeValue) throws XTCexception {
        try {
            // SAX failures are rethrown as XTCexception without the cause attached.
            addAttribute(attName);
        } catch (SAXException e) {
            throw new XTCexception(getClass().getName()
                    + " processAttribute failed.");
        }

    }

    /**{@inheritDoc}*/
    @Override
    public void processElement(XTCtransaction transaction, Locator locator,
            XTCdeweyID deweyID, int distance, String name)
            throws XTCexception {
        try {
            // Passes null attributes; attributes arrive separately through processAttribute.
            startElement("", "", name, null);
        } catch (SAXException e) {
            throw new XTCexception(getClass().getName()
                    + " processElement failed.");
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void processText(XTCtransaction transaction, Locator locator,
            XTCdeweyID deweyID, String text) throws XTCexception {
        //Text for a text-node is apparently associated with the parent element
        // of a text so no problem at all
    }

    /**{@inheritDoc}*/
    @Override
    public void endElement(XTCtransaction transaction, Locator locator)
            throws XTCexception {
        try {
            // Empty arguments are fine because the SAX endElement only pops its own stack.
            endElement("", "", "");
        } catch (SAXException e) {
            throw new XTCexception(getClass().getName()
                    + " endElement failed.");
        }
    }

    /**
     * Persists the underlying statistics information as a BPlusIndex.
     * @param transaction The transaction currently running.
     * @param locator The locator instance for this document.
     * @param bufferMgr The buffer manager currently in use.
     * @return The root page id of the resulting index.
     * @throws XTCexception Error writing index.
     */
    public PageID persist(XTCtransaction transaction, Locator locator,
            BufferManager bufferMgr) throws XTCexception {
        // Index layout: key 0 holds a 12-byte header, then keys 1..n hold the elements in map
        // iteration order, followed by all attributes. load relies on this order and on the
        // header's element count to tell the two groups apart.
        BPlusIndex index = new BPlusIndex(bufferMgr);
        int counter = 0;

        try {
            PageID rootPageID = index.createIndex(transaction,
                    locator.getRootPageID().getContainerNo(),
                    FieldType.INTEGER, FieldType.BYTEARRAY, true, true);
            IndexIterator iterator = index.open(transaction, rootPageID,
                    SearchMode.FIRST, null, null, OpenMode.BULK);

            //write three 4 byte integers holding statistics information on the
            // maps to the index
            byte[] key = XTCcalc.getBytes(counter++);
            // The header has three 4-byte ints at offsets 0, 4 and 8: total element count, element
            // map size and attribute map size.
            byte[] value = new byte[12];
            System.arraycopy(XTCcalc.getBytes(4, totalElementCount), 0, value,
                    0, 4);
            System.arraycopy(
                    XTCcalc.getBytes(4, totalElementOccurenceMap.size()), 0,
                    value, 4, 4);
            System.arraycopy(
                    XTCcalc.getBytes(4, totalAttributeOccurenceMap.size()), 0,
                    value, 8, 4);
            iterator.insert(key, value);
            iterator.next();

            //For each map create a value <namelength>,<stringname>,<summarynode as byte>
            for (Map.Entry<String, SummaryNode> currentNode : totalElementOccurenceMap
                    .entrySet()) {
                key = XTCcalc.getBytes(counter++);

                //Will only write the "tag-name" without any namespace info
                byte[] name = currentNode.getKey().getBytes();
                byte[] summaryNode = currentNode.getValue().getBytes();
                value = new byte[1 + name.length + summaryNode.length];
                //use the first byte to store the length of the name array
                System.arraycopy(name, 0, value, 1, name.length);
                System.arraycopy(summaryNode, 0, value, 1 + name.length,
                        summaryNode.length);
                // The length is stored in one byte and read back unsigned in load, so names up
                // to 255 bytes fit.
                value[0] = (byte) name.length;
                iterator.insert(key, value);
                iterator.next();
            }

            for (Map.Entry<String, SummaryNode> currentNode : totalAttributeOccurenceMap
                    .entrySet()) {
                key = XTCcalc.getBytes(counter++);

                //Will only write the "tag-name" without any namespace info
                byte[] name = currentNode.getKey().getBytes();
                byte[] summaryNode = currentNode.getValue().getBytes();
                value = new byte[1 + name.length + summaryNode.length];
                //use the first byte to store the length of the name array
                System.arraycopy(name, 0, value, 1, name.length);
                System.arraycopy(summaryNode, 0, value, 1 + name.length,
                        summaryNode.length);
                value[0] = (byte) name.length;
                iterator.insert(key, value);
                iterator.next();
            }

            iterator.close();

            return rootPageID;
        } catch (IndexAccessException e) {
            throw new XTCexception(e);
        }
    }

    /**
     * Loads the Statistics information stored at the position referenced by
     * rootPageID into this instance.
     * @param transaction The transaction currently running.
     * @param bufferMgr The buffer manager currently in use.
     * @param rootPageID Hte root page id referencing the index holding the
     * statistics.
     * @throws XTCexception Error reading the index.
     */
    public void load(XTCtransaction transaction, BufferManager bufferMgr,
            PageID rootPageID) throws XTCexception {
        BPlusIndex index = new BPlusIndex(bufferMgr);
        try {
            IndexIterator iterator = index.open(transaction, rootPageID,
                    SearchMode.FIRST, null, null, OpenMode.READ);

            // An empty index leaves this instance unchanged, and no exception is thrown.
            if (iterator.getKey() != null) {
                //must be the first key done during the import, store
                // information about total element count and map size
                byte[] value = iterator.getValue();
                // Rejects any header that is not exactly the 12-byte layout written by persist.
                if (value.length != 12) {
                    throw new XTCexception(getClass().getName()
                            + " load: Error loading statistics index.");
                }
                totalElementCount = XTCcalc.getInt(value, 0, 4);
                int totalElementOccurenceMapSize = XTCcalc.getInt(value, 4, 4);
                totalElementOccurenceMap = new HashMap<String, SummaryNode>(
                        totalElementOccurenceMapSize);
                totalAttributeOccurenceMap = new HashMap<String, SummaryNode>(
                        XTCcalc.getInt(value, 8, 4));

                for (int i = 0; i < totalElementOccurenceMapSize; i++) {
                    // If fewer element entries exist than the header promises, the load fails, and
                    // some elements may already be in the map.
                    if (iterator.next()) {
                        value = iterator.getValue();
                        //first byte is the length of the key
                        byte[] name = new byte[value[0] & 0xFF];
                        System.arraycopy(value, 1, name, 0, name.length);
                        String stringName = XTCcalc.getString(name);
                        byte[] summaryNodeAsByteArray = new byte[value.length
                                - 1 - name.length];
                        // The summary bytes are taken from the tail of the value, right after the
                        // name. A 3-byte name in a 20-byte value leaves 16 summary bytes, starting
                        // at offset 4.
                        System.arraycopy(value, value.length
                                - summaryNodeAsByteArray.length,
                                summaryNodeAsByteArray, 0,
                                summaryNodeAsByteArray.length);
                        SummaryNode node = new SummaryNode(
                                summaryNodeAsByteArray, stringName,
                                SummaryNode.Type.ELEMENT);
                        totalElementOccurenceMap.put(stringName, node);
                    } else {
                        throw new XTCexception(getClass().getName()
                                + " load: Error loading statistics index.");
                    }
                }

                // Every entry after the element block is read as an attribute; the attribute count
                // in the header only sizes the map.
                while (iterator.next()) {
                    value = iterator.getValue();
                    //first byte is the length of the key
                    byte[] name = new byte[value[0] & 0xFF];
                    System.arraycopy(value, 1, name, 0, name.length);
                    String stringName = XTCcalc.getString(name);
                    byte[] summaryNodeAsByteArray = new byte[value.length - 1
                            - name.length];
                    System.arraycopy(value, value.length
                            - summaryNodeAsByteArray.length,
                            summaryNodeAsByteArray, 0,
                            summaryNodeAsByteArray.length);
                    SummaryNode node = new SummaryNode(summaryNodeAsByteArray,
                            stringName, SummaryNode.Type.ATTRIBUTE);
                    totalAttributeOccurenceMap.put(stringName, node);
                }
            }
            iterator.close();

        } catch (IndexAccessException e) {
            throw new XTCexception(e);
        }
    }
}
