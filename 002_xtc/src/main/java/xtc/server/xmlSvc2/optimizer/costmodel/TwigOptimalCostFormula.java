package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.costmodel.CostModelHelper.Type;

/**
 * Implementation of cost formula for twig optimal descendant operator.
 * @see OperatorType
 */
final class TwigOptimalCostFormula implements CostFormula {

  private Object[] parameters;
      
  private double ioCost;
  
  private double cpuCost;
    
  
  TwigOptimalCostFormula(Object... params) {
    this.parameters = params;
  }

  @Override
  public final void evaluate() throws CostCalculationException {
    // Same eight-entry layout as the stack tree formula. The first three entries must still be
    // Double objects.
    if(this.parameters.length!=8) throw new CostCalculationException("Please provide the right number of parameters");
    // declare variables
    double numAtomDes,numAtomAnc;
    double numNodeJoin,scanCostAnc,scanCostDes;
    double cpuCostAnc,cpuCostDes;
    boolean ancOrder;
    
    // Assign values to variables
    int i=0;
    /*
     * When costing twig optimal, we don't have the ability to know
     * the sizes of anc/atoms etc so we use these variables
     *   to tell us the sizes
     */
    numAtomAnc = ((Double)this.parameters[i++]).intValue();
    numAtomDes = ((Double)this.parameters[i++]).intValue();
    numNodeJoin = ((Double)this.parameters[i++]).intValue();
    //next three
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
    CostModelHelper.checkBounds(Type.PINFTY, numAtomAnc/numAtomDes, 0.5);
    double selCostFactor = 0.0;
    // the factor depends on how the ancestor, descendant and join sizes compare
    if(numAtomAnc<numAtomDes) {
      if(numAtomAnc==numNodeJoin) {
        // For example, a bound factor of 0.5 gives 0.08 + 0.967714 = 1.047714.
        selCostFactor = .16*selCostBoundFactor+.967714;
      } else if(numAtomAnc<numNodeJoin) {
        selCostFactor = .06*selCostBoundFactor+.988538;
      } else {
        // The reciprocal is taken of a linear term. A bound factor of 0.5 gives 1/0.99373, which
        // is about 1.0063.
        selCostFactor = 1.0/(-.18*selCostBoundFactor+1.08373);
      }
    } else {
      // This equals 1/1.003, the reciprocal of the stack tree constant.
      selCostFactor = 0.9970089730807579;
    }
    
    this.ioCost = scanCostAnc+scanCostDes; 
    ioCost = CostModelHelper.checkBounds(Type.PINFTY, ioCost, 1.7976931348623158E304);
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
