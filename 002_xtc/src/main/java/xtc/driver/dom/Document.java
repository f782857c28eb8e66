/*
 * Presents a stored document, named by its DocID, as a DOM document whose children are reduced to
 * the document element. getDocumentElement asks the server for the root node and, if the root is
 * not itself an element, for its children, returning the first element as a DOM node.
 * getChildNodes, getFirstChild, getLastChild and hasChildNodes all go through it, so each makes
 * that round trip again. createTextNode and createElement build nodes without a connection ID.
 */
package xtc.driver.dom;

import java.util.ArrayList;

import org.w3c.dom.DOMException;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * DOM document of a stored document; its only child is the document element.
 */
public class Document extends Node implements org.w3c.dom.Document
{
    /**
     * Passed to getRootNode to pick the stored document, and fixed for the life of this object.
     */
    private final DocID docID;

    public Document(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, DocID docID)
    {
        // Without a buffer argument, the node buffer is null.
        this(connectionID, xtcDomRmi, docID, null);
    }

    public Document(XTCconnectionID connectionID, XTCdomRmi xtcDomRmi, DocID docID, NodeBuffer buffer)
    {
        super(connectionID, xtcDomRmi, Node.DOCUMENT_NODE, buffer);
        this.docID = docID;
    }

    public DocID getDocID()
    {
        return this.docID;
    }

    @Override
    public org.w3c.dom.Element getDocumentElement()
    {
        try
        {
            // The root is fetched anew on every call; nothing is cached in this object.
            XTCnode root = this.xtcDomRmi.getRootNode(this.connectionID, this.docID);
            // With no root there is no document element, which is reported as null.
            if (root == null)
                return null;
            // A stored root that is already an element is the document element itself.
            if (root.getType() == Node.NODETYPE_ELEMENT)
                return (org.w3c.dom.Element) createDomNode(root);
            // Otherwise, the root's children come from a second remote call.
            ArrayList<XTCnode> children = this.xtcDomRmi.getChildNodes(this.connectionID, root);
            if (children != null)
            {
                // The first child of type NODETYPE_ELEMENT wins. Children of other types before it
                // are skipped, and a null child list counts as none.
                for (XTCnode child : children)
                {
                    if (child.getType() == Node.NODETYPE_ELEMENT)
                        return (org.w3c.dom.Element) createDomNode(child);
                }
            }
            return null;
        }
        catch(java.rmi.RemoteException ex)
        {
            // DOM methods declare no checked exceptions, so the RemoteException becomes an
            // unchecked DOMException with code -1 and the remote message.
            throw new DOMException((short)-1, 
                "Document [getDocumentElement]: " + ex.getMessage());
        }
    }

    @Override
    public org.w3c.dom.NodeList getChildNodes()
    {
        // The result is cast to this package's Element to reach its stored node. The list holds at
        // most that one entry and is empty when there is no document element.
        Element element = (Element) getDocumentElement();
        ArrayList<XTCnode> children = new ArrayList<XTCnode>();
        if (element != null)
            children.add(element.getXTCnode());
        return new NodeList(this, children);
    }

    @Override
    public org.w3c.dom.Node getFirstChild()
    {
        // The first and last child are the same element, each found by a fresh lookup.
        return getDocumentElement();
    }

    @Override
    public org.w3c.dom.Node getLastChild()
    {
        return getDocumentElement();
    }

    @Override
    public boolean hasChildNodes()
    {
        // Answers by doing a full document-element lookup, including its remote calls.
        return getDocumentElement() != null;
    }

    @Override
    public org.w3c.dom.Text createTextNode(String data)
    {
        // The new text node shares this document's node buffer.
        return new Text(data, this.nodeBuffer);
    }

    @Override
    public org.w3c.dom.Element createElement(String tagName) throws DOMException
    {
        // The new element gets only its tag name: no connection ID, RMI access, buffer or stored
        // node.
        return new Element(tagName);
    }

    @Override
    public org.w3c.dom.DocumentType getDoctype()
    {
        throw new DOMException((short)-1, 
            "Document [getDoctype]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.DOMImplementation getImplementation()
    {
        throw new DOMException((short)-1, 
            "Document [getImplementation]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.DocumentFragment createDocumentFragment()
    {
        throw new DOMException((short)-1, 
            "Document [createDocumentFragment]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Comment createComment(String data)
    {
        throw new DOMException((short)-1, 
            "Document [createComment]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.CDATASection createCDATASection(String data) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createCDATASection]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createProcessingInstruction]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr createAttribute(String name) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createAttribute]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.EntityReference createEntityReference(String name) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createEntityReference]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.NodeList getElementsByTagName(String tagname)
    {
        throw new DOMException((short)-1, 
            "Document [getElementsByTagName]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [importNode]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createElementNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [createAttributeNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    {
        throw new DOMException((short)-1, 
            "Document [getElementsByTagNameNS]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Element getElementById(String elementId)
    {
        throw new DOMException((short)-1, 
            "Document [getElementById]: Not implemented yet.");
    }

    @Override
    public String getInputEncoding()
    {
        throw new DOMException((short)-1, 
            "Document [getInputEncoding]: Not implemented yet.");
    }

    @Override
    public String getXmlEncoding()
    {
        throw new DOMException((short)-1, 
            "Document [getXmlEncoding]: Not implemented yet.");
    }

    @Override
    public boolean getXmlStandalone()
    {
        throw new DOMException((short)-1, 
            "Document [getXmlStandalone]: Not implemented yet.");
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [setXmlStandalone]: Not implemented yet.");
    }

    @Override
    public String getXmlVersion()
    {
        throw new DOMException((short)-1, 
            "Document [getXmlVersion]: Not implemented yet.");
    }

    @Override
    public void setXmlVersion(String xmlVersion) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [setXmlVersion]: Not implemented yet.");
    }

    @Override
    public boolean getStrictErrorChecking()
    {
        throw new DOMException((short)-1, 
            "Document [getStrictErrorChecking]: Not implemented yet.");
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking)
    {
        throw new DOMException((short)-1, 
            "Document [setStrictErrorChecking]: Not implemented yet.");
    }

    @Override
    public String getDocumentURI()
    {
        throw new DOMException((short)-1, 
            "Document [getDocumentURI]: Not implemented yet.");
    }

    @Override
    public void setDocumentURI(String documentURI)
    {
        throw new DOMException((short)-1, 
            "Document [setDocumentURI]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [adoptNode]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.DOMConfiguration getDomConfig()
    {
        throw new DOMException((short)-1, 
            "Document [getDomConfig]: Not implemented yet.");
    }

    @Override
    public void normalizeDocument()
    {
        throw new DOMException((short)-1, 
            "Document [normalizeDocument]: Not implemented yet.");
    }

    @Override
    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws DOMException
    {
        throw new DOMException((short)-1, 
            "Document [renameNode]: Not implemented yet.");
    }
}
