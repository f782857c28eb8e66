package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryCommentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryDocumentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryPITest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class represents a reverse step expression, e.g (reverse-step) 
 * parent::p or ../  = (abb. step-expr)
 * preceding-sibling::ps
 * preceding::pr
 * ancestor-or-self::aos
 * ancestor::a
 * 
 */
public class XTCxqueryReverseStep  extends XTCxqueryAbstractExpression
                                   implements XTCxqueryExpression {
 
  /**
   * XPath axis that specifies the direction.
   */
  private int reverseAxis;
  
  /**
   * Expression representing a node-test.
   */
  private XTCxqueryExpression nodeTest;
  
  /**
   *
   * @return the node test
   */
  public XTCxqueryExpression getNodeTest () {
    return nodeTest;
  }
  
  /**
   *
   * @return the reverse axis
   */
  public int getReverseAxis () {
    return reverseAxis;
  }
  
  /**
   * constructor
   * @param reverseAxis an integer representing the interesting axis type
   * @param nodeTest a node test expression
   */
  public XTCxqueryReverseStep (int reverseAxis, XTCxqueryExpression nodeTest) {
    this.reverseAxis = reverseAxis;
    if (nodeTest != null) nodeTest.setParent(this);
    this.nodeTest = nodeTest;
  } // XTCxqueryReverseStep
  
  /**
   * The reverse axis can reduced to a parent axis with a node test.
   * @param context the current xquery context
   * @return this step; without a node test it becomes parent::node()
   * @throws XTCexception in case of failure
   */
  public XTCxqueryExpression normalize (XTCxqueryContext context) throws XTCexception {
    // if the node test is undefined then a parent-axis will be defined with both : parent::node()
    if (nodeTest != null) {
      nodeTest = nodeTest.normalize(context);
      nodeTest.setParent(this);
    }
    else {
      // Without a node test the step falls back to the parent axis, overwriting whatever reverse
      // axis was given, and gets an any-kind test, giving parent::node().
      reverseAxis = XTCxqueryAxisStep.PARENT_STEP;
      nodeTest = new XTCxqueryAnyKindTest();
      nodeTest.setParent(this);
    }
    
    return this;
  } // normalize
  
  /**
   * Calculates the static type of this reverse step.
   * @param context the current xquery context
   * @return a type derived from the node test 
   * @throws XTCexception in case of failure
   */
  public XTCxqueryType getStaticType (XTCxqueryContext context) throws XTCexception {
    // return the already calculated static type
    if (staticType != null) return staticType;
    
    // The node test's own static type is computed first; its result is not used here, only the
    // test's class decides the item kind below.
    nodeTest.getStaticType(context);
    
    // Stays -1 when the test kind has no mapping; only a diagnostic is raised, and the type is
    // still built from -1.
    int ofType = -1;
    
    if (nodeTest instanceof XTCxqueryAnyKindTest) {
      ofType = 7;
    } 
    else if (nodeTest instanceof XTCxqueryAttributeTest) {
      ofType = 2;
    }
    else if (nodeTest instanceof  XTCxqueryCommentTest)  {
      XTCdiagMgr.addException (25,899,"The comment test is not implemented yet.");
    }
    else if (nodeTest instanceof  XTCxqueryDocumentTest)  {
      ofType = 1;
    }
    else if (nodeTest instanceof  XTCxqueryElementTest)  {
      ofType = 3;
    }
    else if (nodeTest instanceof  XTCxqueryNameTest)  {
      ofType = 3;
    }    
    else if (nodeTest instanceof XTCxqueryPITest)  {
      XTCdiagMgr.addException (25,899,"The processing instruction test is not implemented yet.");
    }
    else if (nodeTest instanceof XTCxquerySchemaAttributeTest) {
      XTCdiagMgr.addException (25,899,"The schema attribute test is not implemented yet.");
    }
    else if (nodeTest instanceof XTCxquerySchemaElementTest) {
      XTCdiagMgr.addException (25,899,"The schema element test is not implemented yet.");
    }
    else if (nodeTest instanceof XTCxqueryTextTest) {
      ofType = 6;
    }
    else {
      XTCdiagMgr.addException (25,899,"Could not find type for nodeTest "+nodeTest.getClass().getSimpleName());
    }

    // the parent axis and document tests yield a single item
    if ((reverseAxis == XTCxqueryAxisStep.PARENT_STEP) || (nodeTest instanceof XTCxqueryDocumentTest) ) {
      staticType = new XTCxqueryItemType (ofType);
    }
    else {
      XTCxqueryItemType type = new XTCxqueryItemType (ofType);
      staticType = new XTCxquerySequenceType (type,3);
    }

    return staticType;
  } // getStaticType

  /**
   * Converts to a string.
   * @return the string
   */
  public String toString () {
    String result = "";
    
    switch (reverseAxis) {
    case XTCxqueryAxisStep.PARENT_STEP:
      result += "parent::";
      break;
    case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
      result += "preceding-sibling::";
      break;
    case XTCxqueryAxisStep.PRECEDING_STEP:
      result += "preceding::";
      break;
    case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
      result += "ancestor-or-self::";
      break;
    case XTCxqueryAxisStep.ANCESTOR_STEP:
      result += "ancestor::";
      break;   
    }
    
    if (nodeTest != null) {
      result += nodeTest.toString();
    }
    else {
      result += "node()";
    }
   
    return result;
  } // toString

  /**
   * Returns the child expressions of this step.
   * @return the node test, if defined
   * @throws XTCexception if called after QGM translation
   */
  public ArrayList<Matchable> getChildren () throws XTCexception {
    // After QGM translation the tree must no longer be rewritten, so both child access methods
    // refuse to run.
    if (translatedToQgm) {
      throw new XTCexception(getClass().getSimpleName()
          + " [getChildren] may not be called on a for clause after QGM translation.");
    }
    ArrayList<Matchable> children = new ArrayList<Matchable>();
    if (nodeTest != null) {
      children.add(nodeTest);
    }
    return children;
  } // getChildren

  /**
   * Replaces the node test by a new expression.
   * @param oldChild the child to replace
   * @param newChild the replacing child
   * @throws XTCexception if called after QGM translation
   */
  public void replaceChild (Matchable oldChild, Matchable newChild) throws XTCexception {
    if (translatedToQgm) {
      throw new XTCexception(getClass().getSimpleName()
          + " [replaceChild] may not be called on a for clause after QGM translation.");
    }
    // Only the node test can be replaced; an unknown old child is silently ignored.
    if (oldChild != null && oldChild.equals(nodeTest)) {
      newChild.setParent(this);
      nodeTest = (XTCxqueryExpression)newChild;
    }
  } // replaceChild
  
  /**
   * The step expression gets translated into a QGMAccessOP. 
   * two kind of QGM operators are allowed to derive paths from: 
   * SELECT and access
   *
   * All other types of operators must be encapsulated in a SELECT box
   */
  public QgmOperator translateToQgm (QgmTranslationContext context, QgmOperator input) 
  throws XTCexception {
    translatedToQgm = true;

    // The access operator is correlated with the current fs:dot binding, matching the variable
    // name the path normalization binds.
    QgmTupleVariable accessVar = context.getVarRef ("fs:dot");
    QgmAccessOp accessOp = new QgmAccessOp (context, reverseAxis, (NodeTest)nodeTest);
    accessOp.setCorrelatedInput(accessVar);
    
    // With an input operator the access is attached to it as a new tuple variable, and a reference
    // to that variable is returned instead of the access operator itself.
    if (input != null) {
      // encapsulate the access-box into a select-box:                      

      QgmTupleVariable.Quantifier quant = context.calculateQuantifier();
      QgmTupleVariable tupVar = new QgmTupleVariable(context.getTupVarId(), 
                                                     "fs:dot",
                                                     input, 
                                                     accessOp, 
                                                     quant);
      
      // chain both together:
      input.addTupleVar(tupVar);
           
      // the new tuple variable becomes the result
      return new QgmTupleVariableRef(tupVar);
    } // if
    else {
      // no encapsulation is necessary:
      return accessOp;
    } // else
	
  } // translateToQgm
  
} // XTCxqueryReverseStep
