/*
 * Estimates a value hash join. I/O is the sum of both inputs' I/O. CPU adds to the inputs' CPU a
 * hashing charge per left tuple and a probing charge per right tuple. evaluate needs six Double
 * parameters in the order left count, right count, left I/O, right I/O, left CPU, right CPU, and
 * must run before the getters.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Value Hash Join)
 * @see OperatorType
 */
final class ValueHashJoinCostFormula implements CostFormula {


  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  ValueHashJoinCostFormula(Object[] params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length!=6)
      throw new CostCalculationException("Please provide the right number of parameters");
    double numTuplesLeft = (Double)this.parameters[0];
    double numTuplesRight = (Double)this.parameters[1];
    double ioCostLeft = (Double)this.parameters[2];
    double ioCostRight = (Double)this.parameters[3];
    double cpuCostLeft = (Double)this.parameters[4];
    double cpuCostRight = (Double)this.parameters[5];
    
    this.ioCost = ioCostLeft+ioCostRight;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    // The left input is charged at the hashing rate and the right at the probing rate, so swapping
    // the inputs changes the result unless both constants are equal. For example, 100 left and 10
    // right tuples add 100*HASHING_COST_CPU + 10*PROBING_COST_CPU to the inputs' CPU.
    this.cpuCost = cpuCostLeft+cpuCostRight+HASHING_COST_CPU*numTuplesLeft+PROBING_COST_CPU*numTuplesRight;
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
