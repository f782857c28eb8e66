/*
 * Represents a some/every quantified expression in one of two forms. The no-argument constructor,
 * addInBindingExpr, setExprSingle and setQuantificationMode build a list of bindings; the
 * three-argument constructor and normalize produce the form with a single inBindingExpr and a null
 * list. normalize turns several bindings into quantified expressions nested one inside another,
 * one binding each. translateToQgm accepts only the single-binding form with the some mode. It
 * builds a select operator that binds the variable with FOR and binds the satisfies expression
 * with EXISTS.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryQuantifiedExpr
  extends XTCxqueryAbstractExpression
  implements XTCxqueryExpression
{
  public static final int SOME_QUANTIFICATION = 0;
  public static final int EVERY_QUANTIFICATION = 1;
  /**
   * Bindings as built by the parser; null once normalize has moved a single binding out, and in
   * nodes built by the three-argument constructor.
   */
  private ArrayList<XTCxqueryExpression> inBindings = new ArrayList();
  private XTCxqueryExpression satisfiesExpr = null;
  /**
   * -1 means no mode has been set yet; toString then prints no keyword.
   */
  private int quantificationMode = -1;
  /**
   * The single binding of the normalized form; translateToQgm requires it.
   */
  private XTCxqueryInBindingExpr inBindingExpr = null;
  
  public XTCxqueryQuantifiedExpr() {}
  
  public void addInBindingExpr(XTCxqueryInBindingExpr inBindingExpression)
  {
    // A null binding is still added to the list; only the parent link is skipped.
    if (inBindingExpression != null) {
      inBindingExpression.setParent(this);
    }
    inBindings.add(inBindingExpression);
  }
  
  public void removeInBindingExpr(XTCxqueryInBindingExpr inBindingExpression)
  {
    // The parent link is cleared only if the binding was actually in the list.
    if (inBindings.remove(inBindingExpression)) {
      inBindingExpression.setParent(null);
    }
  }
  
  public boolean isEmpty()
  {
    return inBindings.isEmpty();
  }
  
  public void setExprSingle(XTCxqueryExpression expression)
  {
    expression.setParent(this);
    satisfiesExpr = expression;
  }
  
  public XTCxqueryQuantifiedExpr(XTCxqueryInBindingExpr inBindingExpr, int quantMode, XTCxqueryExpression satisfiesExprParm)
    throws XTCexception
  {
    // This constructor builds the single-binding form directly, so the binding list is dropped.
    inBindings = null;
    if (inBindingExpr != null) {
      inBindingExpr.setParent(this);
    }
    this.inBindingExpr = inBindingExpr;
    quantificationMode = quantMode;
    if (satisfiesExprParm != null) {
      satisfiesExprParm.setParent(this);
    }
    satisfiesExpr = satisfiesExprParm;
  }
  
  public void setQuantificationMode(int mode)
  {
    quantificationMode = mode;
  }
  
  public XTCxqueryExpression normalize(XTCxqueryContext context)
    throws XTCexception
  {
    // The satisfies expression is normalized once, before any nesting, and ends up in the
    // innermost quantified expression.
    satisfiesExpr = satisfiesExpr.normalize(context);
    // several bindings become nested quantified expressions with one binding each
    if ((inBindings != null) && (inBindings.size() > 1))
    {
      // Example with bindings [$x in A, $y in B] and some mode: the innermost node is (some $y in
      // B satisfies S), which is then wrapped as (some $x in A satisfies innermost); the nested
      // node is returned and this node is discarded.
      XTCxqueryQuantifiedExpr nested = new XTCxqueryQuantifiedExpr(
      
        (XTCxqueryInBindingExpr)((XTCxqueryInBindingExpr)inBindings.get(inBindings.size() - 1)).normalize(context), quantificationMode, satisfiesExpr);
      
      // Walking from the second-to-last binding down to the first makes the first binding the
      // outermost quantifier, matching source order.
      for (int i = inBindings.size() - 2; i >= 0; i--) {
        nested = new XTCxqueryQuantifiedExpr(
        
          (XTCxqueryInBindingExpr)((XTCxqueryInBindingExpr)inBindings.get(i)).normalize(context), quantificationMode, nested);
      }
      return nested;
    }
    // A single binding is moved into inBindingExpr; at least one binding must exist in the list or
    // in inBindingExpr, since the next line dereferences it.
    if ((inBindings != null) && (inBindings.size() == 1)) {
      inBindingExpr = ((XTCxqueryInBindingExpr)inBindings.get(0));
      inBindings = null;
    }
    inBindingExpr = ((XTCxqueryInBindingExpr)inBindingExpr.normalize(context));
    return this;
  }
  
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XTCexception
  {
    if (staticType != null) {
      return staticType;
    }
    // Both forms are handled here because typing may run before or after normalize.
    if (inBindings != null)
    {
      Iterator<XTCxqueryExpression> inBindingItr = inBindings.iterator();
      while (inBindingItr.hasNext()) {
        inBindingItr.next().getStaticType(context);
      }
    }
    if (inBindingExpr != null) {
      inBindingExpr.getStaticType(context);
    }
    satisfiesExpr.getStaticType(context);
    
    // The result type is a fixed item type that does not depend on the bindings or the satisfies
    // expression.
    staticType = new XTCxqueryItemType(12);
    return staticType;
  }
  
  public String toString()
  {
    String output = "";
    
    String quantificationString = "";
    if (quantificationMode == SOME_QUANTIFICATION) {
      quantificationString = quantificationString + "some ";
    }
    if (quantificationMode == EVERY_QUANTIFICATION) {
      quantificationString = quantificationString + "every ";
    }
    output = output + quantificationString;
    if (inBindings != null)
    {
      int counter = 0;
      // Bindings are joined with a comma and two spaces, and the last one is followed by a single
      // space.
      for (; counter < inBindings.size() - 1; counter++) {
        output = output + inBindings.get(counter).toString() + ",  ";
      }
      output = output + inBindings.get(inBindings.size() - 1).toString() + " ";
    }
    if (inBindingExpr != null) {
      output = output + inBindingExpr.toString() + " ";
    }
    output = output + "satisfies\n" + satisfiesExpr.toString();
    return output;
  }
  
  public ArrayList<Matchable> getChildren()
    throws XTCexception
  {
    // Children are listed in the order list bindings, single binding, satisfies expression; this
    // method has no translatedToQgm guard.
    ArrayList<Matchable> children = new ArrayList();
    if (inBindings != null) {
      children.addAll(inBindings);
    }
    if (inBindingExpr != null) {
      children.add(inBindingExpr);
    }
    if (satisfiesExpr != null) {
      children.add(satisfiesExpr);
    }
    return children;
  }
  
  public void replaceChild(Matchable originalChild, Matchable newChild)
    throws XTCexception
  {
    if (originalChild != null)
    {
      // newChild is re-parented even if no slot matches; a binding in the list is replaced at the
      // same index, so the binding order is kept.
      newChild.setParent(this);
      if ((inBindings != null) && (inBindings.contains(originalChild)))
      {
        int replacedLocation = inBindings.indexOf(originalChild);
        inBindings.remove(replacedLocation);
        inBindings.add(replacedLocation, (XTCxqueryExpression)newChild);
      }
      else if (originalChild.equals(inBindingExpr))
      {
        inBindingExpr = ((XTCxqueryInBindingExpr)newChild);
      }
      else if (originalChild.equals(satisfiesExpr))
      {
        satisfiesExpr = ((XTCxqueryExpression)newChild);
      }
    }
  }
  
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator parentOperator)
    throws XTCexception
  {
    // Translation requires the normalized single-binding form.
    if (inBindingExpr == null) {
      throw new XTCexception("XTCxqueryQuantifiedExpr [translateToQgm] no inBinding expr found");
    }
    // The mode is checked before translatedToQgm is set, so a rejected node stays marked as
    // untranslated.
    if (quantificationMode == EVERY_QUANTIFICATION) {
      throw new XTCexception("The 'every' quantification mode is not implemented yet");
    }
    translatedToQgm = true;
    
    QgmTranslationContextMemento memento = null;
    if (parentOperator == null)
    {
      QgmOperator selectOp = new QgmSelectOp(context);
      QgmProjectionSpecification projSpec = selectOp.createAndGetProjectionSpecification();
      
      // The context state is saved before the binding subtree is translated and restored at the
      // end, so changes made inside this subtree do not reach the caller.
      memento = context.getMemento();
      QgmOperator bindingOperator = inBindingExpr.translateToQgm(context, selectOp);
      
      QgmTupleVariable tv = new QgmTupleVariable(context
        .getTupVarId(), inBindingExpr.getQName(), selectOp, bindingOperator, QgmTupleVariable.Quantifier.FOR);
      selectOp.addTupleVar(tv);
      // Pushing the variable makes references in the satisfies expression resolve to the FOR tuple
      // variable; it is popped before the memento is restored.
      context.pushVarRef(inBindingExpr.getQName(), tv);
      
      QgmOperator satisfiesOp = satisfiesExpr.translateToQgm(context, null);
      QgmTupleVariable.Quantifier quant = quantificationMode == SOME_QUANTIFICATION ? 
        QgmTupleVariable.Quantifier.EXISTS : QgmTupleVariable.Quantifier.FOR_ALL;
      // The satisfies result is bound as a quantified tuple variable; the select's predicate
      // refers to it and its only output is the literal true.
      QgmTupleVariable tupleVar = new QgmTupleVariable(context.getTupVarId(), "quant", selectOp, satisfiesOp, quant);
      selectOp.addTupleVar(tupleVar);
      selectOp.setPredicate(new QgmTupleVariableRef(tupleVar));
      projSpec.addOutputExpression(new BooleanLiteral(true));
      
      context.popVarRef(inBindingExpr.getQName());
      context.setMemento(memento);
      
      return selectOp;
    }
    // With a parent, the select is first built on its own and then bound into the parent with the
    // quantifier the context computes; the caller gets a reference to that variable.
    QgmOperator enclosedOperator = translateToQgm(context, null);
    QgmTupleVariable.Quantifier quant = context.calculateQuantifier();
    QgmTupleVariable tv = new QgmTupleVariable(context
      .getTupVarId(), inBindingExpr.getQName(), parentOperator, enclosedOperator, quant);
    parentOperator.addTupleVar(tv);
    return new QgmTupleVariableRef(tv);
  }
}
