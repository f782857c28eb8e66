package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for stack tree descendant operator.
 * 
 * @see OperatorType 
 */
final class StackTreeCostFormulaWu implements CostFormula {

  private Object[] parameters;
      
  private double ioCost;
  
  private double cpuCost;
    
  
  StackTreeCostFormulaWu(Object... params) {
    this.parameters = params;
  }

  @Override
  public final void evaluate() throws CostCalculationException {
    // The order is: ancestor join nodes, descendant join nodes, ancestor input nodes, the two scan
    // costs, then a Boolean ancestor-order flag.
    if(this.parameters.length!=6) throw new CostCalculationException("Please provide the right number of parameters");
    
    // Format of the parameter array.
    
    // param[0] = # of node from ancestor branch to be joined
    // param[1] = # of node from descendant branch to be joined
    // par[2] = # of input node from ancestor branch
    // par[3] = cost of scanning ancestor branch
    // par[4] = cost of scanning descendant branch
    // par[5] = true  -- if ancestor order; false -- otherwise
    
    // Assign values to variables
    int i=0;
    // IA, OA and IB hold entries 0, 1 and 2 in that order. OA is read but is not used in either
    // cost.
    double IA = (Double)this.parameters[i++];
    double OA = (Double)this.parameters[i++];
    double IB = (Double)this.parameters[i++];
    double scanIOA = (Double)this.parameters[i++];
    double scanIOB = (Double)this.parameters[i++];
    boolean bA = (Boolean)this.parameters[i++];
    // Both multipliers are fixed at 1.0, so they do not change the result as written.
    double bufferFactor = 1.0;
    double fHF = 1.0;
    // outside ancestor order the second input adds to the cost
    if(bA) {
      // For example, IA = 50 gives a CPU cost of 100 in ancestor order. Outside ancestor order,
      // with IB = 30 as well, it gives 60 + 100 = 160.
      this.cpuCost = 2.0 * IA * bufferFactor;
    } else {
      this.cpuCost = 2.0 * IB * fHF + 2.0 * IA * bufferFactor;
    }
    // IO is the sum of both scan costs, whatever the order flag says.
    this.ioCost = scanIOA+scanIOB;
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    cpuCost = CostModelHelper.checkBounds(Type.PINFTY, cpuCost, 1.7976931348623158E304);
    // Every call writes one line to standard output.
    System.out.println("StackTree has cost "+this.ioCost+"cpuCost "+this.cpuCost);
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
