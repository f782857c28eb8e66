package xtc.server.autoIndex;

import java.util.ListIterator;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.TYPE;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.metaData.Locator;

/**
 * One candidate index: path steps, path class set, statistics, index type and document locator.
 */
public class AutoIndexPath implements Cloneable {
  // Path expression represented as a list of steps
  private SimplePathExpr pathExpr;
  
  // The path classes relevant to this path
  private Set<Integer> pcr;
  
  // Statistics associated with this path
  private AutoIndexStat pathStat;
  
  // The type of this index
  private TYPE type;

  //@TODO we don't need to keep the locator for each index, we need it only to register newly created indexes
  private Locator locator = null;
  /**
   * Construct an empty AutoIndexPath that has a single frequency that is inititalized as 1
   * 
   * theType The type of the index
   */
  public AutoIndexPath(TYPE theType, Locator theLoc) {
    type = theType;
    pathStat = new AutoIndexStat(1, 0);
    pathExpr = new SimplePathExpr();
    locator = theLoc;
  }
  
  /**
   * Construct an AutoIndexPath with a single step 
   */
  public AutoIndexPath(TYPE theType, 
		               Locator theLoc,
		               int theAxisStep, 
		               String theElementName,
		               int theUri)
  throws XTCexception {
    this(theType, theLoc);
    // Only simple axes add a step; otherwise the path stays empty.
    if(SimplePathExpr.isPathSimple(theAxisStep)) {
      pathExpr.addStep(SimplePathExpr.axisStep2SpeAxes(theAxisStep), theElementName, false, theUri);
    }
  }
  
  public SimplePathExpr getPathExpr() {
    return pathExpr;
  }
  
  public AutoIndexStat getPathStat() {
    return pathStat;
  }
  
  public void setPathStat(AutoIndexStat theStat) {
    this.pathStat = theStat;
  }
  
  public TYPE getType() {
    return type;
  }

  public Locator getLocator() {
    return this.locator;
  }
  
  
  public Set<Integer> getPcr() {
	return pcr;
}


public void setPcr(Set<Integer> pcr) {
	this.pcr = pcr;
}


public void addFirstChild(AutoIndexPath other) {
    // The other path's steps are prepended, so they become the leading part. Benefit and cost are
    // summed. The sequence flag can be set to true here but is never cleared.
    pathExpr.getSteps().addAll(0, other.getPathExpr().getSteps());
    pathStat.setBenefit(this.pathStat.getBenefit() + other.pathStat.getBenefit());
    if(other.pathStat.isSequence())
      pathStat.setSequence(other.pathStat.isSequence());
    pathStat.setCost(this.pathStat.getCost() + other.pathStat.getCost());
  }
  
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    
    if(obj == null) {
      return false;
    }
    
    if(! (obj instanceof AutoIndexPath)) {
      return false;
    }
    
    //@todo we should serialize paths in a deterministic way that
    //we don't have to do string anylisis here
    
    //@todo check the borders of this method (eg. use just compare the string)
    AutoIndexPath otherPath = (AutoIndexPath) obj;
    
    // Locators are compared by identity, not equals(). Paths are compared by their string form.
    if(locator != otherPath.getLocator())
    {
    	return false; 
    }
    else if (type != otherPath.getType())
    {
    	return false;
    }
    
    return pathExpr.toString().equals(otherPath.pathExpr.toString());
  }
  
  
 
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    AutoIndexPath clone = (AutoIndexPath) super.clone();
    // The expression and statistics are cloned so the copy can be normalized or extended on its
    // own. The pcr set and locator stay shared.
    clone.pathExpr = (SimplePathExpr) pathExpr.clone();
    clone.pathStat = (AutoIndexStat) pathStat.clone();
    return clone;
  }
  
  public AutoIndexPath cloneStripCloneException() throws XTCexception {
    AutoIndexPath path = null;
    try {
      path = (AutoIndexPath) this.clone();
    } catch(CloneNotSupportedException ex) {
      throw new XTCexception("[AutoIndexPath]::CloneStripCloneException" + ex.getMessage());
    }
    return path;
  }
  
  
  public void normalizeAutoIndex() {
    
    ListIterator<Step> iterator = pathExpr.getSteps().listIterator();
    // Carries the axis of a removed node() or attribute() step onto the next kept step. E.g.
    // //node()/a becomes a step "a" with DESCENDANT axis.
    SpeAxes tmpAxis = null;
    while(iterator.hasNext()) {
      Step step = iterator.next();
      // path should not match on text nodes for 
      // simplification of path matching
      if (step.getElementName().endsWith("text()")) {
        // Removing text() leaves any pending axis from an earlier removed step in place.
        iterator.remove();
        continue;
      }
      if (step.getElementName().endsWith("node()")) {
        tmpAxis = step.getAxis();
        iterator.remove();
        continue;
      }
      
      if (step.getElementName().endsWith("attribute()")) {
        tmpAxis = 
            (step.getAxis() == SpeAxes.CHILD) ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
            iterator.remove();
            continue;
      }
      
      // if we removed text(), and node() precceded, change the axis
      // for the current step to the precceding step's axis 
      if (tmpAxis != null) {
        // a descendant/attribute combination is a descendant of an attribute
        if (step.getAxis() == SpeAxes.ATTRIBUTE && tmpAxis == SpeAxes.DESCENDANT) {
          tmpAxis = SpeAxes.DESC_ATTRIBUTE;
        }
        
        step.setAxis(tmpAxis);
        tmpAxis = null;
      }
    }
    
    // A leading DOCUMENT step is dropped. Otherwise a child or attribute first step is widened to
    // its descendant form so it matches at any depth.
    if (!(pathExpr.getSteps().isEmpty())) {
        Step firstStep = pathExpr.getFirstStep();
        
        if (firstStep.getAxis() == SpeAxes.DOCUMENT) {
          pathExpr.getSteps().remove(0);
        } else {
          if (firstStep.getAxis() == SpeAxes.CHILD) {
            firstStep.setAxis(SpeAxes.DESCENDANT);
          }
          if (firstStep.getAxis() == SpeAxes.ATTRIBUTE) {
            firstStep.setAxis(SpeAxes.DESC_ATTRIBUTE);
          }
        }
      }
  }
  
  @Override
  public String toString()
  {
	  String s = "Type:" + this.type;
	  s+="\n Document:" + this.locator.getName();
	  s+="\n Path/Name:" + this.pathExpr.toString();
	  s+="\n Statistics:" + this.pathStat.toString();
	  return s;
  }
}
