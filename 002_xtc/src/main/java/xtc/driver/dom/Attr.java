/*
 * Wraps a stored attribute node: the name comes from its XTCnode, and the value is read and
 * written through Node's node-value methods.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * DOM attribute of a stored element.
 */
public class Attr extends Node implements org.w3c.dom.Attr
{
    public Attr(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, XTCnode node, NodeBuffer buffer)
    {
        super(connectionID, xtcDomRmi, Node.ATTRIBUTE_NODE, buffer);
        this.node = node;
    }

    @Override
    public String getName()
    {
        // The name is read from the client node, so it needs no remote call.
        return this.node.getName();
    }

    @Override
    public String getValue()
    {
        return getNodeValue();
    }

    @Override
    public void setValue(String value) throws DOMException
    {
        setNodeValue(value);
    }

    @Override
    public boolean getSpecified()
    {
        // Every stored attribute counts as specified, and none counts as an ID.
        return true;
    }

    @Override
    public boolean isId()
    {
        return false;
    }

    @Override
    public org.w3c.dom.Element getOwnerElement()
    {
        throw new DOMException((short)-1, 
            "Attr [getOwnerElement]: Not implemented yet.");
    }

    @Override
    public TypeInfo getSchemaTypeInfo()
    {
        throw new DOMException((short)-1, 
            "Attr [getSchemaTypeInfo]: Not implemented yet.");
    }
}
