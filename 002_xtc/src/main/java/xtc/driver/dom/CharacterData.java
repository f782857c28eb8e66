/*
 * Builds the DOM data operations on getNodeValue and setNodeValue. Every edit reads the whole
 * string, builds a new one and writes it back through setData. insertData and deleteData are
 * replaceData with a zero count or an empty replacement.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * DOM character data; the data is the node value.
 */
public abstract class CharacterData extends Node implements org.w3c.dom.CharacterData
{
    CharacterData()
    {
        // All three constructors fix the type to TEXT_NODE. The first two pass no connection ID or
        // RMI access, and the first passes no buffer either.
        super(Node.TEXT_NODE, null);
    }

    CharacterData(NodeBuffer buffer)
    {
        super(Node.TEXT_NODE, buffer);
    }

    CharacterData(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, XTCnode node, NodeBuffer buffer)
    {
        super(connectionID, xtcDomRmi, Node.TEXT_NODE, buffer);
        this.node = node;
    }

    @Override
    public String getData() throws DOMException
    {
        return getNodeValue();
    }

    @Override
    public void setData(String data) throws DOMException
    {
        setNodeValue(data);
    }

    @Override
    public int getLength()
    {
        String data = getData();
        return data == null ? 0 : data.length();
    }

    @Override
    public String substringData(int offset, int count) throws DOMException
    {
        String data = getData();
        try
        {
            // The end is clamped to the length, so on "hello" substringData(3, 10) gives "lo". An
            // offset past the end or a negative count makes substring throw, which is reported as
            // INDEX_SIZE_ERR.
            return data.substring(offset, Math.min(data.length(), offset + count));
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "CharacterData [substringData]: " + e.getMessage());
        }
    }

    @Override
    public void appendData(String arg) throws DOMException
    {
        setData(getData() + arg);
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException
    {
        replaceData(offset, 0, arg);
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException
    {
        replaceData(offset, count, "");
    }

    @Override
    public void replaceData(int offset, int count, String arg) throws DOMException
    {
        String data = getData();
        if (offset < 0 || offset > data.length() || count < 0)
        {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "CharacterData [replaceData]: Invalid offset or count.");
        }
        // A count past the end removes the rest of the data; on "hello", replaceData(1, 3, "EY")
        // gives "hEYo".
        setData(data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count)));
    }
}
