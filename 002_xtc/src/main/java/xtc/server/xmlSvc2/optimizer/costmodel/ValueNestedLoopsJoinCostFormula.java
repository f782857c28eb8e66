/*
 * Estimates a value nested loops join from six Double parameters. I/O is costRc plus av times
 * minValSel. CPU is c0 plus av times c, with the whole sum scaled by factor. evaluate stores both
 * results for the getters and must be called first.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Value Nested Loops Join)
 * @see OperatorType
 */
final class ValueNestedLoopsJoinCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  ValueNestedLoopsJoinCostFormula(Object... params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length!=6)
      throw new CostCalculationException("Please provide the right number of parameters");
    double av=(Double)this.parameters[0];
    double costRc=(Double)this.parameters[1];
    double minValSel=(Double)this.parameters[2];
    double c0=(Double)this.parameters[3];
    double c=(Double)this.parameters[4];
    double factor = (Double)this.parameters[5];
    
    // For example, costRc 4, av 10 and minValSel 0.2 give 4 + 2 = 6.
    this.ioCost = costRc+av*minValSel;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    // The factor scales both the fixed part and the per-av part. For example, c0 5, av 10, c 2 and
    // factor 0.5 give (5+20)*0.5 = 12.5.
    this.cpuCost = (c0+av*c)*factor;
    cpuCost = CostModelHelper.checkBounds(Type.PINFTY, cpuCost, 1.7976931348623158E304);
  }
  
  @Override
  public double getCpuCost() {
    return 1.0*cpuCost;
  }

  @Override
  public double getIoCost() {
    return ioCost;
  }

}
