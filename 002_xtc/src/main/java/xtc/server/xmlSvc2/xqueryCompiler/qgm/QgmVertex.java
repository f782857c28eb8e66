package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * Common interface of QGM vertices such as operators and tuple variables.
 * 
 */
public interface QgmVertex extends Matchable  {
  
  /**
   * Returns the signature representing this vertex. 
   * 
   * @return the signature representing this vertex
   */
  public StringBuilder getSignature() throws XTCexception;

  /**
   * Notifies this vertex to mark its signature as modified. 
   * 
   */
  public void signalModification() throws XTCexception;
  
  /**
   * Returns the vertex in XML format.
   * 
   * @param indent the indent
   * @return the vertex in XML format
   */
  public String toXmlString(String indent);
  
}
