package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * stores important information before we translate a subquery.
 */
public class QgmTranslationContextMemento {
  
  // state variables
  private boolean generatePositionInformation;
  private boolean generateContextSizeInformation;
  private boolean generateDupElim;
  private boolean orderBySemantics;
  private QgmTupleVariable.Quantifier quantifier;


  /**
   * Parameter order must match the call in getMemento: position, context size, duplicate
   * elimination, order by, quantifier.
   */
  public QgmTranslationContextMemento (
				       boolean generatePositionInformation,
				       boolean generateContextSizeInformation,
				       boolean generateDupElim,
				       boolean orderBySemantics,
				       QgmTupleVariable.Quantifier quantifier) {
	
    this.generatePositionInformation = generatePositionInformation;
    this.generateContextSizeInformation = generateContextSizeInformation;
    this.generateDupElim = generateDupElim;
    this.orderBySemantics = orderBySemantics;
    this.quantifier = quantifier;
  }

  /** 
   * returns whether operators should compute size of current
   * context information.
   */
  public boolean getGenerateContextSizeInformation() {

    return generateContextSizeInformation;
  }


  /**
   * returns whether operators should remove duplicates.
   */
  public boolean getGenerateDupElim() {

    return generateDupElim;

  }

  /**
   * returns whether operators should compute position
   * information.
   */
  public boolean getGeneratePositionInformation() {

    return generatePositionInformation;

  }


  /**
   * returns whether order by semantics were in effect.
   */
  public boolean getOrderBySemantics() {

    return orderBySemantics;

  }

  /**
   * gets an optional quantifier constraint for quantified
   * subqueries (e.g. for the some and all operator)
   */
  public QgmTupleVariable.Quantifier getQuantifier() {

    // May be null when no quantifier was set explicitly.
    return quantifier;

  }

}
