/*
 * Estimates a value merge join. I/O sums both inputs. CPU sums both inputs' CPU plus the larger
 * tuple count times a caller-supplied factor. evaluate requires seven Double parameters: the
 * counts first, then I/O, then CPU, then the factor.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Value Merge Join)
 * @see OperatorType
 */
final class ValueMergeJoinCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  ValueMergeJoinCostFormula(Object[] params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length!=7)
      throw new CostCalculationException("Please provide the right number of parameters");
    double numTuplesLeft = (Double)this.parameters[0];
    double numTuplesRight = (Double)this.parameters[1];
    double ioCostLeft = (Double)this.parameters[2];
    double ioCostRight = (Double)this.parameters[3];
    double cpuCostLeft = (Double)this.parameters[4];
    double cpuCostRight = (Double)this.parameters[5];
    double factor = (Double)this.parameters[6];
    
    // Only the larger count is charged; with equal counts the right one is taken, which holds the
    // same value. For example, 200 left, 50 right and factor 0.1 add 20 to the CPU cost.
    double costGreaterInput = numTuplesLeft>numTuplesRight?numTuplesLeft:numTuplesRight;
    this.ioCost = ioCostLeft+ioCostRight;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    this.cpuCost = cpuCostLeft+cpuCostRight+costGreaterInput*factor;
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
