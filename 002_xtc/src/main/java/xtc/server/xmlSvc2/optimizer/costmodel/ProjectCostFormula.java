/*
 * Passes a child's I/O and CPU costs through as the project cost, changed only by the bounds check
 * in CostModelHelper. evaluate needs exactly two Double parameters, I/O first and then CPU. It
 * must run before the getters, which otherwise return 0.0.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator (Project)
 * @see OperatorType
 */
public class ProjectCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  ProjectCostFormula(Object... params) {
    this.parameters = params;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    // Any other length, including an empty array, is rejected before any cast.
    if(this.parameters.length!=2)
      throw new CostCalculationException("Please provide the right number of parameters");
    this.ioCost = (Double)parameters[0];
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    this.cpuCost = 1.0*(Double)parameters[1];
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
