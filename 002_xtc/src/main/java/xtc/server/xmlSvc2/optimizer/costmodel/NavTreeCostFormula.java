/*
 * Estimates the I/O and CPU cost of a navigation step as a fixed part plus a per-result part. Each
 * part is scaled by the result count. evaluate reads five Double parameters from the array kept by
 * the constructor and stores both costs. The getters only return the stored values, so evaluate
 * must run first or they give 0.0.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (NavTree)
 * @see OperatorType
 */
final class NavTreeCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  NavTreeCostFormula(Object... params) {
    this.parameters = params;
  }

  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length!=5)
      throw new CostCalculationException("Please provide the right number of parameters");
    double numResult=(Double)this.parameters[0];
    double ioC1=(Double)this.parameters[1];
    double ioC2=(Double)this.parameters[2];
    double cpuC1=(Double)this.parameters[3];
    double cpuC2=(Double)this.parameters[4];
    
    // Example: numResult 10, ioC1 2 and ioC2 0.5 give 2 + 10*0.5 = 7 before the bounds check.
    this.ioCost = ioC1+numResult*ioC2;
    this.ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    this.cpuCost = cpuC1+numResult*cpuC2;
    this.cpuCost = CostModelHelper.checkBounds(Type.PINFTY, cpuCost, 1.7976931348623158E304);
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
