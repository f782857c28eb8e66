/*
 * Estimates unnesting cost: I/O is taken as given, and CPU is the child's CPU plus a per-tuple
 * charge from the inherited unnesting constant. evaluate reads three Double parameters and fills
 * the fields that the getters return.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for operator of type (Unnest)
 * @see OperatorType
 */
final class UnnestCostFormula implements CostFormula {

  private Object[] parameters;

   private double ioCost;

   private double cpuCost;

   UnnestCostFormula(Object[] params){
     this.parameters = params;
   }

   @Override
   public void evaluate() throws CostCalculationException {
     if(this.parameters.length!=3)
       throw new CostCalculationException("Please provide the required number of parameters");
     // This local shadows the field, so the field is assigned explicitly through this.ioCost
     // below.
     double ioCost  = (Double)this.parameters[0];
     double cpuChild = (Double)this.parameters[1];
     double numTuples = (Double)this.parameters[2];
     // For example, 50 tuples add 50*UNNESTING_COST_CPU to the child's CPU cost.
     double unnestCost = numTuples * UNNESTING_COST_CPU;
     this.ioCost = ioCost;
     this.ioCost = CostModelHelper.checkBounds(Type.PINFTY, this.ioCost, 1.7976931348623158E304);

     this.cpuCost = cpuChild + unnestCost;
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
