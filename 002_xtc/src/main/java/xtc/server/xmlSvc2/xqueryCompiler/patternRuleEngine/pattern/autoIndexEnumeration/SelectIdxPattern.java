/*
 * Builds index candidates for automatic index selection from a select-like query operator that has
 * tuple variables. transform first walks the operator's predicate to record binary axis predicates
 * between tuple variables and every tuple variable the predicate references. It then takes each
 * variable's running path from the shared running-path manager. It combines pairs that are nested
 * or linked by an axis predicate into joined index paths, and wraps the other variables' paths on
 * their own, registering the results as candidates. Finally it drops running paths below the
 * operator and pushes the new paths of projected variables back into the manager for ancestor
 * operators.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexRunningPath;
import xtc.server.autoIndex.AutoIndexRunningPathManager;
import xtc.server.autoIndex.AutoIndexStat;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This class represents any plan node that has tuple variables and/or a
 * predicate. Such nodes include select and join.
 * 
 * 
 */
public class SelectIdxPattern extends AbstractPattern implements Pattern {

  /**
   * Shared enumeration context: supplies the running-path manager that patterns hand paths
   * through, and collects candidate indexes.
   */
  protected AutoIndexEnumerationContext context;
  
  /**
   * Keyed by the dewey id of an axis-predicate node, each value holds [first tuple variable id,
   * second tuple variable id, axis]. Nothing clears this map, so entries from earlier matches stay
   * visible to later transform calls on the same instance.
   */
  private Map<LightID, List<Integer>> tupleVarIdsForAxisPredicate;
  /**
   * Ids of tuple variables referenced anywhere in a predicate; a PATH index on such a variable is
   * promoted to CAS. Like the map above, it is never cleared.
   */
  private Set<Integer> tupleVarInPredicate;

  
  public SelectIdxPattern(final AutoIndexEnumerationContext context) {
    this("QgmSelectOp", context);
  }

  /**
   * Subclasses pass another operator name as the pattern root; the matcher still casts the hit to
   * QgmSelectOp and rejects operators with no tuple variables.
   */
  protected SelectIdxPattern(String patternRootString, final AutoIndexEnumerationContext context) {
    this.context = context;
    
    ProgrammedMatcher pm = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hnd) {
        QgmSelectOp op = (QgmSelectOp) hnd.getHitMatchable();
        if (op.getNoOfTupleVariables()==0)
          return false;
        return true;
      }
    };
    patternRoot = new PatternNode(patternRootString, null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);

    patternNodes = exposePatternNodes();

    this.tupleVarIdsForAxisPredicate = new HashMap<LightID, List<Integer>>();
    this.tupleVarInPredicate = new HashSet<Integer>();

  }

  /**
   * Handles one matched operator; traversePredicate must run before the loop because
   * getTupleVarsRelatedAxis and tupleVarInPredicate read what it collects.
   */
  @SuppressWarnings("unchecked")
  public void transform(Match match) throws XTCexception {
    
    QgmSelectOp op = (QgmSelectOp) match.getMatchNode().getHit().getHitMatchable();

    QgmExpression pred = null;

    if (op.hasPredicate()) {
      pred = op.getPredicate();
      traversePredicate(pred);
    }

    context.getXqueryContext();
    LightID deweyId = match.getMatchNode().getHit().getHitDeweyId();
    ArrayList<QgmTupleVariable> tupVars = op.getTupleVariables();
    Map<QgmTupleVariable, AutoIndexRunningPathManager> newRunningPaths = new HashMap<QgmTupleVariable, AutoIndexRunningPathManager>();
    AutoIndexRunningPathManager mgr = context.getRunningPath();
    QgmSortingSpecification spec = op.getSortingSpecification();

    for (int i = 0; i < tupVars.size(); i++) {
      boolean isInputOfJoin = false;
      AutoIndexRunningPath curVar = null;
      // pollByConsumerID removes the outer variable's path, while the inner lookup below only
      // reads it, so variable j's path is still there when j becomes the outer variable later.
      AutoIndexRunningPath outerPath = mgr.pollByConsumerID(tupVars.get(i).getId());

      if (outerPath == null)
        continue;

      for (int j = i + 1; j < tupVars.size(); j++) {
        int orderOfOperands = j;
        AutoIndexRunningPath innerPath = mgr.getByConsumerID(tupVars.get(j).getId());

        if (innerPath != null) {
          curVar = null;
          boolean createContentIdx = false;

          int relatedAxis = this.getTupleVarsRelatedAxis(tupVars.get(i).getId(), tupVars.get(j).getId());

          // FIXME: This is not the best way to do it!
          boolean outerFirst = (relatedAxis != -1 && tupVars.get(i).getId() < tupVars.get(i)
              .getId());

          // Ordering: when the inner path's context is the outer variable, outer is the base, but
          // the pair is skipped if the sorting specification uses the outer variable. When the
          // outer path's context is the inner variable, inner is the base. Otherwise the pair
          // needs an axis predicate, and the lower tuple variable id becomes the base.
          if (innerPath.getContextId() == outerPath.getConsumerId()) {
            if (spec == null || !spec.containsTupVar(tupVars.get(i).getId())) {
              outerFirst = true;
            } else {
              continue;
            }
          } else if (outerPath.getContextId() == innerPath.getConsumerId()) {
            outerFirst = false;
          } else {
            if (relatedAxis == -1)
              continue;

            // FIXME: This is not the best way to do it!
            outerFirst = (tupVars.get(i).getId() < tupVars.get(j).getId());

          }

          // basePath supplies locator and context, relPath is appended below it
          AutoIndexRunningPath basePath;
          AutoIndexRunningPath relPath;
          if (outerFirst) {
            basePath = outerPath;
            relPath = innerPath;
            // The flag comes from the base variable: true for a for variable, otherwise whatever
            // isForAll reports.
            createContentIdx = (tupVars.get(i).isFor() ? true : tupVars.get(i)
                .isForAll());
          } else {
            basePath = innerPath;
            relPath = outerPath;
            createContentIdx = (tupVars.get(j).isFor() ? true : tupVars.get(j)
                .isForAll());
            // orderOfOperands indexes the variable that owns relPath (j when outer is the base, i
            // otherwise); the joined running path is filed under that variable.
            orderOfOperands = i;
          }

          // A base path that is already CAS is not combined, and isInputOfJoin stays unchanged for
          // this pair.
          if (basePath != null && relPath != null
              && basePath.getPath().getType() != IndexBuilder.TYPE.CAS) {
            IndexBuilder.TYPE type = relPath.getPath().getType();
            if (type == IndexBuilder.TYPE.PATH
                && tupleVarInPredicate.contains(tupVars.get(orderOfOperands).getId())) {
              type = IndexBuilder.TYPE.CAS;
            }
            AutoIndexPath newPath = null;

            if (!relPath.getPath().getPathExpr().getSteps().isEmpty()) {
              relatedAxis = this.getTupleVarsRelatedAxis(tupVars.get(i).getId(), tupVars.get(j).getId());
            }

            newPath = createAutoPath(type, relatedAxis, basePath, relPath,
                createContentIdx);
            // The joined running path keeps the base's context, and its consumer id is -1 until a
            // tuple variable claims it.
            curVar = new AutoIndexRunningPath(deweyId, basePath.getContextId(),
                -1, newPath);

            addToNewRunningPath(newRunningPaths, tupVars.get(orderOfOperands), curVar);

            // The content-index step is read from the base path at the relative path's step count
            // minus one; an empty relative path creates no content index.
            if (tupleVarInPredicate.contains(tupVars.get(i).getId())) {
              // Example: with a two-step relative path, the base path's step at index 1 supplies
              // the element name and vocabulary id of the content index.
              if (pred != null && !relPath.getPath().getPathExpr().getSteps().isEmpty()
                  && IndexMatchingUtil.checkPointOrRangePredicate(pred.getExpression())) {
                // create a CONTENT index.
                SimplePathExpr.Step s = basePath.getPath().getPathExpr().getSteps().get(
                    relPath.getPath().getPathExpr().getSteps().size() - 1);
                AutoIndexPath contentIdx = new AutoIndexPath(IndexBuilder.TYPE.CONTENT,
                    basePath.getPath().getLocator(), relatedAxis, s
                        .getElementName(), s.getVocID());
                contentIdx.setPathStat(new AutoIndexStat(1, createContentIdx));
                this.context.addCandidateIndex(contentIdx);
              }
            }

            isInputOfJoin = true;
          }
        }
      }

      // A variable that joined with no partner is wrapped alone, keeping the outer path's context
      // and consumer ids.
      if (!isInputOfJoin) {
        IndexBuilder.TYPE type = outerPath.getPath().getType();
        if (type == IndexBuilder.TYPE.PATH
            && tupleVarInPredicate.contains(tupVars.get(i).getId())) {
          type = IndexBuilder.TYPE.CAS;
        }
        AutoIndexPath newPath = new AutoIndexPath(type, outerPath.getPath().getLocator());
        AutoIndexPath tmp = outerPath.getPath();
        newPath.addFirstChild(tmp);
        // The running path gets a clone, while the candidate below is newPath itself.
        curVar = new AutoIndexRunningPath(deweyId, outerPath.getContextId(),
            outerPath.getConsumerId(), newPath.cloneStripCloneException());
        addToNewRunningPath(newRunningPaths, tupVars.get(i), curVar);
        // Paths that only address the document produce no candidate.
        if (!outerPath.getPath().getPathExpr().isDocumentOnly())
          context.addCandidateIndex(newPath);
      }
    }

    // Running paths located below this operator's dewey id are discarded once consumed.
    mgr.removeDescendentsByDeweyId(deweyId);

    // Without a projection, or with a complex one, the new running paths are dropped and nothing
    // is passed upward.
    if (!op.hasProjectionSpecification())
      return;

    QgmProjectionSpecification proj = op.getProjectionSpecification();

    // TODO: will not handle complex projection now
    if (proj.isComplexProjSpec())
      return;

    SortedSet<QgmTupleVariable> projectedTupVars = proj.getReferencedTupleVariables();

    // Only projected variables pass their paths on; e.g. if variables 3 and 5 got new paths but
    // only 5 is projected, only 5's paths re-enter the manager.
    for (QgmTupleVariable var : newRunningPaths.keySet()) {
      if (projectedTupVars.contains(var)) {
        mgr.getPaths().addAll(newRunningPaths.get(var).getPaths());
      }
    }
  }

  /**
   * Builds a path with the base's locator. relPath is attached and its first step's axis set from
   * a simple related axis before basePath is attached, then the path gets the for flag in its
   * stats. A clone is registered as a candidate and the original is returned for the running path.
   */
  private AutoIndexPath createAutoPath(IndexBuilder.TYPE type, int relatedAxis, AutoIndexRunningPath basePath,
      AutoIndexRunningPath relPath, boolean isFor) throws XTCexception {
    AutoIndexPath newPath;
    newPath = new AutoIndexPath(type, basePath.getPath().getLocator());
    if (relPath != null) {
      newPath.addFirstChild(relPath.getPath());
      if (relatedAxis != -1 && SimplePathExpr.isPathSimple(relatedAxis) && !newPath.getPathExpr().getSteps().isEmpty()) {
        newPath.getPathExpr().getFirstStep().setAxis(SimplePathExpr.axisStep2SpeAxes(relatedAxis));
      }
    }

    newPath.addFirstChild(basePath.getPath());
    newPath.setPathStat(new AutoIndexStat(1, isFor));

    this.context.addCandidateIndex(newPath.cloneStripCloneException());
    return newPath;
  }

  /**
   * put replaces any list already stored for this dewey id, so each axis-predicate node keeps only
   * its latest triple.
   */
  private void addTupleVarForAxis(LightID deweyId, int tupVarId1, int tupVarId2,
      int axisPredicate) {
    if (!tupleVarIdsForAxisPredicate.containsKey(deweyId))
      ;

    tupleVarIdsForAxisPredicate.put(deweyId, new ArrayList<Integer>());
    List<Integer> list = tupleVarIdsForAxisPredicate.get(deweyId);
    list.add(tupVarId1);
    list.add(tupVarId2);
    list.add(axisPredicate);
  }

  private void addTupleVarIdForPredicate(int tupVarId1) {
    tupleVarInPredicate.add(tupVarId1);
  }

  /**
   * Creates the per-variable manager on first use, so one variable can collect several joined
   * paths.
   */
  private void addToNewRunningPath(
      Map<QgmTupleVariable, AutoIndexRunningPathManager> newRunningPaths,
      QgmTupleVariable qgmTupleVariable, AutoIndexRunningPath curPath) {

    if (newRunningPaths.get(qgmTupleVariable) == null) {
      newRunningPaths.put(qgmTupleVariable, new AutoIndexRunningPathManager());
    }
    newRunningPaths.get(qgmTupleVariable).add(curPath);
  }

  /**
   * Order-insensitive lookup: after recording [3, 5, axis], both (3, 5) and (5, 3) return the
   * axis. Returns -1 when no recorded triple contains both ids.
   */
  private int getTupleVarsRelatedAxis(int tupVarId1, int tupVarId2) {
    for (LightID deweyId : tupleVarIdsForAxisPredicate.keySet()) {
      List<Integer> axisInfo = tupleVarIdsForAxisPredicate.get(deweyId);
      if (axisInfo.contains(tupVarId1) && axisInfo.contains(tupVarId2)) {
        return axisInfo.get(2);
      }
    }
    return -1;
  }

  /**
   * Walks the predicate top-down, with QgmAxisPredicate as a boundary for the walk; the observer
   * fills both collections as a side effect.
   */
  private void traversePredicate(QgmExpression predicateExpr) throws XTCexception {
    // collect axis predicates between two tuple variables and all tuple
    // variables referenced in the predicate
    MatchableObserver mo = new MatchableObserver() {
      
      public boolean notifyNodeFound(Matchable node, LightID lid) throws XTCexception {
        if (node instanceof QgmAxisPredicate) {
          QgmAxisPredicate pred = (QgmAxisPredicate) node;
          ArrayList<QgmOperator> operands = pred.getOperands();
          // Only binary axis predicates whose operands are both tuple variable references are
          // recorded.
          if (operands.size() != 2)
            return false;

          if (operands.get(0) instanceof QgmTupleVariableRef
              && operands.get(1) instanceof QgmTupleVariableRef) {
            QgmTupleVariableRef var1 = (QgmTupleVariableRef) operands.get(0);
            QgmTupleVariableRef var2 = (QgmTupleVariableRef) operands.get(1);
            addTupleVarForAxis(lid, var1.getTupleVariable().getId(), var2
                .getTupleVariable().getId(), pred.getAxis());
          }

        } else if (node instanceof QgmTupleVariableRef) {
          QgmTupleVariableRef pred = (QgmTupleVariableRef) node;
          addTupleVarIdForPredicate(pred.getTupleVariable().getId());
        }
        // The observer returns false for every node and reports results only through the two
        // collections.
        return false;
      }
    };

    TreeWalker tw = new TreeWalker();
    tw.register(mo);
    tw.setBoundaryMatchableInc("QgmAxisPredicate");
    tw.traverseTopDown(predicateExpr);
  }
}
