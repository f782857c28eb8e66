/*
 * Base class for literal expressions. Subclasses supply normalization, static type, signature,
 * cloning and evaluation, while this class supplies the QGM translation and dot-graph format they
 * share. During translation a literal either becomes the only output of a newly created select
 * operator or stands as its own operator, and in both cases it is marked as translated.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The Literal class implements common methods on all Literals.
 */
public abstract class Literal extends XTCxqueryAbstractExpression 
                              implements XTCxqueryExpression, QgmOperator{  

  @Override
  abstract public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception;

  @Override
  abstract public XTCxqueryType getStaticType(XTCxqueryContext context);

  abstract public String toString();  
  
  abstract public String toXmlString(String prefix);

  @Override
  //inherit docs
  abstract public StringBuilder getSignature() throws XTCexception;

  @Override
  abstract public Matchable clone(CloningContext context, boolean copyRewriteInfo);
  
  @Override
  abstract public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XTCexception;
  
  @Override
  //inherit docs
  public QgmOperator translateToQgm(QgmTranslationContext context,QgmOperator connectTo) throws XTCexception {
    // selectOp stays null unless this call creates one, which is how the later branch tells a new
    // select from a connectTo passed in by the caller.
    QgmSelectOp selectOp=null;
    if(connectTo==null){
      selectOp=new QgmSelectOp(context);
      connectTo=selectOp;
    }
    // Set in both branches, before either return.
    this.translatedToQgm=true;
    if(selectOp!=null){
      // With connectTo null, a new select is built, this literal is added as its single output
      // expression, and the select is returned.
      connectTo.createAndGetProjectionSpecification().addOutputExpression(this);
      return connectTo;
    } else {
      // When connectTo is given, nothing is added to it; the literal itself is returned as the
      // operator.
      return this;
    }
  }

  /**
   * Literals report no conversion, and seqToItemConversion below returns the literal unchanged.
   */
  @Override
  //inherit docs
  public boolean isSeqToItemConvertible(){
    return false;
  }
  
  @Override
  //inherit docs
  public QgmOperator seqToItemConversion(){
    return this;
  }

  /**
   * Get attributes for the dot graphs visualizing the XQuery-QGM tree.
   * @return a string containing attributes of a Literal Dot graph.
   */
  protected String getDotFormat(){
    return "shape=box,height=0.3,fixedsize=false";
  }


}
