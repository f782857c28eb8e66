/*
 * Costs trivial operators by reusing the I/O and CPU figures passed in, each handed to
 * CostModelHelper.checkBounds before being stored. The constructor only keeps the parameter array.
 * evaluate checks its length, unboxes the values and sets the fields, and the getters report them,
 * returning 0.0 if evaluate has not run.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for trivial operators 
 * (Rename, Document, Value, SelfJoin)
 * @see OperatorType
 */
final class TrivialCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  
  TrivialCostFormula(Object... params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    
    if(this.parameters.length!=3)
      throw new CostCalculationException("Please provide the right number of parameters");
    
    // All three entries must be boxed Double; null or another type fails with an unchecked
    // exception, not CostCalculationException.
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
