package xtc.server.autoIndex;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;

/**
 * Temporary class storing the strength of matching
 * for the first two steps of a query and a definition.
 */
public class MatchedAxis {
  /** the higher, the stronger */
  private int strength;  
  private SimplePathExpr.SpeAxes axis;
  
  /**
   * a is the strength and as the axis. Both can still be changed later through the setters.
   */
  public MatchedAxis(int a, SimplePathExpr.SpeAxes as) {
    strength=a;
    axis=as;
  }
  
  /**  @param st the strength to set */
  public void setStrength(int st) { strength=st; }  
  /** @return the strength value */
  public int getStrength() { return strength; }

  /** @return the axis */
  public SimplePathExpr.SpeAxes getAxis() { return axis; }

  public void setAxis(SimplePathExpr.SpeAxes m) { axis=m; }
}
