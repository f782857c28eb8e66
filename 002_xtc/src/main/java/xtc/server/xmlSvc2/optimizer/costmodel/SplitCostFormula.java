/*
 * Costs a split operator by taking the I/O and CPU values given by the caller as they are, after
 * the bounds check. evaluate expects three Double parameters: a tuple count, then I/O, then CPU.
 * It must run before the getters.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Split)
 * @see OperatorType
 */
final class SplitCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  SplitCostFormula(Object... params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    
    // The length is checked before any cast, so a short array fails with CostCalculationException
    // rather than an index error.
    if(this.parameters.length!=3) 
      throw new CostCalculationException("Please provide the right number of parameters");
    double numTuples = (Double)this.parameters[0];
    this.ioCost = (Double)this.parameters[1];
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    this.cpuCost = (Double)this.parameters[2];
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
