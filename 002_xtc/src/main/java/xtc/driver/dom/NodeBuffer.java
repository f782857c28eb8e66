/*
 * Caches DOM child lists keyed by the parent's Dewey ID, so Node can answer child queries without
 * a server call. One instance is shared by all proxies that createDomNode builds from a common
 * node. This class only adds or replaces entries and offers no removal.
 */
package xtc.driver.dom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import xtc.driver.XTCdeweyID;

public final class NodeBuffer
{
    /**
     * Package-visible map; lookups hit only when XTCdeweyID's equals and hashCode treat equal IDs
     * alike.
     */
    HashMap<XTCdeweyID, org.w3c.dom.NodeList> nodeMap = null;
    
    public NodeBuffer()
    {
        nodeMap = new HashMap<XTCdeweyID, org.w3c.dom.NodeList>();
    }
    
    public boolean containsKey(XTCdeweyID key)
    {
        return nodeMap.containsKey(key);
    }
    
    public org.w3c.dom.NodeList getChildren(XTCdeweyID key)
    {
        return nodeMap.get(key);
    }
    
    /**
     * Returns how many parents have a cached list; it is a count, not a limit.
     */
    public int getCapacity()
    {
        return nodeMap.size();
    }
    
    /**
     * Replaces any list already stored under the key.
     */
    public void put(XTCdeweyID key, org.w3c.dom.NodeList entry)
    {
        nodeMap.put(key, entry);
    }
    
    /**
     * Returns null both when the key is absent and when its cached list is empty.
     */
    public org.w3c.dom.Node getFirstChild(XTCdeweyID key)
    {                
        if (nodeMap.containsKey(key))
        {
            org.w3c.dom.NodeList childList = nodeMap.get(key);
            if (childList.getLength() > 0)
                return childList.item(0);
            else
                return null;
        }
        return null;
    }
    
    public org.w3c.dom.Node getLastChild(XTCdeweyID key)
    {                
        if (nodeMap.containsKey(key))
        {
            org.w3c.dom.NodeList childList = nodeMap.get(key);
            if (childList.getLength() > 0)
                return childList.item(childList.getLength()-1);
            else
                return null;
        }
        return null;
    }
    
    /**
     * Prints only the keys, one per line, to standard output.
     */
    public void printContent()
    {
        Set set = nodeMap.entrySet();
        System.out.println("printing buffer content...");        
        // print the key of every buffered entry
        for(Iterator it = set.iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            System.out.println(entry.getKey());
        }
    }
}
