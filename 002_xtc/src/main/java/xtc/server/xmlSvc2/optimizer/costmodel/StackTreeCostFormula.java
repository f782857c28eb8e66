package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for stack tree descendant operator.
 * @see OperatorType
 */
final class StackTreeCostFormula implements CostFormula {

  private Object[] parameters;
      
  private double ioCost;
  
  private double cpuCost;
    
  
  StackTreeCostFormula(Object... params) {
    this.parameters = params;
  }

  @Override
  public final void evaluate() throws CostCalculationException {
    // The order is: ancestor atoms, descendant atoms, join nodes, ancestor and descendant scan
    // costs, ancestor and descendant CPU costs, then a Boolean ancestor-order flag.
    if(this.parameters.length!=8) throw new CostCalculationException("Please provide the right number of parameters");
    // declare variables
    double numAtomDes,numAtomAnc;
    double numNodeJoin,scanCostAnc,scanCostDes;
    double cpuCostAnc,cpuCostDes;
    boolean ancOrder;
    // Assign values to variables
    int i=0;
    numAtomAnc = (Double)this.parameters[i++];
    numAtomDes = (Double)this.parameters[i++];
    numNodeJoin = (Double)this.parameters[i++];
    scanCostAnc = (Double)this.parameters[i++];
    scanCostDes = (Double)this.parameters[i++];
    cpuCostAnc = (Double)this.parameters[i++];
    cpuCostDes = (Double)this.parameters[i++];
    ancOrder = (Boolean) this.parameters[i++];
    /*
     * next is the selectivity cost, thats a proportionality factor cost
     * TODO: derive selectivity cost from the cardinalities of the input nodes
     * ancestor: node lists input nodes, node list output
     * descendant: atom lists input nodes, node list output
     */
    double selCostBoundFactor = (ancOrder)?(numNodeJoin/numAtomDes):(numNodeJoin/numAtomAnc);
    selCostBoundFactor = CostModelHelper.checkBounds(Type.NaN, selCostBoundFactor, 0.333);
    CostModelHelper.checkBounds(Type.NaN, numNodeJoin/numAtomAnc, 1.0);
    CostModelHelper.checkBounds(Type.NaN, numAtomAnc/numAtomDes, 0.5);
    double selCostFactor = 0.0;
    // the factor depends on how the ancestor, descendant and join sizes compare
    if(ancOrder) {
      if(numAtomAnc<numAtomDes) {
        if(numAtomAnc==numNodeJoin) {
          // For example, a bound factor of 0.5 gives 1/(0.08 + 0.967714), which is about 0.954.
          selCostFactor = 1.0/(.16*selCostBoundFactor+.967714);
        } else if(numAtomAnc<numNodeJoin) {
          selCostFactor = 1.0/(.06*selCostBoundFactor+.988538);
        } else {
          // This branch is linear, not reciprocal. A bound factor of 0.5 gives 0.99373.
          selCostFactor = -.18*selCostBoundFactor+1.08373;
        }
      } else {
        selCostFactor = 1.003;
      }
    } else {
      selCostFactor = 3.0;
    }
    this.ioCost = scanCostAnc+scanCostDes; 
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
    // The selectivity factor scales the ancestor atom count. For example, 100 atoms with factor
    // 3.0 add 300 to the CPU cost.
    this.cpuCost = cpuCostAnc+cpuCostDes+numAtomAnc*selCostFactor;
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
