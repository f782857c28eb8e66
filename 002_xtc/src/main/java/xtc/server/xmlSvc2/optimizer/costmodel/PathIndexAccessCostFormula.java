/*
 * Estimates the cost of reading through a path index. I/O grows with the pages touched in index
 * and data, and CPU grows with the tuples weighed. evaluate unpacks four parameters, three Long
 * and one Double, and caches both costs for the getters, which return 0.0 until evaluate has run.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

public class PathIndexAccessCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  public PathIndexAccessCostFormula(Object... params) {
    this.parameters = params;
  }

  @Override
  public void evaluate() throws CostCalculationException {
    if(this.parameters.length != 4)
      throw new CostCalculationException("Please provide the required number of parameters");
    
    // The first three values must be boxed Long; a Double or Integer here throws
    // ClassCastException.
    long numIndexPages = (Long)parameters[0];
    long numDataPages = (Long)parameters[1];
    long numTuples = (Long)parameters[2];
    double cpuWeightPerTuple = (Double)parameters[3];
    
    // Index and data pages are priced alike by the inherited page fetch constant, so 3 index and 7
    // data pages cost 10 times that constant.
    this.ioCost = (numIndexPages + numDataPages)*PAGEFETCH_COST_IO;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    
    this.cpuCost = numTuples*cpuWeightPerTuple;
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
