/*
 * Presents an element stored on the server as a DOM element whose attribute calls are answered
 * remotely. Reads go through fetchAttribute, which asks xtcDomRmi for the named attribute of this
 * node under the connection ID. getAttribute, getAttributeNode and hasAttribute differ only in how
 * they present a null or non-null answer. setAttribute sends name and value the same way. Each
 * call is one remote round trip with no local caching, and any RemoteException surfaces as a
 * DOMException carrying the remote message.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * DOM element; stored elements read and write their attributes on the server.
 */
public class Element extends Node implements org.w3c.dom.Element
{
    /**
     * Wraps an existing server node; the connection, stub and buffer are handed to Node and reused
     * for every attribute call and every Attr created from this element.
     */
    public Element(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, XTCnode node, NodeBuffer buffer)
    {
        super(connectionID, xtcDomRmi, Node.ELEMENT_NODE, buffer);
        this.node = node;
    }

    /**
     * Detached element holding only its name. As newChild of appendChild or insertBefore, only its
     * name is sent.
     */
    public Element(String tagName)
    {
        // No connection, stub or buffer is passed here; the new XTCnode carries just the element
        // node type and the tag name, and its other arguments are null.
        super(Node.ELEMENT_NODE, null);
        this.node = new XTCnode(null, Node.NODETYPE_ELEMENT, null, tagName);
    }

    @Override
    public String getTagName()
    {
        // Tag name and node name are the same value; no separate field is kept for the tag.
        return getNodeName();
    }

    @Override
    public String getAttribute(String name)
    {
        XTCnode attribute = fetchAttribute(name);
        // DOM expects an empty string, not null, for a missing attribute, so a lookup of an absent
        // "id" returns "". The caller cannot tell an absent attribute from one whose value is
        // empty.
        return attribute == null ? "" : attribute.getValue();
    }

    @Override
    public void setAttribute(String name, String value) throws DOMException
    {
        try
        {
            // The write goes straight to the server and nothing in this object changes, so later
            // reads see the new value only through another round trip.
            this.xtcDomRmi.setAttribute(this.connectionID, this.node, name, value);
        }
        catch(java.rmi.RemoteException ex)
        {
            // Only the message of the remote failure is kept; the RemoteException itself is not
            // attached as a cause.
            throw new DOMException((short)-1, 
                "Element [setAttribute]: " + ex.getMessage());
        }
    }

    @Override
    public org.w3c.dom.Attr getAttributeNode(String name)
    {
        XTCnode attribute = fetchAttribute(name);
        // A fresh Attr wrapper is built on each call, sharing this element's connection, stub and
        // buffer, so two calls for the same name return different objects.
        return attribute == null ? null : new Attr(this.connectionID, this.xtcDomRmi, attribute, this.nodeBuffer);
    }

    @Override
    public boolean hasAttribute(String name)
    {
        // Costs a full remote lookup; the returned node is only tested for null.
        return fetchAttribute(name) != null;
    }

    /**
     * Single remote lookup shared by the three attribute readers; a null result means the server
     * found no attribute of that name.
     */
    private XTCnode fetchAttribute(String name)
    {
        try
        {
            return this.xtcDomRmi.getAttribute(this.connectionID, this.node, name);
        }
        catch(java.rmi.RemoteException ex)
        {
            // The message names getAttribute even when hasAttribute or getAttributeNode triggered
            // the lookup.
            throw new DOMException((short)-1, 
                "Element [getAttribute]: " + ex.getMessage());
        }
    }

    @Override
    public void removeAttribute(String name) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [removeAttribute]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setAttributeNode]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [removeAttributeNode]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.NodeList getElementsByTagName(String name)
    {
        throw new DOMException((short)-1, 
            "Element [getElementsByTagName]: Not implemented yet.");
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [getAttributeNS]: Not implemented yet.");
    }

    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setAttributeNS]: Not implemented yet.");
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [removeAttributeNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [getAttributeNodeNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setAttributeNodeNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [getElementsByTagNameNS]: Not implemented yet.");
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [hasAttributeNS]: Not implemented yet.");
    }

    @Override
    public TypeInfo getSchemaTypeInfo()
    {
        throw new DOMException((short)-1, 
            "Element [getSchemaTypeInfo]: Not implemented yet.");
    }

    @Override
    public void setIdAttribute(String name, boolean isId) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setIdAttribute]: Not implemented yet.");
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setIdAttributeNS]: Not implemented yet.");
    }

    @Override
    public void setIdAttributeNode(org.w3c.dom.Attr idAttr, boolean isId) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Element [setIdAttributeNode]: Not implemented yet.");
    }
}
