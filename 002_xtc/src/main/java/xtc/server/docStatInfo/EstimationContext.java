package xtc.server.docStatInfo;

import xtc.server.XTCexception;

/**
 * Reports the result of the last completed step in an estimation.
 */
public interface EstimationContext {
  
  /**
   * the result of the last completed step
   */
  public abstract double getStepResult() throws XTCexception;
}
