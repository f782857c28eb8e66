/*
 * Holds an element's attributes as a list of DOM nodes built once in the constructor, each XTCnode
 * converted through the parent's createDomNode. Length, index and name lookups read only that
 * list, so the map is a snapshot: attributes changed on the server later are not seen.
 */
package xtc.driver.dom;

import java.util.ArrayList;

import org.w3c.dom.DOMException;

import xtc.driver.XTCnode;

/**
 * Read-only map of the attributes of an element.
 */
public class NamedNodeMap implements org.w3c.dom.NamedNodeMap
{
    /**
     * Keeps the order of the attribute list given to the constructor and is never changed
     * afterwards.
     */
    private final ArrayList<org.w3c.dom.Node> items = new ArrayList<org.w3c.dom.Node>();

    public NamedNodeMap()
    {
    }

    public NamedNodeMap(Node parent, ArrayList<XTCnode> attributes)
    {
        // A null list gives an empty map, the same as the no-argument constructor.
        if (attributes != null)
        {
            for (XTCnode attribute : attributes)
            {
                items.add(parent.createDomNode(attribute));
            }
        }
    }

    @Override
    public int getLength()
    {
        return items.size();
    }

    @Override
    public org.w3c.dom.Node item(int index)
    {
        // Out-of-range indexes yield null as DOM requires; with two attributes, item(2) and
        // item(-1) both return null.
        if (index < 0 || index >= items.size())
            return null;
        return items.get(index);
    }

    @Override
    public org.w3c.dom.Node getNamedItem(String name)
    {
        for (org.w3c.dom.Node item : items)
        {
            // Linear scan by node name; with duplicate names the first in list order wins, and a
            // null name throws NullPointerException from equals.
            if (item != null && name.equals(item.getNodeName()))
                return item;
        }
        return null;
    }

    @Override
    public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "NamedNodeMap [getNamedItemNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException
    {
        throw new DOMException((short)-1, 
            "NamedNodeMap [setNamedItem]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws DOMException
    {
        throw new DOMException((short)-1, 
            "NamedNodeMap [setNamedItemNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node removeNamedItem(String name) throws DOMException
    {
        throw new DOMException((short)-1, 
            "NamedNodeMap [removeNamedItem]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "NamedNodeMap [removeNamedItemNS]: Not implemented yet.");
    }
}
