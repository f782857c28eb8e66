/*
 * Keeps running auto-index paths in one insertion-ordered list and finds or drops them by Dewey ID
 * ancestry, consumer id or context id. Each lookup returns the first match in list order, or null
 * when nothing matches. The remove methods go through the iterator, so entries can be dropped in
 * the middle of the scan without a concurrent modification error.
 */
package xtc.server.autoIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;

public class AutoIndexRunningPathManager {
  private List<AutoIndexRunningPath> paths=new ArrayList<AutoIndexRunningPath>();

  /**
   * Returns the live list itself, so any change a caller makes to it shows up in later lookups and
   * removals.
   */
  public List<AutoIndexRunningPath> getPaths() {
    return paths;
  }
  
  public AutoIndexRunningPath getFirstDescendentByDeweyID(LightID did) {
    for(AutoIndexRunningPath p:paths)
      if(p.getDeweyID().isDescendantOf(did))
        return p;
    return null;
  }
  
  public AutoIndexRunningPath getByConsumerID(int sid) {
    for(AutoIndexRunningPath p:paths)
      if(sid==p.getConsumerId())
        return p;
    return null;    
  }
  
  /**
   * Removes and returns only the first entry with this consumer id; any later entry with the same
   * id stays in the list.
   */
  public AutoIndexRunningPath pollByConsumerID(int sid) {
    Iterator<AutoIndexRunningPath> it=paths.iterator();
    while( it.hasNext() ) {
      AutoIndexRunningPath p=it.next();
      if(sid==p.getConsumerId()) {
        it.remove();
        return p;
      }
    }
    
    return null;
  }
  
  public AutoIndexRunningPath getByContextID(int crid) {
    for(AutoIndexRunningPath p:paths)
      if(crid==p.getContextId())
        return p;
    return null;    
  }
  
  /**
   * Unlike pollByConsumerID, this drops every entry with a matching context id, not just the
   * first.
   */
  public void removeByContextID(int crid) {
    Iterator<AutoIndexRunningPath> it=paths.iterator();
    while(it.hasNext()) {
      AutoIndexRunningPath p=it.next();
      if(p.getContextId()==crid) 
        it.remove();
    }
  }
  
  public void removeDescendentsByDeweyId(LightID did) {
    Iterator<AutoIndexRunningPath> it=paths.iterator();
    while(it.hasNext()) {
      AutoIndexRunningPath p=it.next();
      if(p.getDeweyID().isDescendantOf(did)) 
        it.remove();
    }
  }
  
  public void add(LightID did, int sid, int crid, AutoIndexPath p) {
    // Passes crid before sid to the constructor, the reverse of this method's parameter order.
    add(new AutoIndexRunningPath(did, crid, sid, p));
  }
  
  public void add(AutoIndexRunningPath p) {
    paths.add(p);
  }
  
  public void clear() {
    paths.clear();
  }

}
