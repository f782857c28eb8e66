/*
 * Array-backed DOM NodeList. The two-argument constructor turns server XTCnodes into proxies
 * through the parent's createDomNode, so the proxies share the parent's connection and buffer.
 */
package xtc.driver.dom;

import java.util.ArrayList;

import xtc.driver.XTCnode;

public class NodeList implements org.w3c.dom.NodeList
{
    private ArrayList<org.w3c.dom.Node> nodeList = null;
    
    public NodeList()
    {
        nodeList = new ArrayList<org.w3c.dom.Node>();
    }
    
    /**
     * parent must be this package's Node. Entries keep the order of nodes, and unsupported node
     * types become null entries.
     */
    public NodeList(org.w3c.dom.Node parent, ArrayList<XTCnode> nodes)
    {
        nodeList = new ArrayList<org.w3c.dom.Node>(nodes.size());
        for(int i=0; i<nodes.size(); i++)
        {
            nodeList.add(((Node)parent).createDomNode(nodes.get(i)));
        }
    }
    
    @Override
    public int getLength()
    {
        return this.nodeList.size();
    }
    
    @Override
    public org.w3c.dom.Node item(int index)
    {
        // An index outside 0 to getLength()-1 throws IndexOutOfBoundsException from ArrayList.
        return nodeList.get(index);
    }
    
    public void add(org.w3c.dom.Node node)
    {
        nodeList.add(node);
    }
}
