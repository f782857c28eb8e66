/*
 * Rewrites a QgmHtjOp operator that has no sorting specification into a PAL plan built around a
 * TwigOptOperator. The constructor registers a single-node pattern whose programmed matcher
 * accepts only such operators. transform takes the matched operator and may skip a leading
 * document-access node. It then builds a TwigOptNode tree by recursing over the QGM HTJ nodes in
 * constructPalTwig and wraps the twig operator in projection operators. Each QGM node's output
 * modifiers are attached by integrateOutputModifiers only after all of its children have been
 * mapped.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.twigMappingPattern;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SimpleTwigMappingPattern extends AbstractPattern implements Pattern {

      //~ Instance fields --------------------------------------------------------------------------

      private XTCxqueryContext context;


      //~ Constructors -----------------------------------------------------------------------------

      /**
       *  Creates new pattern matching on a QgmHtjOp node without sorting specification.
       *
       */
      public SimpleTwigMappingPattern(XTCxqueryContext context) {
            // Kept for transform; constructPalTwig and integrateOutputModifiers receive the
            // context as a parameter instead.
            this.context = context;
            // Set up matcher.
            ProgrammedMatcher progMatcher = new ProgrammedMatcher() {
                  // Check for HTJ matchable without sorting specification.
                  @Override
                  public boolean match(PatternNodeHit node) {
                        try {
                              // The cast relies on the pattern node being declared for "QgmHtjOp"
                              // below, so only such operators reach this matcher; a null sorting
                              // specification is what makes the operator match.
                              if (((QgmHtjOp) node.getHitMatchable()).getSortingSpecification() == null) {
                                    return true;
                              }
                              return false;
                        } catch (XTCexception e) {
                              return false;
                        }
                  }
            };

            // Set up pattern.
            patternRoot = new PatternNode("QgmHtjOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, progMatcher);
            // Must run after patternRoot is assigned, because the exposed node list is derived
            // from that root.
            patternNodes = exposePatternNodes();
      }


      //~ Methods ----------------------------------------------------------------------------------

      /*
       * (non-Javadoc)
       *
       * @see pattern.Pattern#transform(pattern.Match)
       */
      @Override
      public void transform(Match match) throws XTCexception {
            // One operator matches.
            // 1.) Obtain access to the PAL twig.
            // 2.) Build a new TwigOptOperator object
            // 3.) Add the resulting plan to the matched QgmOperator
            // 4.) Add the TwigOptOperator as a tuple generator to the matched QgmOperator
            QgmHtjOp htjOp = (QgmHtjOp) match.getMatchNode().getHit().getHitMatchable();
            QgmProjectionSpecification projectionSpec = htjOp.getProjectionSpecification();
            QgmHtjSpecification htjSpec = htjOp.getHtjSpec();
            ArrayList tupleVariables = htjOp.getTupleVariables();
            QgmHtjNode htjNode = htjSpec.getRootNode();
            QgmHtjNode tempNode;
            DocumentRootNodeCursor cursor = null;
            Locator dla = null;
            
            //   1.) Obtain access to the PAL twig.
            // Get document access if any
            QgmOperator input = htjNode.getInput();
            // When the root's input is a document access, the root itself is not mapped; its first
            // child becomes the twig root instead. This assumes the root has at least one child
            // and that the child's input is a QgmAccessOp.
            if (input instanceof QgmAccessOp && ((QgmAccessOp)input).isDocumentAccess()) {
              // Skip this node
              tempNode = htjNode.getHtjChildren().get(0);
              dla = ((QgmAccessOp) tempNode.getInput()).getLocator();
              // Create document root cursor for an axis value of 0
              if (tempNode.getAxis() == XTCxqueryAxisStep.CHILD_STEP) {                  
                  // A document root cursor is built only for a child step; for any other axis the
                  // cursor stays null and the root path node is created without one.
                  NodeTest nodeTest = ((QgmAccessOp) tempNode.getInput()).getNodeTest();
                  cursor = new DocumentRootNodeCursor(context, dla, nodeTest);
              }
              // From here on the skipped child stands in for the root, so the tuple variable,
              // nesting, tuple size and output priority below come from it.
              htjNode = tempNode;
            }            

            // Add root path node, using the document root cursor if one was created
            TwigOptNode palRoot = TwigOptNode.createPathNode(context, htjNode.getTupleVariable().getId(), XTCxqueryAxisStep.DESCENDANT_STEP,
                  htjNode.isNested(),
                  htjNode.getTupleSize(),
                  htjNode.getOutputPriority(),
                  null, cursor);

            // Build twig
            constructPalTwig(context, htjNode, palRoot);

            // Create Twig operator
            TwigOptOperator twigPAL = new TwigOptOperator(context, tupleVariables, palRoot);

            // Add project operators
            PalAbstractOperator projectPAL =
                  new PalProjectOperator(context, projectionSpec, twigPAL, htjNode);
            // The DDO/CP/CS wrapper is added only when the projection needs context size, context
            // position or distinct document order; otherwise the plain project operator is the
            // plan.
            if (projectionSpec.getContextSize()
                 || projectionSpec.getContextPosition()
                 || projectionSpec.getDistinctDocOrder()) {
                  projectPAL = new PalDdoCpCsOperator(context, projectionSpec, projectPAL);
            }

            // Set PAL and iterator arrays.
            htjOp.addPlan(projectPAL, this.getClass().getSimpleName());
            // The twig operator, not the wrapping project operator, is what is registered as the
            // tuple generator.
            htjOp.addTupleGenerator(twigPAL);

      }

      /**
       * Recursively mirrors the children of qgmNode under palNode: path children become path nodes
       * via generatePalNode, and OR or AND children become the matching TwigOptNode kinds. Each
       * new node then becomes the parent for its own children's recursive call.
       */
      public void constructPalTwig(XTCxqueryContext context, QgmHtjNode qgmNode, TwigOptNode palNode)
            throws XTCexception {
            ArrayList children = qgmNode.getHtjChildren();
            // Save reference to parent node for optional child and/or output modifier integration
            TwigOptNode savedPalNode = palNode;

            // Create AND node
            if (qgmNode.isPathNode() && children.size() > 1  && !qgmNode.allPathChildrenOptional()) {
                  // Siblings are grouped under a new AND node unless all path children are
                  // optional. palNode now points at that AND node, while savedPalNode still holds
                  // the original for the output modifiers.
                  palNode = TwigOptNode.createAndNode(context, palNode);
            }

            // Outer OR node, created on the first optional path child
            TwigOptNode optPalNode, outerOrNode = null;

            // Example: a path node with a required child A and optional children B and C gets an
            // AND node. A is generated under the AND node, B creates the single outer OR node
            // under it, and C reuses that same outer OR node.
            for (Iterator i = children.iterator(); i.hasNext();) {
                  QgmHtjNode tempNode = (QgmHtjNode) i.next();

                  if (tempNode.isPathNode()) {
                        // 1. Create path node
                        if (tempNode.isOptional()) {
                              // Only one outer OR node exists per call, so every optional path
                              // child of this node shares it.
                              if (outerOrNode == null) {
                                    outerOrNode = TwigOptNode.createOuterOrNode(context, palNode);
                              }

                              optPalNode = tempNode.generatePalNode(context, outerOrNode);
                        }
                        else {
                              optPalNode = tempNode.generatePalNode(context, palNode);
                        }

                        // 2. Process children
                        constructPalTwig(context, tempNode, optPalNode);
                  }
                  else if (tempNode.isOrNode()) {
                        optPalNode = TwigOptNode.createOrNode(context, palNode);
                        constructPalTwig(context, tempNode, optPalNode);
                  }
                  else if (tempNode.isAndNode()) {
                        optPalNode = TwigOptNode.createAndNode(context, palNode);
                        constructPalTwig(context, tempNode, optPalNode);
                  }
                  else {
                        // Every child must be a path, OR or AND node; any other kind aborts the
                        // whole mapping.
                        throw new XTCexception("Unknown node type");
                  }
            }

            // Modifiers go on the node passed in, not on any AND node created above, and only
            // after the whole subtree has been built.
            integrateOutputModifiers(context, qgmNode, savedPalNode);
      }

      /**
       * Adds output expressions, output filters and get last info to the given node.
       *
       * @param context
       * @param qgmNode
       * @param palNode
       * @throws XTCexception 
       */
      private void integrateOutputModifiers(
            XTCxqueryContext context,
            QgmHtjNode qgmNode,
            TwigOptNode palNode)
            throws XTCexception {
            // Output expression
            if (qgmNode.hasOutputExpression()) {
                  // The QGM output expression is transformed relative to qgmNode so that its tuple
                  // references resolve against this node.
                  palNode.setOutputExpression(
                        qgmNode.getOutputExpression().transform(context, qgmNode));
            }

            // Output filter
            if (qgmNode.hasOutputFilter()) {
                  for (QgmExpression filterQgm : qgmNode.getOutputFilters()) {
                        // Each filter is transformed and added in list order.
                        palNode.addOutputFilter(filterQgm.transform(context, qgmNode));
                        // Only the first tuple variable reference of the filter is resolved, and
                        // its tuple position is projected on so that the filter's input column
                        // stays in the node's output.
                        PalTupleAccessOperator access =
                              filterQgm
                                    .getTupleVariableRefs()
                                    .get(0).getTupleAccessOperator(
                                    context,
                                    qgmNode);
                        palNode.projectOn(access.getTupleAccessPosition());
                  }
            }

            // Get last info
            if (qgmNode.hasLast()) {
                  // Collects one tuple access operator per get-last reference, keeping the order
                  // of getGetLastFrom.
                  ArrayList palGetLastFrom = new ArrayList();
                  ArrayList qgmGetLastFrom = qgmNode.getGetLastFrom();
                  for (Iterator k = qgmGetLastFrom.iterator(); k.hasNext();) {
                        QgmTupleVariableRef ref = (QgmTupleVariableRef) k.next();
                        PalTupleAccessOperator access = ref.getTupleAccessOperator(context, qgmNode);
                        palGetLastFrom.add(access);
                        // Each referenced position is also projected on, for the same reason as
                        // with the filters.
                        palNode.projectOn(access.getTupleAccessPosition());
                  }
                  // Set only when hasLast holds; otherwise the node's get-last list is never
                  // assigned here.
                  palNode.setGetLastFrom(palGetLastFrom);
            }
      }

}
