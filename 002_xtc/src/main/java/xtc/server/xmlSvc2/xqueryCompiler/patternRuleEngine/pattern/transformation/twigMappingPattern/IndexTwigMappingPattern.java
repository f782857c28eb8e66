/*
 * Translates a hash-twig-join QGM operator that has no sorting specification into a PAL twig plan.
 * The constructor registers a one-node pattern that matches such operators. `transform` handles a
 * document-access root, then builds a `TwigOptNode` tree through the recursive `constructPalTwig`,
 * which calls `integrateOutputModifiers` on each node. It wraps the tree in a `TwigOptOperator`
 * and lets `presetPathIndexInput` swap some input cursors for index scans. It then wraps the
 * result in a projection, and optionally a DdoCpCs operator, before attaching the plan and tuple
 * generator to the matched operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.twigMappingPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.ATBinput;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.ATBtwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessCasIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessPathIdxInElementIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessPathIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Pattern for Twig-translation of Hash-Twig-Join
 */
public class IndexTwigMappingPattern extends AbstractPattern implements Pattern {

    /**
     * Query context captured at construction; `transform` hands it to every node, cursor and
     * operator it creates.
     */
    private XTCxqueryContext context;

    public IndexTwigMappingPattern(XTCxqueryContext context) {
        this.context = context;
        // Accepts a hit only when the hash-twig-join has no sorting specification; an
        // `XTCexception` from the lookup is treated as a non-match rather than propagated.
        ProgrammedMatcher optOperatorWithoutSequenceMatcher = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                try {
                    if (((QgmHtjOp) hit.getHitMatchable())
                            .getSortingSpecification() == null) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (XTCexception e) {
                    return false;
                }
            }
        };
        // The root matches one `QgmHtjOp` anywhere below the start node (descendant axis, once
        // occurrence), filtered by the matcher above.
        patternRoot = new PatternNode("QgmHtjOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
                optOperatorWithoutSequenceMatcher);
        // Must run after `patternRoot` is set, since the exposed nodes are derived from it.
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XTCexception {
        // The matcher only accepts `QgmHtjOp` hits, so this cast holds for any match this pattern
        // produces.
        QgmHtjOp op = (QgmHtjOp) match.getMatchNode().getHit()
                .getHitMatchable();

        QgmProjectionSpecification projectionSpecification = op
                .getProjectionSpecification();
        op.getPredicate();
        QgmHtjSpecification htjSpecification = op.getHtjSpec();

        // Tuple variables of the whole join; they define the tuple layout of the `TwigOptOperator`
        // built below.
        ArrayList htjTupleVariables = op
                .getTupleVariables();

        QgmHtjNode htjNode = htjSpecification.getRootNode();

        // Special handling for root nodes
        DocumentRootNodeCursor rootNodeCursor = null;
        // Stays null unless the root reads a document, in which case `presetPathIndexInput`
        // receives null as its locator.
        Locator locator = null;
        // When the root's input is a document access, the root stands for the document itself, so
        // translation restarts at its first child, which must exist because get(0) throws on an
        // empty list.
        QgmOperator inputOp = htjNode.getInput();
        if (inputOp instanceof QgmAccessOp
                && ((QgmAccessOp) inputOp).isDocumentAccess()) {

            htjNode = htjNode.getHtjChildren().get(0);

            // The locator comes from the child's access operator, not the document access, and is
            // reused for the index lookup later.
            locator = ((QgmAccessOp) htjNode.getInput()).getLocator();

            // Only a child step from the document needs a `DocumentRootNodeCursor`, which
            // restricts input to the root element passing the node test; for other axes
            // `rootNodeCursor` stays null.
            if (htjNode.getAxis() == XTCxqueryAxisStep.CHILD_STEP) {
                NodeTest rootNodeTest = ((QgmAccessOp) htjNode.getInput())
                        .getNodeTest();
                rootNodeCursor = new DocumentRootNodeCursor(context, locator,
                        rootNodeTest);
            }
        }
        // The top twig node is always created with the descendant step; it carries the root's
        // tuple variable id, nesting flag, tuple size and output priority, plus the root cursor,
        // which may be null.
        TwigOptNode palNode = TwigOptNode.createPathNode(context,
                htjNode.getTupleVariable().getId(),
                XTCxqueryAxisStep.DESCENDANT_STEP, htjNode.isNested(), htjNode
                        .getTupleSize(), htjNode.getOutputPriority(), null,
                rootNodeCursor);

        // generate main twig
        constructPalTwig(context, htjNode, palNode);

        // The operator takes ownership of the finished node tree; `constructPalTwig` must have
        // completed first so the tree is whole.
        TwigOptOperator twigOptOperator = new TwigOptOperator(context,
                htjTupleVariables, palNode);

        // Every path through `presetPathIndexInput` returns the operator it was given, so this
        // reassignment keeps the same instance, possibly with some input cursors replaced.
        twigOptOperator = presetPathIndexInput(context, twigOptOperator, op,
                locator);
        
        // Kept separately because `operator` is wrapped below, while the tuple generator
        // registered at the end must be the twig operator itself.
        TwigOptOperator inputOperator = twigOptOperator;

        // Projects the twig tuples according to the join's projection specification, relative to
        // the (possibly replaced) root node.
        PalAbstractOperator operator = new PalProjectOperator(context,
                projectionSpecification, inputOperator, htjNode);

        // Context size/position or distinct document order require an
        // additional operator
        if(projectionSpecification.getContextSize() ||
           projectionSpecification.getContextPosition() ||
           projectionSpecification.getDistinctDocOrder()){
        operator = new PalDdoCpCsOperator(context, projectionSpecification,
                operator);
        }

        // The plan is registered under the simple class name, here `IndexTwigMappingPattern`.
        op
                .addPlan(operator, this.getClass()
                        .getSimpleName());

        // The tuple generator is the bare twig operator, not the projection or DdoCpCs wrapper.
        op.addTupleGenerator(inputOperator);
    }

    /**
     * Depth-first translation: each HTJ child becomes a PAL node attached under `palNode` and is
     * then recursed into; output modifiers of `node` are applied after all its children are built.
     */
    public void constructPalTwig(XTCxqueryContext context, QgmHtjNode node,
            TwigOptNode palNode) throws XTCexception {
        ArrayList children = node.getHtjChildren();
        // Keeps the node passed in, because `palNode` may be replaced by an AND node below while
        // output modifiers must land on the original node.
        TwigOptNode palCurrentNode = palNode;
        // Created lazily and at most once per call, so all optional path children of one node
        // share a single OUTER-OR node.
        TwigOptNode outerOrNode = null;
        // Inserts an AND node only for a path node with several children of which at least one is
        // required; for example two required children get an AND parent, while a single child or
        // all-optional children attach directly.
        if (node.isPathNode() && children.size() > 1
                && !node.allPathChildrenOptional()) {
            palNode = TwigOptNode.createAndNode(context, palNode);
        }

        Iterator it = children.iterator();
        while (it.hasNext()) {
            QgmHtjNode child = (QgmHtjNode) it.next();
            TwigOptNode childPalNode = null;

            if (child.isPathNode()) {
                // Optional path children hang under the shared OUTER-OR node instead of the AND or
                // path node.
                if (child.isOptional()) {

                    // created the OuterOr node before all other inner sequence
                    // nodes
                    if (outerOrNode == null) {
                        outerOrNode = TwigOptNode
                                .createOuterOrNode(context, palNode);
                    }
                    // assigns the childPalNode
                    childPalNode = child.generatePalNode(context, outerOrNode);
                } else {
                    // Required path children attach to `palNode`, which is the AND node when one
                    // was inserted above.
                    childPalNode = child.generatePalNode(context, palNode);
                }

                // Recurses with the child's new PAL node, so grandchildren attach under it.
                constructPalTwig(context, child, childPalNode);

            } else if (child.isOrNode()) {
                // OR and AND children get a fresh node of their kind under `palNode`; their own
                // output modifiers then go onto that OR or AND node.
                constructPalTwig(context, child, TwigOptNode
                        .createOrNode(context, palNode));
            } else if (child.isAndNode()) {
                constructPalTwig(context, child, TwigOptNode
                        .createAndNode(context, palNode));
            } else {
                // Any other node kind aborts the whole translation.
                throw new XTCexception("Unknown node type");
            }

        }

        // update outputexpressions
        integrateOutputModifiers(context, node, palCurrentNode);

    }

    /**
     * Copies three kinds of output modifiers from a QGM node onto its twig node: output
     * expression, output filters and getLast references, each transformed relative to the QGM
     * node.
     */
    private void integrateOutputModifiers(XTCxqueryContext context,
            QgmHtjNode qgmHtjNode, TwigOptNode twigOptNode) throws XTCexception {
        // Introduce output expression
        if (qgmHtjNode.hasOutputExpression()) {
            // The expression is transformed in the scope of this HTJ node so its tuple accesses
            // resolve to this node's positions.
            twigOptNode.setOutputExpression(qgmHtjNode
                    .getOutputExpression().transform(context, qgmHtjNode));
        }

        // Introduce output filters
        if (qgmHtjNode.hasOutputFilter()) {
            // For each filter, its PAL form is added, and the tuple position of its first tuple
            // variable reference is projected on, so the filtered value stays in the tuple; a
            // filter without references would throw on get(0).
            ArrayList qgmOutputFilters = qgmHtjNode.getOutputFilters();

            for (Iterator iterator = qgmOutputFilters.iterator(); iterator
                    .hasNext();) {
                QgmExpression qgmOutputFilter = (QgmExpression) iterator.next();
                PalExpression palOutputFilter = qgmOutputFilter
                        .transform(context, qgmHtjNode);
                twigOptNode.addOutputFilter(palOutputFilter);
                QgmTupleVariableRef qgmBaseTupleVariableReference = qgmOutputFilter
                        .getTupleVariableRefs().get(0);
                PalTupleAccessOperator tupleAccessOperator = qgmBaseTupleVariableReference
                        .getTupleAccessOperator(context, qgmHtjNode);
                int tupleAccessPosition = tupleAccessOperator
                        .getTupleAccessPosition();
                twigOptNode.projectOn(tupleAccessPosition);
            }
        }

        // Add palnodes which are children of getLast function
        if (qgmHtjNode.hasLast()) {
            // Each getLast source yields a tuple access operator whose position is projected on;
            // the collected list keeps the order of `getLastFrom`.
            ArrayList getLastFrom = qgmHtjNode.getGetLastFrom();

            ArrayList getLastTupleAccessOperators = new ArrayList(getLastFrom
                    .size());

            for (Iterator iter = getLastFrom.iterator(); iter.hasNext();) {
                QgmTupleVariableRef qgmTupleVariableRef = (QgmTupleVariableRef) iter
                        .next();
                PalTupleAccessOperator tal = qgmTupleVariableRef
                        .getTupleAccessOperator(context, qgmHtjNode);
                getLastTupleAccessOperators.add(tal);
                twigOptNode.projectOn(tal
                        .getTupleAccessPosition());
            }
            twigOptNode.setGetLastFrom(getLastTupleAccessOperators);
        }

    }

 
    /**
     * Only for operators on elementless documents; otherwise `twigOpt` is returned untouched. In
     * three passes it finds an index per required path node, folds nodes into ancestor up-fragment
     * indexes where those rank better, and then installs index-scan cursors as input for the
     * matched tuple variables.
     */
    public static TwigOptOperator presetPathIndexInput(
            XTCxqueryContext ctx, TwigOptOperator twigOpt, QgmHtjOp twigOp,
            Locator locator) throws XTCexception {

        if (twigOp.operatesOnElementlessDocuments()) {

            // Get all available indexes for the specific document
            ctx.getIndexes(locator);

            // used for checking which nodes have already been matched
            // to avoid double match
            TwinArrayList matchedIndexes = new TwinArrayList();

            // contains the index as a key and a list of nodes a value
            HashMap idx2Node = new HashMap();

            // contains the parent as key and a list of indexes as value
            // for up-fragment optimization
            HashMap idx2Parent = new HashMap();

            // skip main document nods, just consider $var pathexpressions
            boolean skipFirstExpression = true;

            // Iterate over all twig nodes which represent a path
            ArrayList pathNodes = twigOp.getHtjSpec()
                    .getHtjPathNodesInPostorder();

            // FIND MATCHING INDEXES ###############
            for (Iterator iter = pathNodes.iterator(); iter.hasNext();) {

                // Postorder visits children before parents, so descendants record their indexes in
                // `idx2Parent` before any ancestor is processed.
                QgmHtjNode currentNode = (QgmHtjNode) iter
                        .next();

                // Optional and outer nodes never get an index of their own.
                if (!(currentNode.isOptional() || currentNode.isOuter())) {

                    // `skipFirstExpression` is always true here, so the document-level step is not
                    // matched against indexes.
                    ArrayList matchingIndexes = IndexMatchingUtil.findPathIndexes(
                            ctx, currentNode, skipFirstExpression);

                    // no indexes matched
                    if (matchingIndexes.size() == 0) {
                        // Nodes without a matching index keep their default input cursor.
                        continue;
                    } else {
                        // generate data structures to save information which
                        // index has to be used for a certain node
                        SingleIdxDefinition index = IndexMatchingUtil
                                .getBestIndex(matchingIndexes);

                        // generate hashtables which map a node to an index
                        matchedIndexes.add(currentNode, index);

                        // save all parent nodes up to the next branching in order
                        // to optimize multiple predicates in seperate subpaths

                        QgmHtjNode parent = currentNode.getParent();
                        // Walks up until the root, an optional node or an OR node, adding the
                        // index to every path ancestor; for example an index on C under path nodes
                        // B then A gives B and A each that index, and an ancestor can collect
                        // several.
                        while (parent != null
                                && (!parent.isOptional() && !parent.isOrNode())) {
                            if (parent.isPathNode()) {
                                ArrayList nodes = (ArrayList) idx2Parent
                                        .get(parent);
                                if (nodes == null) {
                                    nodes = new ArrayList();
                                    idx2Parent.put(parent, nodes);
                                }
                                nodes.add(index);

                            }
                            parent = parent.getParent();
                        }
                    }
                }
            }
            // Without any matched node there is nothing to install, so the operator is returned as
            // is.
            if (matchedIndexes.size() == 0) {
                return twigOpt;
            }

            // CHOOSE BEST INDEX FOR MATCHING NODES AND LINK NODES WITH FILTER
            // OR UPFRAGMENT INDEXES ##################
            for (Iterator iter = twigOp.getHtjSpec().getHtjPathNodes()
                    .iterator(); iter.hasNext();) {
                QgmHtjNode currentNode = (QgmHtjNode) iter
                        .next();

                // Only nodes with children, excluding document or collection access, can act as
                // up-fragment targets.
                if (currentNode.getChildren() != null
                        && !currentNode.isDocCollAccessOp()) {

                    ArrayList uFrags = (ArrayList) idx2Parent.get(currentNode);
                    // Position of this node in `matchedIndexes`, or -1 when it got no filter
                    // index.
                    int filterIndex = matchedIndexes.indexOfL1(currentNode);
                    SingleIdxDefinition filterIdx = null;

                    if (filterIndex >= 0) {
                        filterIdx = (SingleIdxDefinition) matchedIndexes
                                .getL2(matchedIndexes.indexOfL1(currentNode));
                    }
                    if (uFrags == null) {
                        uFrags = new ArrayList();
                    }

                    // Candidates list up-fragment indexes first and the node's own filter index
                    // last, so the last position identifies the filter index.
                    ArrayList indexCandidates = new ArrayList();

                    if (uFrags != null) {
                        indexCandidates.addAll(uFrags);
                    }

                    if (filterIdx != null) {
                        indexCandidates.add(filterIdx);
                    }

                    // Yields the position of the preferred candidate, or -1 when none is chosen.
                    int bestPosition = IndexMatchingUtil
                            .chooseBestIndex(indexCandidates);

                    // the filter index itself is always the last candidate
                    if (bestPosition != -1
                            && (filterIdx == null || bestPosition != indexCandidates
                                    .size() - 1)) {
                        // Reached when an up-fragment index wins, or any candidate when there is
                        // no filter index; for candidates [u1, u2, f], position 0 groups the node
                        // under u1 in `idx2Node` and drops its own filter entry, while position 2
                        // keeps f.
                        SingleIdxDefinition index = (SingleIdxDefinition) indexCandidates
                                .get(bestPosition);
                        ArrayList indexNodes = (ArrayList) idx2Node
                                .get(index);

                        if (indexNodes == null) {
                            indexNodes = new ArrayList();
                            idx2Node.put(index, indexNodes);
                        }
                        indexNodes.add(currentNode);

                        // remove filient index
                        if (matchedIndexes.containsL1(currentNode)) {
                            matchedIndexes.remove(matchedIndexes
                                    .indexOfL1(currentNode));
                        }
                    }

                }
            }

            // CREATE CORRESPONDING PAL-OPERATORS ################
            for (int i = 0; i < matchedIndexes.size(); i++) {
                // Each remaining node/index pair gets a scan cursor chosen by index kind.
                QgmHtjNode node = (QgmHtjNode) matchedIndexes
                        .getL1(i);
                SingleIdxDefinition index = (SingleIdxDefinition) matchedIndexes
                        .getL2(i);
                ArrayList uFragNodes = (ArrayList) idx2Node.get(index);

                AbstractTwigOptCursor cursor = null;
                PalExpression fcr = null;
                // get the predicate for optimized Dewey => offset mapping
                QgmAccessOp opAccess = (QgmAccessOp) node
                        .getTupleVariable().getInput();
                QgmExpression fce = opAccess.getPredicate();

                if (fce != null) {
                    fcr = fce.transform(ctx,
                            (PalTupleGenerator) null);
                }

                // The kind checks run in sequence, so if an index reports several kinds, the last
                // matching assignment decides the cursor.
                if (index.isCasIndex()) {
                    cursor = (AbstractTwigOptCursor) SequenceAccessCasIdxScanTransformation
                            .translateToCasIdxScan(ctx, opAccess, index);
                }

                if (index.isPathIndex()) {
                    cursor = SequenceAccessPathIdxScanTransformation.translateToPathIdxScan(
                            ctx, opAccess, index, fcr);
                }

                if (index.isElementIndex()) {
                    cursor = SequenceAccessPathIdxInElementIdxScanTransformation
                            .translateToPathIdxOverElementIdxScan(ctx,
                                    opAccess, index, fcr);

                }

                // split element input, update all index position and connect
                if (uFragNodes != null && uFragNodes.size() > 0) {
                    // last Node where filter index was introduces
                    // necessary because multiple upFragment indexes with the
                    // same sequence can not be generated within one
                    // upFragmentTransformation and therefore if we want an twig
                    // we have to assign the same twig tuple position
                    uFragNodes.add(node);

                    // generate simple path Expression
                    SimplePathExpr pe = twigOp.getHtjSpec()
                            .getPathFor(ctx, node,
                                    opAccess.getLocator(), false);

                    // One `ATBinput` is shared by the up-fragment nodes and the filter node; it is
                    // built from the scan cursor and the simple path expression leading to `node`.
                    ATBinput binput = new ATBinput(ctx, locator, cursor, pe,
                            uFragNodes);

                    // connect es with cursor
                    Iterator nodeIt = uFragNodes.iterator();
                    while (nodeIt.hasNext()) {
                        QgmHtjNode currentNode = (QgmHtjNode) nodeIt
                                .next();
                        // Every node in the group gets its own cursor over the shared input,
                        // installed for its tuple variable.
                        cursor = new ATBtwigOptCursor(ctx, currentNode, binput);
                        twigOpt.setInputCursor(
                                currentNode.getTupleVariable(), cursor);
                    }
                } else {
                    // Without up-fragment sharers the scan cursor feeds only this node's tuple
                    // variable.
                    twigOpt.setInputCursor(node.getTupleVariable(), cursor);
                }
            }
        }
        // Returns the instance that was passed in, with any cursors set above.
        return twigOpt;
    }

}
