/*
 * Implements the W3C DOM Node interface as a client-side proxy for a node kept on a server reached
 * through the XTCdomRmi stub. Each navigation or edit call sends the connection ID and the wrapped
 * XTCnode to the stub, and createDomNode wraps each returned XTCnode again. createDomNode gives
 * every node it builds the same connection, stub and NodeBuffer, so all nodes reached from one
 * start share one child-list cache keyed by Dewey ID. getChildNodes, getFirstChild and
 * getLastChild read and fill that cache, and appendChild, insertBefore and removeChild refresh it
 * after changing the server.
 */
package xtc.driver.dom;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.UserDataHandler;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

public class Node implements org.w3c.dom.Node
{
    /**
     * Type codes carried by XTCnode.getType(). They differ from the DOM constants kept in
     * nodeType: for example, element is 0 here but Node.ELEMENT_NODE is 1, as the mapping in
     * getDomNodeType shows.
     */
    public final static byte NODETYPE_ELEMENT = 0;
    public final static byte NODETYPE_ATTRIBUTE = 1;
    public final static byte NODETYPE_TEXT = 2;
    public final static byte NODETYPE_DOCUMENT = 3;
    public final static byte NODETYPE_BLOB = 4;
    // internal datanode ID for client connection
    protected XTCconnectionID connectionID = null;
    /**
     * Remote stub used for every server call. It stays null in nodes built without a connection,
     * and appendChild then reports a lost connection instead of calling it.
     */
    protected XTCdomRmi xtcDomRmi = null;

    /**
     * Holds a DOM type constant such as Node.ELEMENT_NODE, not a NODETYPE_ code; -1 means the type
     * was never set.
     */
    protected short nodeType = -1;
    /**
     * The server node this proxy stands for. Its Dewey ID is the buffer key and the basis of all
     * position and identity checks.
     */
    protected XTCnode node = null;
    /**
     * Child-list cache shared with every node that createDomNode builds from this one.
     */
    protected NodeBuffer nodeBuffer = null;
    
    /**
     * Creates an unconnected node with its own empty buffer; nodeType stays -1 and node stays
     * null.
     */
    Node()
    {
        this.nodeBuffer = new NodeBuffer();
    }    
    
    /**
     * Unlike the other constructors, this one leaves nodeBuffer null.
     */
    Node(short nodeType)
    {
        this.nodeType = nodeType;
    }
    
    Node(short nodeType, NodeBuffer buffer)
    {
        this.nodeType = nodeType;
        // A null buffer is replaced by a fresh one, so nodeBuffer is never null after this
        // constructor.
        if (buffer != null)
            this.nodeBuffer = buffer;
        else
            this.nodeBuffer = new NodeBuffer();
    }
    
    Node(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, short nodeType)
    {
        this.connectionID = connectionID;
        this.xtcDomRmi = xtcDomRmi;
        this.nodeType = nodeType;
        
        // A connected node built this way gets a private, empty cache; node stays null until a
        // subclass sets it.
        this.nodeBuffer = new NodeBuffer();
    }  
    
    Node(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, short nodeType, NodeBuffer buffer)
    {
        this.connectionID = connectionID;
        this.xtcDomRmi = xtcDomRmi;
        this.nodeType = nodeType;
        // Passing the buffer of an existing node makes both share one child-list cache; null gives
        // a new, unshared buffer.
        if (buffer != null)
            this.nodeBuffer = buffer;
        else
            this.nodeBuffer = new NodeBuffer();
    }
    
    /**
     * Creates a new child on the server from newChild's type and its name (element) or value
     * (text), and returns a fresh proxy for that server node. newChild itself is only read, not
     * attached, so callers should keep the returned node. The checks run in order: connection,
     * this node being an element, then the child's type.
     */
    @Override
    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException
    {      
        if (this.xtcDomRmi == null)
        {
            throw new DOMException((short)-1, 
                "Node [appendChild]: Connection lost.");
        }
        
        if (this.nodeType != Node.ELEMENT_NODE)
        {
            throw new DOMException((short)-1, 
                "Node [appendChild]: A child node can only be appended to an element node.");
        }
        
        if ((newChild.getNodeType() != Node.ELEMENT_NODE) && (newChild.getNodeType() != Node.TEXT_NODE))
        {
            throw new DOMException((short)-1, 
                "Node [appendChild]: Only element or text nodes can be appended.");
        }
        
        try
        {
            XTCnode newNode = null;

            // The server gets the NODETYPE_ code plus the tag name for an element, or the content
            // string for a text node.
            if (newChild.getNodeType() == Node.ELEMENT_NODE)
            {
                newNode = this.xtcDomRmi.appendChild(
                    this.connectionID,
                    this.node,
                    Node.NODETYPE_ELEMENT,            
                    newChild.getNodeName());
            }
            else if (newChild.getNodeType() == Node.TEXT_NODE)
            {
                newNode = this.xtcDomRmi.appendChild(
                    this.connectionID,
                    this.node,
                    Node.NODETYPE_TEXT,            
                    newChild.getNodeValue());
            }

            // refresh the cached child list of this node
            this.refreshCachedChildren();

            // Checked after the refresh so the cached list is updated even when the server returns
            // no node.
            if (newNode == null)
            {
                return null;
            }
            
            // if not found exception was thrown, generate server
            // internal DOM node accordingly
            return createDomNode(newNode);
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [appendChild]: " + ex.getMessage());
        }        
    }

    /**
     * Unsupported DOM operations such as this one throw a DOMException with code -1 rather than
     * returning a value.
     */
    @Override
    public org.w3c.dom.Node cloneNode(boolean deep) throws DOMException 
    {
        throw new DOMException((short)-1, 
            "Node [cloneNode]: Not implemented yet.");
    }

    /**
     * Orders the two nodes by Dewey ID. Equal IDs give 0. If other lies below this, other is
     * CONTAINED_BY and FOLLOWING. If this lies below other, other CONTAINS and is PRECEDING.
     * Otherwise the sign decides: cmp > 0 means this comes after other, so other is reported as
     * PRECEDING. other must be this package's Node, or the cast throws ClassCastException.
     */
    @Override
    public short compareDocumentPosition(org.w3c.dom.Node other)  
    {    
        int cmp = this.node.getDeweyID().compareTo(((Node)other).node.getDeweyID());
        if (cmp == 0)
            return 0;
        if (((Node)other).node.getDeweyID().isDescendantOf(this.node.getDeweyID()))
            return Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING;
        if (this.node.getDeweyID().isDescendantOf(((Node)other).node.getDeweyID()))
            return Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING;
        return (cmp > 0) ? Node.DOCUMENT_POSITION_PRECEDING : Node.DOCUMENT_POSITION_FOLLOWING;
    }
    
    @Override
    public org.w3c.dom.NamedNodeMap getAttributes() 
    {
        // Only elements ask the server; every other type gets an empty map without a server call.
        if (this.nodeType == Node.ELEMENT_NODE)
        {
            try
            {
                // The attribute XTCnodes from the server are handed to NamedNodeMap together with
                // this node as their owner.
                return new NamedNodeMap(
                    this,
                    this.xtcDomRmi.getAttributes(
                        this.connectionID,
                        this.node));
            }
            catch(java.rmi.RemoteException ex)
            {
                // the original stack trace was lost, replace it with the 
                // new DOMException
                throw new DOMException((short)-1, 
                    "Node [getAttributes]: " + ex.getMessage());
            }                       
        }
        else
        {
            return new NamedNodeMap();
        }
    }
    
    @Override
    public String getBaseURI()
    {
        throw new DOMException((short)-1, 
            "Node [getBaseURI]: Not implemented yet.");
    }
    
    /**
     * Returns this element's children, using the buffer first. On a miss, one server call fetches
     * the children together with their own children. That reply also fills the buffer for each
     * child element, so a later getChildNodes on those children needs no server trip. Non-elements
     * get an empty list.
     */
    @Override
    public org.w3c.dom.NodeList getChildNodes() 
    {        
        if (this.nodeType != Node.ELEMENT_NODE)
        {
            // return empty list if current node is no element node
            return new NodeList();
        }                
        
        try
        {
            ArrayList<XTCnode> childList = new ArrayList<XTCnode>();
            // A hit returns the very NodeList object stored in the buffer, the same instance
            // earlier callers received.
            if (this.nodeBuffer.containsKey(this.node.getDeweyID()))
            {
                // return cached child list of current Node from NodeBuffer
                return this.nodeBuffer.getChildren(this.node.getDeweyID());
            }
            // get child nodes and child nodes of child nodes from server
            ArrayList<Entry<XTCnode,ArrayList<XTCnode>>> nodeList = 
                this.xtcDomRmi.getChildNodesAndChildren(
                    this.connectionID,
                    this.node);
            // iterate every node and fill internal node buffer
            for(Iterator<Entry<XTCnode,ArrayList<XTCnode>>> it = nodeList.iterator(); it.hasNext();)
            {
                Entry<XTCnode,ArrayList<XTCnode>> entry = it.next();
                
                // The reply holds more than the direct children, so only entries whose ID is a
                // direct child of this node join this node's list. For example, with this node P,
                // a child element C and C's text child T, C goes into P's list but T does not.
                if (entry.getKey().getDeweyID().isChildOf(this.node.getDeweyID()))
                {
                    // generate the child node list of current node
                    childList.add(entry.getKey());
                }
                // Each element entry's own child list is cached under its ID; entries of other
                // types get no cache entry.
                if (entry.getKey().getType() == NODETYPE_ELEMENT)
                {
                    // generate child node list of every node and store this list 
                    // with every node as key in the node buffer
                    this.nodeBuffer.put(entry.getKey().getDeweyID(), 
                            new NodeList(this.createDomNode(entry.getKey()), entry.getValue()));
                }
            }            
            // store the generated child list of current node in the NodeBuffer
            this.nodeBuffer.put(this.node.getDeweyID(), new NodeList(this, childList));
            // if child list was not returned from NodeBuffer, return generated child list
            return new NodeList(this, childList);
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [getChildNodes]: " + ex.getMessage());
        }
    }

    @Override
    public String getFeature(String feature, String version) {
        throw new DOMException((short)-1, 
            "Node [getFeature]: Not implemented yet.");
    }
    
    /**
     * On a cache hit the first child comes from the buffer. On a miss only the direct children are
     * fetched and cached under this ID, and a fresh proxy for the first is returned. An empty list
     * or a non-element gives null.
     */
    @Override
    public org.w3c.dom.Node getFirstChild() 
    {        
        if (this.nodeType != Node.ELEMENT_NODE)
        {
            return null;
        }
        
        try
        {
            if (this.nodeBuffer.containsKey(this.node.getDeweyID()))
                return this.nodeBuffer.getFirstChild(this.node.getDeweyID());
            else
            {
                // get only child nodes from server
                ArrayList<XTCnode> childNodes = xtcDomRmi.getChildNodes(
                    this.connectionID, this.node);
                // fill buffer with current parent and child nodes
                this.nodeBuffer.put(this.node.getDeweyID(), 
                        new NodeList(this.createDomNode(this.node), childNodes));
                // return first node from childnode list
                XTCnode firstChild = null;
                if (childNodes.size() > 0)
                    firstChild = childNodes.get(0);
                
                if (firstChild == null)
                    return null;

                return createDomNode(firstChild);
            }                       
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [getFirstChild]: " + ex.getMessage());
        }
    }

    /**
     * Works like getFirstChild but takes the last entry; with three children the one at index 2 is
     * returned.
     */
    @Override
    public org.w3c.dom.Node getLastChild() 
    {
        if (this.nodeType != Node.ELEMENT_NODE)
        {
            return null;
        }
        
        try
        {
            if (this.nodeBuffer.containsKey(this.node.getDeweyID()))
                return this.nodeBuffer.getLastChild(this.node.getDeweyID());
            else
            {
                // get only child nodes from server
                ArrayList<XTCnode> childNodes = xtcDomRmi.getChildNodes(
                    this.connectionID, this.node);
                // fill buffer with current parent and child nodes
                this.nodeBuffer.put(this.node.getDeweyID(), 
                        new NodeList(this.createDomNode(this.node), childNodes));
                // return last node from childnode list
                XTCnode lastChild = null;
                if (childNodes.size() > 0)
                    lastChild = childNodes.get(childNodes.size()-1);
                
                if (lastChild == null)
                    return null;

                return createDomNode(lastChild);
            }                       
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [getLastChild]: " + ex.getMessage());
        }
    }

    @Override
    public String getLocalName() 
    {
        throw new DOMException((short)-1, 
            "Node [getLocalName]: Not implemented yet.");
    }

    @Override
    public String getNamespaceURI() 
    {
        throw new DOMException((short)-1, 
            "Node [getNamespaceURI]: Not implemented yet.");
    }

    /**
     * Only element and text nodes are given siblings; other types return null without a server
     * call. Siblings always come from the server, never from the buffer.
     */
    @Override
    public org.w3c.dom.Node getNextSibling() 
    {
        if ((this.nodeType != Node.ELEMENT_NODE) && (this.nodeType != Node.TEXT_NODE))
        {
            return null;
        }
        
        try
        {
            XTCnode nextNode;
            nextNode = this.xtcDomRmi.getNextSibling(
                this.connectionID, 
                this.node);
            
            if (nextNode == null)
                return null;
            
            // if no exception was thrown, generate server
            // internal DOM node accordingly
            return createDomNode(nextNode);
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [getNextSibling]: " + ex.getMessage());
        }        
    }

    /**
     * Text nodes report null. With a connection, the local XTCnode is first replaced by a fresh
     * copy from the server, so the name reflects later server changes. Without one, as for nodes
     * built from plain strings, the local copy is used.
     */
    @Override
    public String getNodeName() 
    {
        if (this.nodeType == Node.TEXT_NODE)
            return null;
        
        try
        {
            if (this.xtcDomRmi != null)
            {
                if (this.node == null)
                    return null;
                // refresh current node from the server
                this.node = this.xtcDomRmi.getNode(
                    this.connectionID, this.node.getDeweyID());                
            }
            
            if (this.node == null)
                return null;
            
            return this.node.getName();
        }
        catch(java.rmi.RemoteException ex)
        {
            throw new DOMException((short)-1, 
                "Node [getNodeName]: " + ex.getMessage());
        }
    }

    @Override
    public short getNodeType() 
    {
        return this.nodeType;
    }

    @Override
    public String getNodeValue() 
    {
        // Only attribute and text nodes carry a value; it is read from the XTCnode held by this
        // proxy.
        if ((this.nodeType != Node.ATTRIBUTE_NODE) && (this.nodeType != Node.TEXT_NODE))
        {
            return null;
        }
        
        try
        {  
            if ((this.xtcDomRmi != null) && (this.node != null))
                if (this.node == null)
                    // refresh current node and buffer if 
                    // node not found in the cache
                    this.node = this.xtcDomRmi.getNode(
                        this.connectionID, this.node.getDeweyID());
            
            if (this.node == null)
                return null;
            
            return this.node.getValue();
        }
        catch(java.rmi.RemoteException ex)
        {
            throw new DOMException((short)-1, 
                "Node [getNodeValue]: " + ex.getMessage());
        }
    }

    /**
     * Each call builds a new Document proxy for the document ID carried in this node's Dewey ID,
     * sharing this node's connection, stub and buffer. It throws when no XTCnode is held.
     */
    @Override
    public org.w3c.dom.Document getOwnerDocument() 
    {
        DocID docID = null;
        
        if (this.node != null)
        {
            // get reference to document ID in node
            docID = this.node.getDeweyID().getDocID();
            // generate document node accordingly
            return new Document(connectionID, xtcDomRmi, docID, nodeBuffer);
        }        
 
        throw new DOMException((short)-1, 
                "Node [getOwnerDocument]: Internal node name and value is null.");
    }

    @Override
    public org.w3c.dom.Node getParentNode() 
    {
        // Like the sibling lookups, the parent is always fetched from the server, and only for
        // element and text nodes.
        if ((this.nodeType != Node.ELEMENT_NODE) && (this.nodeType != Node.TEXT_NODE))
        {
            return null;
        }
        
        try
        {
            XTCnode parentNode = this.xtcDomRmi.getParentNode(
                this.connectionID, this.node);
            
            if (parentNode == null)
                return null;
            
            return createDomNode(parentNode);
        }
        catch(java.rmi.RemoteException ex)
        {
            throw new DOMException((short)-1, 
                "Node [getParentNode]: " + ex.getMessage());
        }                
    }

    /**
     * Returns the part of the element name before the first colon: "xs:element" gives "xs", and a
     * name without a colon gives null. Non-elements give null. Because it goes through
     * getNodeName, it also reloads the node from the server.
     */
    @Override
    public String getPrefix() 
    {
        if (this.nodeType != Node.ELEMENT_NODE) return null;
        String name = this.getNodeName();
        int p = name.indexOf(':');
        if (p < 0) return null;
        return name.substring(0, p);
     }

    @Override
    public org.w3c.dom.Node getPreviousSibling() 
    {
        // Same restriction and server lookup as getNextSibling, in the other direction.
        if ((this.nodeType != Node.ELEMENT_NODE) && (this.nodeType != Node.TEXT_NODE))
        {
            return null;
        }
        
        try
        {
            XTCnode previousNode = this.xtcDomRmi.getPrevSibling(
                this.connectionID, this.node);
            
            if (previousNode == null)
                return null;
            
            return createDomNode(previousNode);
        }
        catch(java.rmi.RemoteException ex)
        {
            throw new DOMException((short)-1, 
                "Node [getPrevSibling]: " + ex.getMessage());
        }        
    }
    
    @Override
    public String getTextContent()
    {
        throw new DOMException((short)-1, 
            "Node [getTextContent]: Not implemented yet.");
    }
    
    @Override
    public Object getUserData(String arg0) 
    {
        throw new DOMException((short)-1, 
            "Node [getUserData]: Not implemented yet.");
    }

    @Override
    public boolean hasAttributes() 
    {
        throw new DOMException((short)-1, 
            "Node [hasAttributes]: Not implemented yet.");
    }

    @Override
    public boolean hasChildNodes() 
    {
        throw new DOMException((short)-1, 
            "Node [hasChildNodes]: Not implemented yet.");
    }

    /**
     * With a null refChild this behaves as appendChild. Otherwise refChild must be this package's
     * Node and a direct child of this node, checked by comparing refChild's parent Dewey ID with
     * this node's ID. The new node's content is taken from newChild as in appendChild.
     */
    @Override
    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException 
    {
        // refChild has to be a child node (element or text node) of this node
        
        if (refChild == null)
            // if no refChild is given, append the node at the end of the childlist
            return this.appendChild(newChild);
        
        // check if refChild is a children of this node
        if (((Node)refChild).node.getDeweyID().getParentDeweyID().compareTo(this.node.getDeweyID()) == 0)
        {
            if (this.xtcDomRmi == null)
            {
                throw new DOMException((short)-1, 
                    "Node [appendChild]: Connection lost.");
            }

            if ((newChild.getNodeType() != Node.ELEMENT_NODE) && (newChild.getNodeType() != Node.TEXT_NODE))
            {
                throw new DOMException((short)-1, 
                    "Node [insertBefore]: Only element or text nodes can be inserted before.");
            }
 
            try
            {
                XTCnode newNode = null;

                if (newChild.getNodeType() == Node.ELEMENT_NODE)
                {
                    // The server call receives refChild's node as the position reference, not this
                    // parent node.
                    newNode = this.xtcDomRmi.insertBefore(
                        this.connectionID,
                        ((Node)refChild).node,
                        Node.NODETYPE_ELEMENT,            
                        newChild.getNodeName());
                }
                else if (newChild.getNodeType() == Node.TEXT_NODE)
                {
                    newNode = this.xtcDomRmi.insertBefore(
                        this.connectionID,
                        ((Node)refChild).node,
                        Node.NODETYPE_TEXT,            
                        newChild.getNodeValue());
                }

                // refresh the cached child list of this node
                this.refreshCachedChildren();

                if (newNode == null)
                {
                    return null;
                }
            
                // if not found exception was thrown, generate server
                // internal DOM node accordingly
                return createDomNode(newNode);
            }
            catch(java.rmi.RemoteException ex)
            {
                // the original stack trace was lost, replace it with the 
                // new DOMException
                throw new DOMException((short)-1, 
                    "Node [insertBefore]: " + ex.getMessage());
            }
        }
        else
        {
            throw new DOMException((short)-1, 
                "Node [insertBefore]: The refChild node is not a child node of this node.");
        }
    }

    @Override
    public boolean isDefaultNamespace(String arg0) 
    {
        throw new DOMException((short)-1, 
            "Node [isDefaultNamespace]: Not implemented yet.");
    }

    @Override
    public boolean isEqualNode(org.w3c.dom.Node arg) 
    {
        throw new DOMException((short)-1, 
            "Node [isEqualNode]: Not implemented yet.");
    }

    /**
     * Identity is decided by Dewey ID, so two separate proxy objects for the same stored node
     * count as the same node.
     */
    @Override
    public boolean isSameNode(org.w3c.dom.Node other) 
    {
        if (this.node.getDeweyID().compareTo(((Node)other).node.getDeweyID()) == 0)
            return true;
        else
            return false;
    }

    @Override
    public boolean isSupported(String arg0, String arg1) 
    {
        throw new DOMException((short)-1, 
            "Node [isSupported]: Not implemented yet.");
    }

    @Override
    public String lookupNamespaceURI(String arg0) 
    {
        throw new DOMException((short)-1, 
            "Node [lookupNamespaceURI]: Not implemented yet.");
    }

    @Override
    public String lookupPrefix(String arg0) 
    {
        throw new DOMException((short)-1, 
            "Node [lookupPrefix]: Not implemented yet.");
    }

    @Override
    public void normalize()
    {
        throw new DOMException((short)-1, 
            "Node [normalize]: Not implemented yet.");
    }

    /**
     * Only oldChild's XTCnode is sent to the server; this node is used just to refresh its own
     * cached list afterwards. Any exception, not only RemoteException, becomes a DOMException, and
     * the caller's own oldChild proxy is returned.
     */
    @Override
    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException 
    {        
        try
        {
            // delete the node on the server
            this.xtcDomRmi.deleteNode(this.connectionID, ((Node)oldChild).node);
            // refresh the cached child list of this node
            this.refreshCachedChildren();
            return oldChild;
        }
        catch(Exception ex)
        {
            throw new DOMException((short)-1, 
                "Node [removeChild]: " + ex.getMessage());
        }
    }

    @Override
    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node arg0, org.w3c.dom.Node arg1) throws DOMException 
    {
        throw new DOMException((short)-1, 
            "Node [replaceChild]: Not implemented yet.");
    }

    /**
     * Writes the value on the server, then reloads the node so that getNodeValue, which reads the
     * local copy, returns the stored value.
     */
    @Override
    public void setNodeValue(String nodeValue) throws DOMException 
    {
        if ((this.nodeType != Node.ATTRIBUTE_NODE) && (this.nodeType != Node.TEXT_NODE))
        {
            throw new DOMException(DOMException.NO_DATA_ALLOWED_ERR, 
            "Node [setNodeValue]: Only allowed for attribute, or text nodes.");
        }
        
        try
        {
            this.xtcDomRmi.setValue(this.connectionID, this.node, nodeValue);
            // refresh the node from the server
            this.node = this.xtcDomRmi.getNode(this.connectionID, this.node.getDeweyID());            
        }
        catch(java.rmi.RemoteException ex)
        {
            // the original stack trace was lost, replace it with the 
            // new DOMException
            throw new DOMException((short)-1, 
                "Node [setNodeValue]: " + ex.getMessage());
        }                
    }

    @Override
    public void setPrefix(String arg0) throws DOMException 
    {
        throw new DOMException((short)-1, 
            "Node [setPrefix]: Not implemented yet.");
    }
    
    @Override
    public void setTextContent(String arg0) throws DOMException 
    {
        throw new DOMException((short)-1, 
            "Node [setTextContent]: Not implemented yet.");
    }
    
    @Override
    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) 
    {
        throw new DOMException((short)-1, 
            "Node [setUserData]: Not implemented yet.");
    }
     
    public XTCdomRmi getXTCdomRmi()
    {
        return this.xtcDomRmi;
    }
    
    /**
     * Picks the proxy class from the XTCnode type code. Each proxy gets this node's connection,
     * stub and buffer, which is how the cache is shared. Document, blob and any other code give
     * null, which callers such as NodeList store as is.
     */
    public org.w3c.dom.Node createDomNode(XTCnode node)
    {
        // generate a server internal DOM node (DomID/Node) from the given node and buffer
        if (node.getType() == NODETYPE_ELEMENT)
        {
            return new Element(connectionID, xtcDomRmi, node, nodeBuffer);
        }
        else if (node.getType() == NODETYPE_ATTRIBUTE)
        {
            return new Attr(connectionID, xtcDomRmi, node, nodeBuffer);
        }
        else if (node.getType() == NODETYPE_TEXT)
        {
            return new Text(connectionID, xtcDomRmi, node, nodeBuffer);
        }
        
        return null;
    }
    
    /**
     * Reloads this node's child list from the server when the buffer holds one.
     */
    private void refreshCachedChildren() throws java.rmi.RemoteException
    {
        // Only an existing entry is replaced; without one nothing is fetched, since the next
        // getChildNodes fills it. Entries cached for deeper descendants are not touched.
        if (this.nodeBuffer.containsKey(this.node.getDeweyID()))
            this.nodeBuffer.put(this.node.getDeweyID(), 
                    new NodeList(this, this.xtcDomRmi.getChildNodes(this.connectionID, this.node)));
    }

    /**
     * Maps an XTCnode type code to the DOM constant: 0 to ELEMENT_NODE, 1 to ATTRIBUTE_NODE, 2 to
     * TEXT_NODE, and anything else to -1.
     */
    private int getDomNodeType(int xtcNodeType)
    {
        if (xtcNodeType == NODETYPE_ELEMENT)
        {
            return Node.ELEMENT_NODE;
        }
        else if (xtcNodeType == NODETYPE_ATTRIBUTE)
        {
            return Node.ATTRIBUTE_NODE;
        }
        else if (xtcNodeType == NODETYPE_TEXT)
        {
            return Node.TEXT_NODE;
        }
        return -1;        
    }
    
    /**
     * Shows the name and a space when a name exists. Otherwise it shows a space followed by the
     * value and a space, or by the Dewey ID in parentheses when the value is null too. Without an
     * XTCnode the interface name is shown.
     */
    public String toString()
    {
        if (this.node != null)
        {
            return (this.node.getName() != null ? 
                    (this.node.getName() + " ") : " " +
                   (this.node.getValue() != null ? 
                    (this.node.getValue() + " ") : "  (" + this.node.getDeweyID() + ")"));
        }
        else 
            return "org.w3c.dom.Node";
    }
    
    public void close()
    {
    
    }
    
    /**
     * Returns the wrapped XTCnode reference itself, so changes to it affect this proxy.
     */
    public XTCnode getXTCnode() {
        return node;
    }
    
}
