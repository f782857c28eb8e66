package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for (Set) operator 
 * @see OperatorType
 */
public class SetCostFormula implements CostFormula {

  private Object[] parameters;
  
  private double ioCost;
  
  private double cpuCost;
  
  /**
   * The array is referenced, not copied.
   */
  SetCostFormula(Object[] parameters) {
    this.parameters = parameters;
  }
  
  @Override
  public void evaluate() throws CostCalculationException {
    // Only an empty array is rejected here. A short array for the given dimensions fails in
    // System.arraycopy with IndexOutOfBoundsException.
    if(this.parameters.length == 0)
      throw new CostCalculationException("Please provide the correct number of parameters");
    /*
     * Expected format of parameter array
     * param[0] weight due to the set operator
     * param[1] = number of dimensions to process (n)
     * following i..n are the n vectors of ios
     * following i..n are the n vectors of cpu
     * following i..n are the n vectors of sizes
     */
    double setWeight = (Double)this.parameters[0];
    // With n dimensions the array must hold at least 2 + 3n entries. For example, n = 2 needs 8.
    int dimensions = (Integer)this.parameters[1];
    
    Object[] ioVector = new Object[dimensions];
    Object[] cpuVector = new Object[dimensions];
    Object[] sizeVector = new Object[dimensions];
    
    // The three segments start at offsets 2, n+2 and 2n+2, in that order.
    System.arraycopy(this.parameters, 2, ioVector, 0, dimensions);
    System.arraycopy(this.parameters, dimensions+2, cpuVector, 0, dimensions);
    System.arraycopy(this.parameters, dimensions*2+2, sizeVector, 0, dimensions);
    
    ioCost = 0.0;
    cpuCost = 0.0;
    // This starts at 1.0 because it is a product. With zero dimensions it stays 1.0, so the CPU
    // cost becomes setWeight.
    double sizeCost = 1.0;
    
    for(int i=0;i<ioVector.length;i++) {
      ioCost += (Double)ioVector[i];
    }
    
    for(int i=0;i<cpuVector.length;i++) {
      cpuCost += (Double)cpuVector[i];
    }
    
    for(int i=0;i<sizeVector.length;i++) {
      // The product of the sizes can grow fast. For example, sizes 100, 200 and 50 give 1,000,000.
      sizeCost *= (Double)sizeVector[i];
    }
    
    // For example, CPU values 3.0 and 4.0 with sizes 10 and 20 and weight 0.5 give 7 + 200*0.5 =
    // 107.
    cpuCost += sizeCost*setWeight;
    this.cpuCost = CostModelHelper.checkBounds(Type.PINFTY, cpuCost, 1.7976931348623158E304);
    this.ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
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
