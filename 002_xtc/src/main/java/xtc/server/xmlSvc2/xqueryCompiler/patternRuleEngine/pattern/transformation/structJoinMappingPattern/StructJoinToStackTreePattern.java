package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern;

import java.util.ArrayList;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;

/**
 * Pattern to match a StructJoin Operator and transform it into a PalStackTreeOp
 */
public class StructJoinToStackTreePattern extends AbstractPattern implements
    Pattern {

  private XTCxqueryContext context;

  /**
   * Constructor
   * @param context
   */
  public StructJoinToStackTreePattern(XTCxqueryContext context) {
    this.context = context;
    // init tree structure
    ProgrammedMatcher matcher;
    matcher = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) {
        try {
          QgmStructuralJoinOp hitMatchable = (QgmStructuralJoinOp) hit
              .getHitMatchable();
          QgmProjectionSpecification prjSpec = hitMatchable.getProjectionSpecification();
          // no complex projection
          if (prjSpec.isComplexProjSpec()) return false;
          // output not ordered
          if (hitMatchable.getSortingSpecification()!=null) return false;          

          QgmExpression expr = hitMatchable.getPredicate();
          if (! (expr.getExpression() instanceof QgmAxisPredicate))
            return false;
          // Only the axis codes listed below are accepted. Any other axis is left to other
          // patterns.
          int axis = ((QgmAxisPredicate)expr.getExpression()).getAxis();

          // correct axis
          if ((axis != XTCxqueryAxisStep.CHILD_STEP)
              && (axis != XTCxqueryAxisStep.DESCENDANT_STEP)
              && (axis != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP)
              && (axis != XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP)
              && (axis != XTCxqueryAxisStep.ANCESTOR_STEP)
              && (axis != XTCxqueryAxisStep.PARENT_STEP)
              && (axis != XTCxqueryAxisStep.ATTRIBUTE_STEP))
            return false;
          
          // all tvs independent and not on document or collection access
          for (QgmTupleVariable tupleVariable : hitMatchable.getTupleVariables())  {
            // independ tv
            if (tupleVariable.isDependent())
              return false;
            
            // doc access or coll access
            if (tupleVariable.getInput() instanceof QgmAccessOp) {
              // Join over a direct document or collection scan is rejected. matchDynamically
              // instead looks for index-backed access operators.
              QgmAccessOp accessOp = (QgmAccessOp) tupleVariable.getInput();
              if (accessOp.isDocumentAccess() || accessOp.isCollectionAccess())
                return false;
            }
          }
          
        }
        catch (XTCexception e) {
          // Any failure while inspecting the operator simply means no match.
          return false;
        }
        return true;
      }
    };
    // Matches exactly one structural join node with no children.
    patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
    patternNodes = exposePatternNodes();
  }

  /**
   * Matches on dynamic properties: at least one input access operator
   * must be supported by an element, content or CAS index.
   * 
   * @param match
   *            the match to check
   * @return boolean true if matches
   */
  public boolean matchDynamically(Match match) throws XTCexception {
    // Succeeds as soon as any single input has a usable index. Inputs that are not access
    // operators are skipped.
    for (QgmTupleVariable tupleVariable : ((QgmStructuralJoinOp) match
        .getMatchNode().getHit().getHitMatchable()).getTupleVariables()) {

      QgmOperator input = tupleVariable.getInput();
      // check for elementindex
      if (input instanceof QgmAccessOp) {
        QgmAccessOp accessOp = (QgmAccessOp) input;
        if (IndexMatchingUtil.checkForElementIndex(context, accessOp))
          return true;

        // check for content index
        if (accessOp.getPredicate() != null) {
          // Content and CAS checks need a predicate to probe. Without one, only the element index
          // applies.
          if (IndexMatchingUtil.checkForContentIndex(context, accessOp)) return true;
          if (IndexMatchingUtil.checkForCasIdxAsContentIdx(context, accessOp)) return true;
        }
      }
    }
    // No input has index support, so this pattern does not apply.
    return false;
  }

  /**
   * Rewriting the given match in a specific pattern based way.
   * 
   * @param match
   *            the match to rewrite
   */
  public void transform(Match match) throws XTCexception {
    QgmStructuralJoinOp structJoinOp = (QgmStructuralJoinOp) match.getMatchNode()
        .getHit().getHitMatchable();
    QgmProjectionSpecification prjSpec= structJoinOp.getProjectionSpecification();
    QgmExpression expr = structJoinOp.getPredicate();
    int axis =((QgmAxisPredicate) expr.getExpression()).getAxis();

    ArrayList<QgmTupleVariable> tupleVariableList = structJoinOp.getTupleVariables();

    // Transform assumes exactly the two inputs the axis predicate joins. Index 1 is the second
    // argument and index 0 is the first, matching the ref order used below.
    QgmTupleVariable refTupVar1 = tupleVariableList.get(1);
    QgmTupleVariable refTupVar0 = tupleVariableList.get(0);

    ArrayList<QgmTupleVariableRef> refTVRefsList = expr.getTupleVariableRefs();

    // Refs are taken from the predicate in the same positional order as the tuple variables. Their
    // projection masks tell the stack tree which field holds the node to join on.
    QgmTupleVariableRef tvr1 = refTVRefsList.get(1);
    QgmTupleVariableRef tvr0 = refTVRefsList.get(0);

    // Projection membership decides which sides the operator must carry. It also decides which
    // side may drive the outer loop.
    boolean tv1IsInResult = prjSpec.containsTupleVariable(refTupVar1.getId());
    boolean tv0IsInResult = prjSpec.containsTupleVariable(refTupVar0.getId());

    // compute size of tuple
    int tv1TupleSize = 1;
    // A null input projection means a single-field tuple, so 1 is kept as the default.
    int tv0TupleSize = 1;
    QgmProjectionSpecification tv1ProjSpec = refTupVar1.getInput().getProjectionSpecification();
    if (tv1ProjSpec!=null) tv1TupleSize = tv1ProjSpec.getTupleSize(true);
    QgmProjectionSpecification tv0ProjSpec = refTupVar0.getInput().getProjectionSpecification();
    if (tv0ProjSpec!=null) tv0TupleSize = tv0ProjSpec.getTupleSize(true); 
    
    // determine, which of the two input arguments should be put into the outer loop
    boolean secondInnerLoopVar = false;
    // Stays false unless the loop order is proven to produce the requested output ordering. If it
    // stays false, an explicit sort is appended.
    boolean resultIsSorted = false;
    // only var1 is in prjSpec - is it the only one in the ordering ?
    if (tv1IsInResult && !tv0IsInResult) { // use var1 in the outer loop,
      // When only variable 1 is projected it drives the outer loop, so output follows its order
      // and needs no extra sort if the ordering covers it.
      secondInnerLoopVar = true;
      if (prjSpec.hasOutputOrdering() && 
          orderingReferencesCompletely(prjSpec.getOutputOrdering(), 
                                        prjSpec.getOutputExpressions(), 
                                        refTupVar1, tv1TupleSize))
            resultIsSorted = true;
    } // only var0 is in prjSpec - is it the only one in the ordering ?
    else if (!tv1IsInResult && tv0IsInResult) { // use the left var in the
                                                // outer loop,
      if (prjSpec.hasOutputOrdering() && 
          orderingReferencesCompletely(prjSpec.getOutputOrdering(), 
                                        prjSpec.getOutputExpressions(), 
                                        refTupVar0, tv0TupleSize))
            resultIsSorted = true;
    } // both or neither of tv0 and tv1 are in the result
    else if (prjSpec.hasOutputOrdering() && !orderingReferencesOverlap(prjSpec.getOutputOrdering(), 
                                               prjSpec.getOutputExpressions())) {
      // Neither a nor b is in the projection here. Only one side may fully cover the ordering; if
      // both or neither do, the result stays unsorted and a tuple sort is added later.
      boolean orderingCompletelySecond = 
        orderingReferencesCompletely(prjSpec.getOutputOrdering(), 
                                     prjSpec.getOutputExpressions(), 
                                     refTupVar1, tv1TupleSize);
      boolean orderingCompletelyFirst = 
        orderingReferencesCompletely(prjSpec.getOutputOrdering(), 
                                     prjSpec.getOutputExpressions(), 
                                     refTupVar0, tv0TupleSize);
      // sorted on second (but not on first)
      if (orderingCompletelySecond && !orderingCompletelyFirst) {
        secondInnerLoopVar = true;
        resultIsSorted = true;
      } // sorted on first (but not on second)
      else if (orderingCompletelyFirst && !orderingCompletelySecond) {
        resultIsSorted = true;
      }
    }

    // get element specific stack tree operator
    PalAbstractOperator palStack = null;
    // Boolean arguments follow the argument order 1 before 0, so swapping them would mismatch
    // sides.
    PalStackTreeOperator palStackTree = new PalStackTreeOperator(context,
        tupleVariableList, axis, refTupVar1.isOuter(), refTupVar0.isOuter(),
        tv1IsInResult, tv0IsInResult, tvr1.getProjectionMask(), 
        tvr0.getProjectionMask(), tv1TupleSize, tv0TupleSize, secondInnerLoopVar);
    palStack = palStackTree;
    // Project the result on the fields defined in prjSpec and concatenate all
    // tuples to one result tuple
    PalAbstractOperator palProjectGeneric = new PalProjectOperator(context,
        prjSpec, palStack, palStackTree, true);
    // add CPCS ddo - if needed
    if (prjSpec.getContextSize() || prjSpec.getContextPosition()) 
      palProjectGeneric = new PalDdoCpCsOperator(context, prjSpec,
            palProjectGeneric);
    // add sort - if needed
    if (!resultIsSorted && prjSpec.hasOutputOrdering())
      palProjectGeneric = new PalTupleSortOperator(context, 
                                         palProjectGeneric, 
                                         prjSpec.getOutputOrdering());
    // add plan to qgmOp
    structJoinOp.addPlan(palProjectGeneric, getClass().getSimpleName());
    // The raw stack tree, not the projected wrapper, is registered as tuple generator.
    structJoinOp.addTupleGenerator(palStackTree);

    // Mark referenced operators/tupleVariables
    if (tv1ProjSpec!=null) 
      tv1ProjSpec.setOutputOrdering(new int[] {tvr1.getProjectionMask()});
    // Inputs are told to deliver output ordered on their join field, because the stack tree
    // consumes both inputs in that order.
    if (tv0ProjSpec!=null) 
      tv0ProjSpec.setOutputOrdering(new int[] {tvr0.getProjectionMask()});
    
  }

  /**
   * Checks whether the ordering references only the given tuple variable
   * and covers every position of its tuple.
   */
  public static boolean orderingReferencesCompletely(int[] ordering, 
                                                     ArrayList<QgmExpression> exprList, 
                                                     QgmTupleVariable tv, 
                                                     int tupleSize) {
    TreeSet<Integer> projMask = new TreeSet<Integer>();
    for (int i = 0; i < ordering.length; i++) {
      ArrayList<QgmTupleVariableRef> refTVRefsList = exprList.get(ordering[i])
          .getTupleVariableRefs();
      for (QgmTupleVariableRef tvr : refTVRefsList) {
        // Variables are compared by identity, not by id. Any reference to another tuple variable
        // disqualifies the whole ordering at once.
        if (tvr.getTupleVariable()==tv) projMask.add(tvr.getProjectionMask());
        else
          return false;
      }
    }
    // check that every position 0..tupleSize-1 is referenced
    for (int i = 0; i < tupleSize; i++) {
      // Ordering must mention every projected position of the tuple. For example, tupleSize 2 with
      // ordering masks {1} fails because position 0 is unsorted.
      if (!projMask.contains(i)) return false;
    }
    return true;
  }

  /**
   * Checks whether the ordering references other than exactly one tuple variable.
   */
  public static boolean orderingReferencesOverlap(int[] ordering, 
                                                  ArrayList<QgmExpression> exprList) {
    TreeSet<QgmTupleVariable> tviSet = new TreeSet<QgmTupleVariable>(new TupVarIdComparator());
    // Collects distinct tuple variables by id across every ordering expression.
    for (int i = 0; i < ordering.length; i ++) {
      ArrayList<QgmTupleVariableRef> refTVRefsList = exprList.get(ordering[i])
          .getTupleVariableRefs();
      for (QgmTupleVariableRef tvr : refTVRefsList) {
        tviSet.add(tvr.getTupleVariable());
      }
    }
    // An ordering over no expressions yields an empty set, which counts as overlap. Any ordering
    // that names two or more tuple variables also counts as overlap.
    if (tviSet.size()==1) return false;
    else return true;
  }
  
}
