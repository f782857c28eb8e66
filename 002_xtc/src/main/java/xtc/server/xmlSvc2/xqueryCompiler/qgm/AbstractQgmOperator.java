/*
 * Base node of a query graph that holds input tuple variables, optional projection, sorting and
 * predicate parts, and an optional correlation link to another operator's tuple variable. Tuple
 * variables are kept in the order FOR variables, then other variables, then ORDER BY variables,
 * and every attached part is given this operator as parent so that getChildren, replaceChild and
 * getParent can walk the graph. A signature string is built lazily from the parts and cached until
 * a mutator calls signalModification. The same parts are rendered as indented XML or as a Graphviz
 * dot cluster, and cloning rebuilds a concrete subclass chosen by the type string. Physical plans
 * and tuple generators are attached later; getTupleGenerators throws until addTupleGenerator has
 * been called.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarOrderComparator;

/**
 * A QGM operator is a node in the QGM graph of an XQuery expression. The operator node
 * has a set of input tuple variables and a set of conditions attached to it. A projection
 * of attributes is computed during the evaluation of the operator. 
 * 
 */
public abstract class AbstractQgmOperator implements QgmOperator {

  /** Id of the operator (used for the translation process) */
  protected int id;

  /** The operator type */
  protected String type;

  /** The enclosing tuple variable */
  protected QgmTupleVariable containingTupleVariable;
  
  /** The tuple variables of this operator (input) */
  protected ArrayList<QgmTupleVariable> tupleVariables;

  /** The projection specification */
  protected QgmProjectionSpecification projectionSpec;

  /** The sorting specification (no sort requirement = null) */
  protected QgmSortingSpecification sortingSpec;

  /** The predicate that has to be evaluated for this operator */
  protected QgmExpression predicate;

  /** Correlation to input operator */
  protected QgmTupleVariable correlatedInput;
  /**
   * Mask stored with the correlated input; the one-argument setter stores 0, and
   * getCorrelatedInputMask reports -1 instead whenever no correlated input is set.
   */
  protected int correlatedInputMask;
  
  /** The related opening split operator */
  protected QgmSplitOp openingSplitOperator;

  /** Signals that the operator is consumed by an holistic twig join operator */
  protected boolean isHtjConsumed = false;

  /** The parent node (injected by the query rewrite engine) */
  protected Matchable parent;

  /** Flag to avoid multiple invocation of the same template */
  private boolean retraverse = false;

  /** The operator's signature */
  protected StringBuilder signature;

  /** Execution plans for this operator */
  protected ArrayList<PalOperator> plans;

  /** The possible access & execution patterns for this operator */
  protected ArrayList<String> planPatterns;

  /** The list of PalTupleGenerator responsible for supplying input for this operator
   * to the tuple variables represented by this operator. One PalTupleGenerator is
   * created for each plan alternative provided */
  protected ArrayList<PalTupleGenerator> tupleGenerators;

  /** The list of attributes which projections are to be created on */
  protected ArrayList<Integer> projectOn;


  /**
   * Construct an empty operator (to be used by the QgmQueryGraph 
   * class for internal use)
   */
  protected AbstractQgmOperator() {
    // Specifications start unset and the projection is created lazily by createProjectionSpec;
    // after this constructor the tuple variable list is an empty, non-null list.
    projectionSpec = null;
    sortingSpec = null;
    tupleVariables = new ArrayList<QgmTupleVariable>();
  }


  /**
   * Construct an empty operator (for internal use)
   *
   * @param context The translation context
   */
  public AbstractQgmOperator(QgmTranslationContext context) {
    this();
    
    // The id comes from the translation context and is what toString and the dot cluster label
    // print.
    id = context.getOperatorId();
    
    // Each pending flag in the context is consumed: the matching attribute is set on a lazily
    // created projection and the flag is reset, so only the first operator built after the flag
    // was raised receives it. With all three flags set, one projection carries all three
    // attributes, since createProjectionSpec reuses an existing one.
    if(context.generatesPosInfo()) {
      createProjectionSpec();
      projectionSpec.setPosAttribute(true);
      context.setPosVarInfo(false);
    }
    if(context.generatesContextSizeInfo()) {
      createProjectionSpec();
      projectionSpec.setContextSizeAttribute(true);
      context.setContextSizeInfo(false);
    }
    if(context.generatesDupElim()) {
      createProjectionSpec();
      projectionSpec.setDistinctDocOrder(true);
      context.setGenerateDupElim(false);
    }
  }


  /**
   * Generate an operator (used by the QueryGraph and NestExpression class
   * for internal use)
   */
  protected AbstractQgmOperator(String type, ArrayList<QgmTupleVariable> tupleVariables, 
                                QgmProjectionSpecification projectionSpec, QgmSortingSpecification sortingSpec, 
                                QgmExpression predicate, QgmTupleVariable correlatedInput) {
    // This constructor stores the given list reference itself rather than building a new one, and
    // assigns no id, so id keeps the int default 0.
    this.type = type;
    this.tupleVariables = tupleVariables;
    // Each supplied part is re-parented to this operator; the correlated input is only stored here
    // and is not registered through addCorrelatedOperator as setCorrelatedInput does.
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      tmpTupleVariable.setParent(this);
    }
    this.projectionSpec = projectionSpec;
    if(projectionSpec != null) projectionSpec.setParent(this);
    this.sortingSpec = sortingSpec;
    if(sortingSpec != null) sortingSpec.setParent(this);
    this.predicate = predicate;
    if(predicate != null) predicate.setParent(this);
    this.correlatedInput = correlatedInput;
  }


  /**
   * Clones every tuple variable and each present specification and predicate with the same context
   * and shallow flag, then rebuilds a concrete operator from the clones; the correlated input
   * reference is passed on unchanged.
   */
  public Matchable clone(CloningContext context, boolean shallow) throws XTCexception {

    ArrayList<QgmTupleVariable> tmpTupleVariables = new ArrayList<QgmTupleVariable>(tupleVariables.size());
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      tmpTupleVariables.add((QgmTupleVariable) tmpTupleVariable.clone(context, shallow));
    }

    QgmProjectionSpecification tmpProjSpec = null;
    if(projectionSpec != null) {
      tmpProjSpec = (QgmProjectionSpecification) projectionSpec.clone(context, shallow);
    }
    
    QgmSortingSpecification tmpSortingSpec = null;
    if(sortingSpec != null) {
      tmpSortingSpec = (QgmSortingSpecification) sortingSpec.clone(context, shallow);
    }
    
    QgmExpression tmpPred = null;
    if(predicate != null) {
      tmpPred = (QgmExpression) predicate.clone(context, shallow);      
    }
    
    // Example: type "select" yields a new QgmSelectOp over the cloned parts; "merge" and "split"
    // return this same instance, and any other type string throws.
    if(type.equals("select")) {
      return new QgmSelectOp(tmpTupleVariables, tmpProjSpec, tmpSortingSpec, tmpPred, correlatedInput);
    } else if(type.equals("set_op")) {
      return new QgmSetOp(tmpTupleVariables, tmpProjSpec, tmpSortingSpec, tmpPred, correlatedInput);
    } else if(type.equals("group_by")) {
      return new QgmGroupByOp(tmpTupleVariables, tmpProjSpec, tmpSortingSpec, tmpPred, correlatedInput);
    } else if(type.equals("struct_join")) {
      return new QgmStructuralJoinOp(tmpTupleVariables, tmpProjSpec, tmpSortingSpec, tmpPred, correlatedInput);
    } else if(type.equals("merge")) {
      // Operator does not have to be cloned ...
      return this;
    } else if(type.equals("split")) {
      // Operator does not have to be cloned ...
      return this;
    } else {
      throw new XTCexception("AbstractQgmOperator [shallowClone] " +
                             "could not clone object of type " + this.getClass().getSimpleName());
    }
  }


  /**
   * Drops the cached signature so the next getSignature call rebuilds it from the current parts.
   */
  public void signalModification() {
    signature = null;
  }


  /**
   * Linear scan by id; the first match is returned, and a missing id throws rather than returning
   * null.
   */
  public QgmTupleVariable getTupleVariable(int id) throws XTCexception {
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      if(tmpTupleVariable.getId() == id) return tmpTupleVariable;
    }
    throw new XTCexception(this.getClass().getSimpleName() + " [getTupleVariable] " +
                           "variable with id " + id + " not found");
  }


  /**
   * Collects the tuple variables housed by this operator whose subgraphs contain an operator
   * correlated to the first tuple variable, by climbing from each such operator through containing
   * tuple variable and housing operator links until this operator is reached.
   */
  public ArrayList<QgmTupleVariable> getDependentTupleVariables(boolean allowDuplicates) throws XTCexception {
    
    // With zero or one tuple variable nothing can depend on the first one, so a fresh empty list
    // is returned.
    if(tupleVariables.size() <= 1) {
      return new ArrayList<QgmTupleVariable>();
    }
    
    ArrayList<QgmTupleVariable> tmpDepTupleVariables = new ArrayList<QgmTupleVariable>(tupleVariables.size() - 1);

    // Walk up from each operator correlated to the first tuple variable until this operator is reached
    for(QgmOperator tmpDependentOperator : tupleVariables.get(0).getCorrelatedOperators()) {
      QgmTupleVariable tmpTupleVariable = tmpDependentOperator.getContainingTupleVariable();
      // The climb ends without a result when the chain runs out, either at a null containing tuple
      // variable or at a tuple variable with no housing operator.
      while(tmpTupleVariable != null) {
        QgmOperator tmpHousingOperator = tmpTupleVariable.getHousingOperator();
        if(tmpHousingOperator == null) {
          break;
        }
        // Without allowDuplicates a tuple variable reached from several correlated operators is
        // recorded once; with it, once per operator. In both cases the climb for this operator
        // stops here.
        if(tmpHousingOperator == this && (allowDuplicates || !tmpDepTupleVariables.contains(tmpTupleVariable))) {
          tmpDepTupleVariables.add(tmpTupleVariable);  
          break;
        }
        tmpTupleVariable = tmpHousingOperator.getContainingTupleVariable();
      }
    }

    return tmpDepTupleVariables;
  }


  /**
   * True when every tuple variable after the first appears in the dependent list; with zero or one
   * tuple variable the loop does not run and the result is true.
   */
  public boolean allTupleVariablesAreDependent() throws XTCexception {

    ArrayList<QgmTupleVariable> tmpDepTupleVariables = getDependentTupleVariables(false);

    for(int i = 1; i < tupleVariables.size(); i++) {
      if(!tmpDepTupleVariables.contains(tupleVariables.get(i))) return false;
    }
    
    return true;
  }
  

  /**
   * Flag read back through getRetraverse to keep the same template from being applied repeatedly.
   */
  public void setRetraverse(boolean retraverse) {
    this.retraverse = retraverse;    
  }


  public boolean getRetraverse() {
    return retraverse;
  }


  public boolean hasPredicate() {
    return (predicate != null);
  }

  public boolean hasSortingSpecification() {
    return (sortingSpec != null);
  }


  /**
   * Reuses an existing projection but sets its parent every time, so repeated calls return the
   * same object.
   */
  protected void createProjectionSpec() {
    if(projectionSpec == null) {
      projectionSpec = new QgmProjectionSpecification();
    }
    projectionSpec.setParent(this);
  }

  /**
   * The argument is dereferenced before it is stored, so null is not accepted here;
   * removeProjectionSpecification is the way to clear it.
   */
  public void setProjectionSpecification(QgmProjectionSpecification projSpec) throws XTCexception {
    projSpec.setParent(this);
    this.projectionSpec = projSpec;
  }

  public void removeProjectionSpecification() throws XTCexception {
    if(projectionSpec != null) {
      // Each output expression is dissolved and the projection is detached from this operator
      // before the reference is dropped.
      for(QgmExpression outputExpr : projectionSpec.getOutputExpressions()) {
        outputExpr.dissolve();
      }
      projectionSpec.setParent(null);
      projectionSpec = null;      
    }
  }

  
  public QgmProjectionSpecification createAndGetProjectionSpecification() throws XTCexception {
    createProjectionSpec();
    return projectionSpec;
  }


  public QgmProjectionSpecification getProjectionSpecification() throws XTCexception {
    return this.projectionSpec;
  }


  public boolean hasProjectionSpecification() {
    return (projectionSpec != null);
  }
  

  /**
   * The argument is dereferenced right after it is stored, so it must not be null.
   */
  public void setSortingSpecification(QgmSortingSpecification sortingSpec) throws XTCexception {
    this.sortingSpec = sortingSpec;
    this.sortingSpec.setParent(this);
  }


  public QgmSortingSpecification getSortingSpecification() throws XTCexception {
    return this.sortingSpec;
  }


  public void setPredicate(QgmOperator predExpr) throws XTCexception {
    // The given operator is wrapped in a new QgmExpression that is parented to this operator,
    // replacing any previous predicate reference.
    this.predicate = new QgmExpression(predExpr, this);
    signalModification();
  }


  /**
   * Combines the old and new predicates in an AND expression; like setPredicate this clears the
   * cached signature.
   */
  public void mergePredicate(QgmOperator predExpr) throws XTCexception {
    if(predicate == null) {
      setPredicate(predExpr);
    } else {
      // Example: an existing predicate over p and a new q become one QgmExpression over and(p, q);
      // the inner expression of the old wrapper is reused as the first argument.
      ArrayList<QgmOperator> predicateArgs = new ArrayList<QgmOperator>(2);
      predicateArgs.add(predicate.getExpression());
      predicateArgs.add(predExpr);
      XTCxqueryAndExpr andExpr = new XTCxqueryAndExpr(predicateArgs);
      predicate = new QgmExpression(andExpr, this);
      signalModification();
    }
  }


  public QgmExpression getPredicate() throws XTCexception {
    return this.predicate;
  }


  public void removePredicate() throws XTCexception {
    if(predicate != null) {
      // The predicate expression is dissolved before the reference is dropped.
      predicate.dissolve();
      predicate = null;
    }
  }


  public void addTupleVar(QgmTupleVariable tupleVar) throws XTCexception {

    // Insertion keeps the order FOR variables, then other variables, then ORDER BY variables, so
    // the position depends on the kind of the new variable.
    if(!tupleVar.isOrderBy()) {
      // Place at end of FOR variables
      if(tupleVar.isFor()) {
        // Counts the leading FOR variables. Example: for the list [for, for, other, orderby],
        // index ends at 2, and the new FOR variable is inserted before the other variable.
        int index = 0;
        for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
          if(tmpTupleVariable.isFor()) {
            index++;
          } else {
            break;
          }
        }
        // When every variable is a FOR variable, index equals the size and the new one is
        // appended.
        if(index == tupleVariables.size()) {
          tupleVariables.add(tupleVar);
        } else {
          tupleVariables.add(index, tupleVar);
        }
      // Place in front of the trailing OrderBy variables
      } else {
        // Steps back over the trailing ORDER BY variables. Example: for [for, other, orderby]
        // index goes from 2 to 1 and insertion is at 2; for an empty list or one of only ORDER BY
        // variables index reaches -1 and insertion is at 0.
        int index = tupleVariables.size() - 1;
        while(index >= 0 && tupleVariables.get(index).isOrderBy()) {
          index--;
        }
        tupleVariables.add((index + 1), tupleVar);
      }
    } else {
      // ORDER BY variables are appended at the end.
      tupleVariables.add(tupleVar);
    }
    
    tupleVar.setParent(this);
  }

  
  /**
   * Rebuilds the list sorted by TupVarOrderComparator; Arrays.sort on objects is stable, so
   * variables ranked equal keep their relative order. The field gets a new list object, so a list
   * obtained earlier from getTupleVariables no longer reflects this operator.
   */
  public void reorganizeTupleVariables() {
    QgmTupleVariable array[] = new QgmTupleVariable[tupleVariables.size()];
    array = tupleVariables.toArray(array);
    Arrays.sort(array, new TupVarOrderComparator());
    tupleVariables = new ArrayList<QgmTupleVariable>(array.length);
    for(int i = 0; i < array.length; i++) {
      tupleVariables.add(array[i]);
    }
  }

  public void removeTupleVar(QgmTupleVariable tupleVar) throws XTCexception {    
    // The signature is cleared before validation, then a variable not present in the list makes
    // the call throw.
    signalModification();
    if(!tupleVariables.contains(tupleVar)) {
      throw new XTCexception(this.getClass().getSimpleName() + " [removeTupleVar] " +
                             "This operator does not contain tuple variable " + tupleVar.getId());
    }
    tupleVariables.remove(tupleVar);
  }


  public void removeTupleVar(int tupleVarId) {
    // If several variables share the id, the last match is removed; with no match, remove is
    // called with null and the list stays as it is.
    signalModification();
    QgmTupleVariable tupleVar = null;
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      if(tmpTupleVariable.getId() == tupleVarId) tupleVar = tmpTupleVariable;
    }
    tupleVariables.remove(tupleVar);
  }


  public QgmTupleVariable getLastTupleVariable() throws XTCexception {
    // An empty list throws instead of returning null.
    if(tupleVariables.size() == 0) {
      throw new XTCexception("AbstractQgmOperator [getLastTupleVariable] " +
                             "No such variable found");
    }
    return tupleVariables.get(tupleVariables.size() - 1);
  }


  public QgmTupleVariable getFirstTupleVariable() throws XTCexception {
    // An empty list throws instead of returning null.
    if(tupleVariables.size() == 0) {
      throw new XTCexception("AbstractQgmOperator [getFirstTupleVariable] " +
                             "No such variable found");
    }
    return tupleVariables.get(0);
  }
  

  public int getNoOfTupleVariables() {
    return tupleVariables.size();
  }


  public void setCorrelatedInput(QgmTupleVariable correlatedInput) throws XTCexception {
    // Delegates with mask 0.
    setCorrelatedInput(correlatedInput, 0);
  }
  
  
  public void setCorrelatedInput(QgmTupleVariable correlatedInput, int inputMask) throws XTCexception {
    signalModification();
    // Unregisters this operator from the previous correlated input before registering with the new
    // one, keeping the two-way link consistent; the new argument is dereferenced, so it must not
    // be null.
    if(this.correlatedInput != null) {
      this.correlatedInput.removeCorrelatedOperator(this);
    }
    this.correlatedInput = correlatedInput;
    this.correlatedInputMask = inputMask;
    correlatedInput.addCorrelatedOperator(this);
  }


  public QgmTupleVariable getCorrelatedInput() throws XTCexception {
    return this.correlatedInput;
  }

  
  public int getCorrelatedInputMask() {
    // -1 signals that no correlated input is set, whatever mask was stored before.
    if(correlatedInput == null) {
      return -1;
    } else {
      return correlatedInputMask;
    }
  }
  

  public boolean hasCorrelatedInput() {
    return (correlatedInput != null);
  }

  
  public QgmTupleVariable getContainingTupleVariable() throws XTCexception {
    return this.containingTupleVariable;
  }

  
  public void setContainingTupleVariable(QgmTupleVariable tupleVar) throws XTCexception {
    this.containingTupleVariable = tupleVar;
  }


  public void detachFrom(QgmTupleVariable tupleVar, boolean isLast) throws XTCexception {
    // Detaches this operator from its containing tuple variable and clears both upward links; the
    // registration with the correlated input is withdrawn unless isLast is set, while the
    // correlatedInput field itself stays set.
    signalModification();

    if(correlatedInput != null && !isLast) {
      correlatedInput.removeCorrelatedOperator(this);
    }
    
    this.containingTupleVariable = null;
    this.parent = null;
  }


  /**
   * Default answer false; subclasses may override it together with seqToItemConversion.
   */
  public boolean isSeqToItemConvertible() {
    return false;
  }


  /**
   * Default answer false for a generic operator.
   */
  public boolean isBooleanExpression() {
    return false;
  }


  /**
   * Default conversion returns the operator unchanged.
   */
  public QgmOperator seqToItemConversion() {
    return this;
  }


  /**
   * Builds nested XML with two extra spaces per level: tuple variables, projection, sorting, a
   * predicate wrapper and a correlation idref, in that order.
   */
  public String toXmlString(String pre) {
    String str = new String();

    str += pre + "<" + type + ">\n";
    pre += "  ";
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      str += tmpTupleVariable.toXmlString(pre);
    }
    if(projectionSpec != null) {
      str += projectionSpec.toXmlString(pre);
    }
    if(sortingSpec != null) {
      str += sortingSpec.toXmlString(pre);
    }
    if(predicate != null) {
      str += pre + "<predicate>\n";
      str += predicate.toXmlString(pre + "  ") + "\n";
      str += pre + "</predicate>\n";
    }
    if(correlatedInput != null) {
      str += pre + "<correlatedInput idref=\"" + correlatedInput.getId() + "\"/>\n";
    }
    
    // The closing tag strips the two spaces added for children. Example: pre "  " becomes "    "
    // for the children, and the closing tag is written with "  " again.
    str += pre.substring(0, (pre.length() - 2)) + "</" + type + ">";

    return str;
  }


  /**
   * The cached builder itself is returned until signalModification clears it. Parts are appended
   * in a fixed order, and correlation contributes only the input operator position, not the
   * correlated variable's own signature.
   */
  public StringBuilder getSignature() throws XTCexception {
    if(signature != null) {
      return signature;
    }
    signature = new StringBuilder();
    if(projectionSpec != null) {
      signature.append(projectionSpec.getSignature());
    }
    if(sortingSpec != null) {
      signature.append(sortingSpec.getSignature());
    }
    if(predicate != null) {
      signature.append(predicate.getSignature());
    }
    if(correlatedInput != null) {
      signature.append(correlatedInput.getInputOperatorPosition());
    }
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      signature.append(tmpTupleVariable.getSignature());
    }

    return signature;
  }


  /**
   * Renders each input subgraph first with clustering on, recording the root node id each leaves
   * in the context, then opens a cluster for this operator whose tuple variable nodes are drawn
   * against those recorded roots.
   */
  public String toDotString(String pre, DotTranslationContext traContext) {
    String dotStr = "";

    ArrayList<String> rootIds = new ArrayList<String>(tupleVariables.size());

    traContext.setClustering(true);
    for(QgmTupleVariable tmpTupleVariable : tupleVariables) {
      dotStr += tmpTupleVariable.getInput().toDotString(pre, traContext) + "\n";
      rootIds.add(traContext.getCurrentRootId());
    }
    traContext.setClustering(false);

    // getNewClusterId opens this operator's cluster; the id read right after it is kept as the
    // edge head used when no projection exists.
    dotStr += pre + "subgraph " + traContext.getNewClusterId() + "\n";
    dotStr += pre + "{\n";
    pre += "  ";
    dotStr += pre + "label=\"" + type.toUpperCase() + " (" + id + ")\";\n";
    dotStr += pre + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
    dotStr += pre + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n";

    String clusterId = traContext.getCurrentClusterId();
    ArrayList<String> tmpTupleVariableRootIds = new ArrayList<String>(tupleVariables.size());
    for(int i = 0; i < tupleVariables.size(); i++) {
      // rootIds and tupleVariables share indices, since both come from the same loop order above.
      dotStr += tupleVariables.get(i).toDotString(pre, traContext, rootIds.get(i));
      tmpTupleVariableRootIds.add(traContext.getCurrentRootId());
    }

    // Place the tuple variable roots on the same rank
    if(tupleVariables != null && tupleVariables.size() > 0) {
      dotStr += pre + "{\n";
      dotStr += pre + "  rank=same;\n";
      for(String tmpTupleVariableRootId : tmpTupleVariableRootIds) {
        dotStr += pre + "  " + tmpTupleVariableRootId + ";\n";
      }
      dotStr += pre + "}\n";      
    }

    String projectionSpecRootId = null;
    if(projectionSpec != null) {
      dotStr += projectionSpec.toDotString(pre, traContext) + "\n";
      // The edge target for the caller is the projection root, clipped at the projection's cluster
      // through lhead.
      projectionSpecRootId = traContext.getCurrentRootId() + " [lhead=" + traContext.getCurrentClusterId() + "]";
    }
    if(sortingSpec != null) {
      dotStr += sortingSpec.toDotString(pre, traContext);
    }
    if(predicate != null) {
      // The predicate cluster opens and closes at the outer indent, while its body uses the inner
      // one.
      dotStr += pre.substring(0,(pre.length() - 2)) + "subgraph " + traContext.getNewClusterId() + "\n";
      dotStr += pre.substring(0,(pre.length() - 2)) + "{\n";
      dotStr += pre + "label=\"PREDICATE\";\n";
      dotStr += pre + "bgcolor=" + DotColorManager.getColor("predicate") + ";\n";
      dotStr += pre + "fontcolor=" + DotColorManager.getFontColor("predicate") + ";\n";
      dotStr += predicate.toDotString(pre + "  ", traContext);
      dotStr += pre.substring(0,(pre.length() - 2)) + "}\n";
    }
    // Merge operators also render their merge specification
    if(this instanceof QgmMergeOp) {
      // Only QgmMergeOp has a merge specification, and a null one is skipped.
      QgmMergeSpecification mergeSpec = ((QgmMergeOp)this).getMergeSpecification();
      if(mergeSpec != null) {
        dotStr += mergeSpec.toDotString(pre, traContext);
      }
    }

    // Without a projection, the root id left by the last rendered part is used, clipped at this
    // operator's own cluster.
    if(projectionSpecRootId == null) {
      projectionSpecRootId = traContext.getCurrentRootId() + " [lhead=" + clusterId + "]";
    }

    dotStr += pre.substring(0,(pre.length() - 2)) + "}";
    // Leaves the chosen id as the current root so the caller can draw an edge into this operator.
    traContext.setCurrentRootId(projectionSpecRootId);
    
    return dotStr;
  }


  public String toString() {
    // Prints only the numeric id.
    return String.valueOf(id);
  }


  public ArrayList<Matchable> getChildren() throws XTCexception {
    // A null list yields no children at all, not even the specifications or the predicate.
    if(tupleVariables == null) {
      return new ArrayList<Matchable>();
    }
    
    // Children are listed as tuple variables, projection, sorting, predicate, the same order in
    // which replaceChild looks for the old child.
    ArrayList<Matchable> children = new ArrayList<Matchable>();
    for(Matchable tmpTupleVariable : tupleVariables) {
      children.add(tmpTupleVariable);
    }
    if(projectionSpec != null) {
      children.add(projectionSpec);
    }
    if(sortingSpec != null) {
      children.add(sortingSpec);
    }
    if(predicate != null) {
      children.add(predicate);
    }

    return children;
  }


  public Matchable getParent() throws XTCexception {
    return parent;
  }


  public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
    // newChild is parented before its slot is found; the first slot holding oldChild receives it,
    // and the cast requires newChild to match that slot's type.
    newChild.setParent(this);
    
    if(tupleVariables != null && tupleVariables.contains(oldChild)) {
      int index = tupleVariables.indexOf(oldChild);
      tupleVariables.set(index, (QgmTupleVariable) newChild);
    } else if(projectionSpec != null && projectionSpec.equals(oldChild)) {
      projectionSpec = (QgmProjectionSpecification) newChild;
    } else if(sortingSpec != null && sortingSpec.equals(oldChild)) {
      sortingSpec = (QgmSortingSpecification) newChild;
    } else if(predicate != null && predicate.equals(oldChild)) {
      predicate = (QgmExpression) newChild;
    }
  }


  public void setParent(Matchable parent) {
    this.parent = parent;
  }


  public ArrayList<QgmTupleVariable> getTupleVariables() {
    return this.tupleVariables;
  }


  public void addPlan(PalOperator plan, String planPattern) {
    // plans and planPatterns are created and appended together, so index i of one belongs to index
    // i of the other.
    if(plans == null) {
      plans = new ArrayList<PalOperator>();
      planPatterns = new ArrayList<String>();
    }
    plans.add(plan);
    planPatterns.add(planPattern);
  }


  public boolean wasTransformed() {
    // True once any plan has been added through addPlan.
    return plans != null;
  }


  public void addTupleGenerator(PalTupleGenerator tupleGenerator) {
    // Created lazily on the first generator; one generator is expected per plan alternative.
    if(tupleGenerators == null) {
      tupleGenerators = new ArrayList<PalTupleGenerator>();
    }
    tupleGenerators.add(tupleGenerator);
  }


  public ArrayList<PalOperator> getPlans() {
    // Null until addPlan is first called.
    return plans;
  }

  public ArrayList<PalTupleGenerator> getTupleGenerators() throws XTCexception {
    // Callers must add tuple generators first; until then this throws instead of returning an
    // empty list.
    if(tupleGenerators == null) {
      throw new XTCexception("AbstractQgmOperator [getTupleGenerators] " +
                             "No tuple generators for operator " + id + " found, " +
                             "apply transformation first.");
    }
    return tupleGenerators;
  }


  /**
   * Operators match here when they have equally long tuple variable lists with the same ids in the
   * same positions, and either both lack a projection or their projections have equal toString
   * forms; sorting, predicate and correlation are not compared.
   */
  public boolean isEqual(Matchable obj) throws XTCexception {

    if(!(obj instanceof AbstractQgmOperator)) {
      return false;
    }

    AbstractQgmOperator qgmOperator = (AbstractQgmOperator)obj;
    // A null list on this side counts as a mismatch, as does a different number of tuple
    // variables.
    if(tupleVariables != null ? (tupleVariables.size() == qgmOperator.getTupleVariables().size()) : false) {
      if(!(tupleVariables != null &&
           qgmOperator.getTupleVariables() != null &&
           checkTupleVariables(this, qgmOperator))) {
        return false;
      }
    } else {
      return false;
    }

    if(getProjectionSpecification() == null) {
      if(!(getProjectionSpecification() == qgmOperator.getProjectionSpecification())) {
        return false;
      }
    } else {
      if(qgmOperator.getProjectionSpecification() == null ||
         !(getProjectionSpecification().toString().equals(qgmOperator.getProjectionSpecification().toString()))) {
        return false;
      }
    }

    return true;
  }


  /**
   * Compares ids position by position. Example: ids [3, 5] against [3, 5] match, but [3, 5]
   * against [5, 3] do not.
   */
  private boolean checkTupleVariables(QgmOperator leftOp, QgmOperator rightOp) throws XTCexception {
    if((leftOp.getTupleVariables().size() == rightOp.getTupleVariables().size())) {

      for(int i = 0; i < leftOp.getTupleVariables().size(); i++) {
        if((leftOp.getTupleVariables().get(i).getId() == rightOp.getTupleVariables().get(i).getId())) {
          // OK -- continue checking the tuple variables --
        } else {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }


  /**
   * Get the operator's corresponding opening split operator. 
   *
   * @return The opening split operator
   */
  public QgmSplitOp getOpeningSplitOperator() {
    return openingSplitOperator;
  }
  
  
  /**
   * Set the operator's corresponding opening split operator. 
   *
   * @param openingSplitOperator The opening split operator
   */
  public void setOpeningSplitOperator(QgmSplitOp openingSplitOperator) {
    this.openingSplitOperator = openingSplitOperator;
  }
  
  
  /**
   * Return <code>true</code> if this operator is a closing merge operator. If
   * there is an opening split operator set, this operator must be a closing
   * merge operator.
   * 
   * @return <code>true</code> if merge operator
   */
  public boolean isClosingMergeOperator() {
    return (openingSplitOperator != null);
  }


  public boolean isHtjConsumed() {
    // Set through setHtjConsumed when a holistic twig join operator takes this operator as input.
    return isHtjConsumed;
  }
  
  
  public void setHtjConsumed(boolean isHtjConsumed) {
    this.isHtjConsumed = isHtjConsumed;
  }
  
  
  public int getId() {
    // Remains 0 unless the context constructor assigned an id.
    return id;
  }

}
