/*
 * Estimates sort cost from three Double parameters. I/O equals the child's cost. CPU is a setup
 * cost plus n times log2(n) times the inherited sorting constant. evaluate fills the fields that
 * the getters return, so it must be called first.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Sort)
 * @see OperatorType
 */
final class SortCostFormula implements CostFormula{

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  SortCostFormula(Object[] params){
    this.parameters = params;
  }

  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length!=3) 
      throw new CostCalculationException("Cannot calculate costs for sort operator");
    double costChild = (Double) this.parameters[0];
    double setupCpuCost = (Double)this.parameters[1];
    double numTuples = (Double)this.parameters[2];
    this.ioCost = costChild;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    if(numTuples<=0.0) numTuples = 1000; // the logarithm is undefined for non-positive counts
    // log2 is computed via natural logs: for n = 8 this gives 3, so sortCost is
    // 8*3*SORTING_COST_CPU before setup is added. A count of 0 was replaced by 1000 above, giving
    // a factor of about 9.97. With n = 1 the factor is 0, which is handed to checkBounds with
    // Type.NaN and 0.01.
    double factor = Math.log(numTuples)/Math.log(2);
    double sortCost = numTuples * CostModelHelper.checkBounds(Type.NaN, factor, 0.01) * SORTING_COST_CPU;
    this.cpuCost  = setupCpuCost+sortCost;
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
