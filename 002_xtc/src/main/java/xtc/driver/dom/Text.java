/*
 * Text node proxy with two uses. Built from a string, it holds a local XTCnode with only the text
 * and no connection, and can be passed as the newChild of appendChild or insertBefore, which send
 * its type and value to the server. Built with a connection, it wraps a text node stored on the
 * server. The Text-specific operations are unsupported and throw.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

public class Text extends CharacterData implements org.w3c.dom.Text
{
    public Text(String data)
    {
        super();
        // The node has no Dewey ID and no connection, so it stays client-side; appending it
        // creates a separate server node.
        this.node = new XTCnode(null, Node.NODETYPE_TEXT, data, null);  
    }
    
    public Text(String data, NodeBuffer buffer)
    {
        // The new node shares the given buffer.
        super(buffer);
        this.node = new XTCnode(null, Node.NODETYPE_TEXT, data, null);             
    }
    
    public Text(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, XTCnode node, NodeBuffer buffer)
    {
        // Wraps an existing server text node with the connection, stub and shared buffer of the
        // node that created it.
        super(connectionID, xtcDomRmi, node, buffer);
    }
   
    @Override
    public String getWholeText()
    {
        throw new DOMException((short)-1, 
            "Text [getWholeText]: Not implemented yet.");        
    }
    
    @Override
    public boolean isElementContentWhitespace()
    {
        throw new DOMException((short)-1, 
            "Text [isElementContentWhitespace]: Not implemented yet.");        
    }
    
    @Override
    public org.w3c.dom.Text replaceWholeText(String textContent)
    {
        throw new DOMException((short)-1, 
            "Text [replaceWholeText]: Not implemented yet.");        
    }
    
    @Override
    public org.w3c.dom.Text splitText(int offset) throws DOMException 
    {
        throw new DOMException((short)-1, 
            "Text [splitText]: Not implemented yet.");        
    }   
    
}
