package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.twigMappingPattern;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocJumpTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/** 
 * A twig mapping pattern to map a HTJ operater to a PAL tree containing a 
 * TwigOptOperator that supports index jumping on the document level. 
 */
public class SimpleJumpingTwigMappingPattern extends AbstractPattern implements Pattern {
  private XTCxqueryContext context;
  
  public SimpleJumpingTwigMappingPattern(XTCxqueryContext context) {
    this.context = context;
    ProgrammedMatcher jumpingMatcher = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit patternNodeHit) {
        try {
          QgmHtjOp htjOp = (QgmHtjOp)patternNodeHit.getHitMatchable();
          if (htjOp.getSortingSpecification() == null) return true;
          else return false;
        } catch (XTCexception e) { return false; }
      }
    };
    
    // --- Define pattern root -------------------------------------------------------------------------------------------------
    patternRoot = new PatternNode("QgmHtjOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, jumpingMatcher);
    // --- Expose all pattern nodes (necessary to perform the pattern matching efficiently by the tuple generator) ------------
    patternNodes = exposePatternNodes();
  }

  /**<p>
   * Maps the matched HTJ operator to a PAL plan built on a TwigOptOperator with document jumping input cursors.
   * <p>
   * @param m The match of a HTJ operator.
   * @throws XTCexception
   */
  public void transform(Match m) throws XTCexception {
    // The pattern root only matches HTJ operators, so this cast always holds for a hit that
    // reached transform.
    QgmHtjOp htj = (QgmHtjOp)m.getMatchNode().getHit().getHitMatchable();
    // --- Get pieces of information to be transfered to the PAL tree -----------------------------------------------------------
    QgmProjectionSpecification projectionSpec = htj.getProjectionSpecification();
    // The predicate is read but its result is dropped; only the HTJ spec and tuple variables shape
    // the plan.
    htj.getPredicate();
    QgmHtjSpecification htjSpec = htj.getHtjSpec();
    ArrayList tupleVariables = htj.getTupleVariables();
    // --- Determine root of the HTJ spec ---------------------------------------------------------------------------------------
    QgmHtjNode htjNode = htjSpec.getRootNode();
    DocumentRootNodeCursor docRootCursor = null;
    // When the HTJ root reads a document access, that node is skipped and its first child becomes
    // the twig root.
    QgmOperator opInput = htjNode.getInput();
    if (opInput instanceof QgmAccessOp && ((QgmAccessOp)opInput).isDocumentAccess()) {
      // --- Skip this document access -----------------------------------------------------------------------------------------    
      htjNode = htjNode.getHtjChildren().get(0);
      // --- Get the document locator that has been specified within the doc node test -----------------------------------------
      Locator loc = ((QgmAccessOp)htjNode.getInput()).getLocator();
      // --- Get the node test of the document access --------------------------------------------------------------------------
      if (htjNode.getAxis() == XTCxqueryAxisStep.CHILD_STEP) {
        // A document root cursor is only built when the first child uses axis 0; otherwise it
        // stays null.
        NodeTest nt = ((QgmAccessOp)htjNode.getInput()).getNodeTest(); 
        docRootCursor = new DocumentRootNodeCursor(context, loc, nt);
      }
    }
    // --- Create the root twig node ---------------------------------------------------------------------------------------------
    TwigOptNode twigNode = TwigOptNode.createPathNode(context, 
        htjNode.getTupleVariable().getId(),
        XTCxqueryAxisStep.DESCENDANT_STEP, 
        htjNode.isNested(), 
        htjNode.getTupleSize(), 
        htjNode.getOutputPriority(), 
        null, 
        docRootCursor);
    // The twig must be complete before the operator is built, because TwigOptOperator receives
    // only the root node.
    constructPalTwig(context, htjNode, twigNode);
    TwigOptOperator twigOptOp = new TwigOptOperator(context, tupleVariables, twigNode);
    // --- Preset input cursors of the tuple variables (only index jumps on the document level are supported) ---------------------------------------
    TwigOptOperator jumpingTwigOptOp = presetNecessaryJumpingInput(context, tupleVariables, twigOptOp);
    // --- Add twig opt operators as tuple generator and input operator ---------------------------------------------------------
    TwigOptOperator tupleGenerator = jumpingTwigOptOp;
    // One operator serves both as tuple generator and as projection input, so the preset cursors
    // affect both roles.
    TwigOptOperator inputOp = jumpingTwigOptOp;
    // --- Add a projection operator ---------------------------------------------------------------------------------------------
    PalAbstractOperator rootOp = new PalProjectOperator(context, projectionSpec, inputOp, htjNode);
    // --- Add a distinct docorder sort operator if necessary --------------------------------------------------------------------
    if (projectionSpec.getContextSize() || projectionSpec.getContextPosition() || projectionSpec.getDistinctDocOrder())
      rootOp = new PalDdoCpCsOperator(context, projectionSpec, rootOp);
    // --- Map HTJ spec to PAL tree ----------------------------------------------------------------------------------------------
    htj.addPlan(rootOp, getClass().getSimpleName());
    // The plan is registered under this class's simple name, which tells it apart from the plan of
    // the full jumping pattern.
    htj.addTupleGenerator(tupleGenerator);
  }
  
  /**
   * Constructs the pal twig below the given twig node for the children of the given HTJ node.
   * @param context The query context.
   * @param about The HTJ node.
   * @param impl The twig node that corresponds to the HTJ node.
   * @throws XTCexception If a child has an unknown node type.
   */
  public void constructPalTwig(XTCxqueryContext context, QgmHtjNode about, TwigOptNode impl) throws XTCexception {
    ArrayList htjChildren = about.getHtjChildren();
    TwigOptNode node = impl;
    // A path node with several children gets an AND node, unless every path child is optional and
    // all fall under the outer OR node.
    if (about.isPathNode() && htjChildren.size() > 1 && !about.allPathChildrenOptional()) node = TwigOptNode.createAndNode(context, impl);
    TwigOptNode outerOrTwigNode = null;
    Iterator itHtjNodes = htjChildren.iterator();
    while (itHtjNodes.hasNext()) {
      QgmHtjNode htjNode = (QgmHtjNode) itHtjNodes.next();
      TwigOptNode newImpl = null;
      if (htjNode.isPathNode()) {
        if (htjNode.isOptional()) {
          // All optional path children of one parent share one lazily created outer OR node.
          if (outerOrTwigNode == null) outerOrTwigNode = TwigOptNode.createOuterOrNode(context, node);
          newImpl = htjNode.generatePalNode(context, outerOrTwigNode);
        } else newImpl = htjNode.generatePalNode(context, node);
        constructPalTwig(context, htjNode, newImpl);
      } else if (htjNode.isOrNode()) {
        // OR and AND children get a fresh structural twig node, and their children are built below
        // it recursively.
        newImpl = TwigOptNode.createOrNode(context, node);
        constructPalTwig(context, htjNode, newImpl);
      } else if (htjNode.isAndNode()) {
        newImpl = TwigOptNode.createAndNode(context, node);
        constructPalTwig(context, htjNode, newImpl);
      } else throw new XTCexception("Unknown node type");
    }
    // Output modifiers attach to impl itself, not to an inserted AND node, after all children are
    // built.
    integrateOutputModifiers(context, about, impl);
  }

  /**
   * Transfers output expression, output filters and last-from references to the twig node and
   * projects the tuple positions they read.
   */
  private void integrateOutputModifiers(XTCxqueryContext context, QgmHtjNode about, TwigOptNode impl) throws XTCexception {
    // --- Integrate according output expression ----------------------------------------------------------------------------------
    if (about.hasOutputExpression()) impl.setOutputExpression(about.getOutputExpression().transform(context, about));
    // --- Integrate output filter ------------------------------------------------------------------------------------------------
    if (about.hasOutputFilter()) {
      ArrayList outputFilters = about.getOutputFilters();
      Iterator outputFilterExpressionsIter = outputFilters.iterator();
      while (outputFilterExpressionsIter.hasNext()) {
        QgmExpression outputFilterExp = (QgmExpression)outputFilterExpressionsIter.next();
        impl.addOutputFilter(outputFilterExp.transform(context, about));
        // --- Add index number of projected tuple variable to the twig opt node ----------------------------------------------------
        int index = outputFilterExp.getTupleVariableRefs().get(0)
          .getTupleAccessOperator(context, about)
          .getTupleAccessPosition();
        // Only the first tuple variable reference of each filter is projected, so each filter is
        // expected to reference at least one.
        impl.projectOn(index);
      }
    }
    // --- Clone zero argument functions to this node ---------------------------------------------------------------------------
    if (about.hasLast()) {
      ArrayList lastFrom = about.getGetLastFrom();
      ArrayList clonedLastFrom = new ArrayList(lastFrom.size());
      Iterator lastFromIter = lastFrom.iterator();
      while (lastFromIter.hasNext()) {
        QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef)lastFromIter.next();
        PalTupleAccessOperator tupleAccess = tupleVarRef.getTupleAccessOperator(context, about);
        clonedLastFrom.add(tupleAccess);
        // --- Add index number of last from operator to be materialized to the twig opt node operator ----------------------------
        impl.projectOn(tupleAccess.getTupleAccessPosition());
      }
      // The list holds PAL tuple access operators in the same order as getGetLastFrom.
      impl.setGetLastFrom(clonedLastFrom);
    }
  }
    
  /**
   * <p>
   * Sets a document jump input cursor on the twig opt operator for each tuple variable whose input is a plain sequence
   * access without a content index and whose node test cannot be served by an element index.
   * </p>
   * 
   * @param context The query context.
   * @param tupleVariables The tuple variables of the HTJ operator.
   * @param twigOptOperator The twig opt operator to preset.
   * @return The given twig opt operator.
   */
  public static TwigOptOperator presetNecessaryJumpingInput(
      XTCxqueryContext context, 
      ArrayList<QgmTupleVariable> tupleVariables, 
      TwigOptOperator twigOptOperator) throws XTCexception {
    // Accesses with a content index are excluded up front, unlike the full jumping variant, which
    // tests this only when a predicate exists.
    Iterator tupleVarIter = tupleVariables.iterator();
    while (tupleVarIter.hasNext()) {
      QgmTupleVariable tupleVar = (QgmTupleVariable)tupleVarIter.next();
      QgmOperator input = tupleVar.getInput();
      if (input instanceof QgmAccessOp) {
        QgmAccessOp accessOp = (QgmAccessOp)input;
        // --- Document jump (not for accesses with a content index) ----------------------------------------------------------------
        if (!accessOp.hasProjectionSpecification() && !accessOp.hasSortingSpecification() && accessOp.isSequenceAccess()
            && !IndexMatchingUtil.checkForContentIndex(context, accessOp)
            && !IndexMatchingUtil.checkForCasIdxAsContentIdx(context, accessOp)) {
          NodeTest nodeTest = accessOp.getNodeTest();
          // --- Determine type of node test --------------------------------------------------------------------------------------
          boolean docJump = false;
          // Axis 1 always leads to a document jump, whatever the node test is.
          if (accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) docJump = true; 
          else if (nodeTest instanceof XTCxqueryAnyKindTest) docJump = true;
          else if (nodeTest instanceof XTCxqueryAttributeTest) docJump = true;
          else if (nodeTest instanceof XTCxqueryTextTest) docJump = true;
          else if (nodeTest instanceof XTCxqueryElementTest) {
            XTCxqueryElementTest elNodeTest = (XTCxqueryElementTest)nodeTest;
            // A named element test gets no cursor here; only unnamed or "*" tests jump.
            if (elNodeTest.getElementName() == null || elNodeTest.getElementName().equals("*")) docJump = true;
          } else if (nodeTest instanceof XTCxqueryNameTest) {
            XTCxqueryNameTest elNameTest = (XTCxqueryNameTest)nodeTest;
            if (elNameTest.getName() == null) docJump = true;
          }
          // Named element and name tests, and any other node test type, keep the default input
          // cursor.
          if (docJump == false) continue;
          // --- Guess if jumping index might be faster ---------------------------------------------------------------------------
          QgmExpression predicate = accessOp.getPredicate();
          PalExpression jumpCondition = null;
          // A predicate that references tuple variables cannot serve as a standalone jump
          // condition, so no cursor is set.
          if (predicate != null && predicate.getTupleVariableRefs().size() > 0) continue;
          // --- Standard document jump -------------------------------------------------------------------------------------------
          if (predicate != null) jumpCondition = predicate.transform(context, (PalTupleGenerator)null);
          // --- Set input cursor on twig opt operator ----------------------------------------------------------------------------
          twigOptOperator.setInputCursor(
              tupleVar, 
              new DocJumpTwigOptCursor(context, accessOp.getLocator(), nodeTest, jumpCondition));
        }
      }
    }
    // The operator is changed in place and returned only for chaining.
    return twigOptOperator;
  }

}
