/*
 * Fuses a StructuralJoin with the join or twig below it into a single TwigJoin plan, returning
 * null whenever the rule does not apply. There are two cases, both needing an Access on the left
 * and an axis accepted by qualifiesForFusion. In the first, the right input is a StructuralJoin
 * over two Accesses, and a new two-node path twig is built. In the second, the right input is
 * already a TwigJoin, which is cloned and extended by one more path node for the outer join's
 * step. In both cases, the input mask from TransformationUtil.checkInputMask picks which twig
 * nodes carry EXTERNAL output and what tuple sizes they get. Checked failures become null, so the
 * optimizer just skips the rule.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.StateCreationException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.NodeType;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.OutputPriority;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This class is responsible for implementing the join fusion rule for
 * StructuralJoins.
 * 
 * This rule is
 * 
 * 
 *           A
 *          / \
 *         B   G
 *        / \
 *       E   F
 * $d/s1::node1/s2::node2/s3::node3/../s(n-1)::node(n-1)/sn::node(n)
 * 
 */
public final class JoinFusion
    implements Transformation {

    /**
     * The join and every input read from it are cloned first, so the plan passed in is never
     * changed, even when the rule gives up halfway.
     */
    @SuppressWarnings("unchecked")
    public Plan apply(Plan plan, XTCxqueryContext context) {
        if (!(plan instanceof StructuralJoin)) {
            return null;
        }

        if (plan.getChildren().size() != 2)
            return null;

        StructuralJoin join = (StructuralJoin) plan.clone();

        try {
            Plan left = join.getChildren().get(0).clone();
            Plan right = join.getChildren().get(1).clone();

            // check for access-access combination
            // the structural join has to be path or //
            if (right instanceof StructuralJoin
                    && right.getChildren().size() == 2
                    && right.getChildren().get(0) instanceof Access
                    && right.getChildren().get(1) instanceof Access
                    && left instanceof Access) {
                // Both the outer and the inner join must use an axis accepted by
                // qualifiesForFusion and must not be mapped to navigation; otherwise the pair is
                // not fused.
                StructuralJoin innerJoin = (StructuralJoin) right.clone();
                if (!qualifiesForFusion(join) || !qualifiesForFusion(innerJoin))
                    return null;
                Access outerAccess = (Access) innerJoin.getChildren()
                                               .get(0).clone();
                Access rightAccess = (Access) innerJoin.getChildren()
                                               .get(1).clone();

                // With the (true, true) input mask on the outer join this case is not handled, and
                // null is returned before any twig is built.
                if (TransformationUtil.checkInputMask(true, true, join))
                    return null;
                

                // The twig reads from the locator of the inner join's first Access, and its simple
                // path expression is collected by SimplePathExprBuilder from the outer join.
                Locator locator = outerAccess.getLocator();
                TwigJoin twig = PlanFactory.createTwigJoin(join, context);
                SimplePathExprBuilder speBuilder = new SimplePathExprBuilder();
                speBuilder.visit(join);
                twig.setPathExpr(speBuilder.getPathExpr());

                twig.setLocator(locator);

                int innerAxis = innerJoin.getAxis(), joinAxis = join.getAxis();

                // Tuple variable 1 of the new twig identifies the node for the inner join's step
                // and tuple variable 2 the node for the outer join's step; these ids are the ones
                // given to the two path nodes.
                int outerNode = twig.getTupleVariables().get(1).getId(), joinNode = twig
                                                                    .getTupleVariables()
                                                                    .get(2)
                                                                    .getId();

                // define the outputs of the two nodes, none is set by default
                AbstractTwigOptNode.OutputPriority outputj = null, outputInner = null;
                int nInner;// number of returned results by the inner node
                int nJoin;// returned results by the join node
                nInner = nJoin = join
                    .getTupleSize(StructuralJoin.InputType.A);
                nInner = innerJoin
                    .getTupleSize(StructuralJoin.InputType.A);
                // A child axis on the inner join marks the twig as evaluating in a child context.
                if (innerAxis == XTCxqueryAxisStep.CHILD_STEP) {
                    twig.setChildContext(true);
                }
                // is: IA T based on the join
                if (TransformationUtil.checkInputMask(true, false, join)) {
                    // Under this mask, the node built for the inner step gets EXTERNAL output and
                    // the node for the outer join's step gets none; each returns one value per
                    // tuple.
                    outputj = OutputPriority.EXTERNAL;
                    outputInner = OutputPriority.NONE;
                    nInner = nJoin = 1;
                }
                // is: T IA based on the join
                else if (TransformationUtil.checkInputMask(false, true, join)) {
                    outputj = OutputPriority.NONE;
                    outputInner = OutputPriority.EXTERNAL;
                    nInner = nJoin = 1;

                }
                // is: IA IA based on the join
                else if (TransformationUtil.checkInputMask(true, true, join)) {
                    outputj = OutputPriority.EXTERNAL;
                    outputInner = OutputPriority.EXTERNAL;
                    nInner = nJoin = 1;
                    // If the inner join has the (false, true) mask, the twig's output expression
                    // list is inverted so that its order matches the node order of the fused
                    // pattern.
                    if (TransformationUtil.checkInputMask(false, true,
                                                          innerJoin)) {
                        twig.getProjectionSpecification()
                            .setOutputExpressions(TransformationUtil.invertOutputExpression(twig
                                                                                   .getProjectionSpecification()
                                                                                   .getOutputExpressions()));
                    }
                }

                // No mask matched, so no output could be assigned and the rule does not apply.
                if (outputj == null)
                    return null;
                TwigOptNode nodeInner = null;
                // The node for the inner step has nothing above it and becomes the twig root; the
                // node for the outer step is created below it by passing nodeInner, which gives a
                // two-node path.
                nodeInner = TwigOptNode.createPathNode(context, outerNode,
                                                       innerAxis, false, nInner,
                                                       outputj, null, null);

                TwigOptNode joinNode2 = TwigOptNode.createPathNode(context,
                                                                   joinNode,
                                                                   joinAxis,
                                                                   false, nJoin,
                                                                   outputInner,
                                                                   nodeInner, null);
                twig.addTwigNode(nodeInner);
                twig.addTwigNode(joinNode2);
                // Inputs are added as the inner join's right Access, then its left Access, then
                // the outer join's left input.
                twig.addChild(rightAccess);
                twig.addChild(outerAccess);
                twig.addChild(left);
                twig.setTwigRoot(nodeInner);
                twig.setIsGoal(true);
                return twig;
            }

            else if (right instanceof TwigJoin && left instanceof Access
                    && qualifiesForFusion(join)) {
                // Second case: the right input is already a twig. Its clone is extended and
                // returned, while the original stays as it was.
                TwigJoin twig = (TwigJoin) right.clone();
                int n = 0;
                OutputPriority output = null;
                AbstractTwigOptNode child = null, parent = null;
                AbstractTwigOptNode parentNode = twig.getTwigRoot();
                while (parentNode.getChildren().size() > 0) {
                    parentNode = parentNode.getChildren().get(0);
                }
                // child is the twig node added last, which the new path node is attached to when
                // no AND node is inserted.
                child = twig.getTwigNode(twig.getNoTwigNodes() - 1);
                SimplePathExprBuilder speBuilder = new SimplePathExprBuilder();
                speBuilder.visit(join);
                twig.setPathExpr(speBuilder.getPathExpr());

                // Under the (true, false) mask, okay stays true only if no node other than the
                // root has EXTERNAL output.
                if (TransformationUtil.checkInputMask(true, false, join)) {
                    boolean okay = true;
                    for (AbstractTwigOptNode pattern : twig.getTwigNodes()) {
                        if (pattern != twig.getTwigRoot())
                            okay = okay
                                    && pattern.getOutputPriority() != OutputPriority.EXTERNAL;
                    }
                    // The root's first child is taken out of the pattern and will be moved below a
                    // new AND node; the root becomes the single EXTERNAL output with one value per
                    // tuple.
                    if (okay) {
                        AbstractTwigOptNode first = twig.getTwigRoot()
                            .getChildren().get(0);
                        AbstractTwigOptNode root = twig.getTwigRoot();
                        root.removeChild(root.getChildren().indexOf(first));
                        twig.remove(first);

                        first.setTupleSize(0);
                        root.setOutputPriority(OutputPriority.EXTERNAL);
                        root.setTupleSize(1);
                        AbstractTwigOptNode orNode = null;

                        // Any outer flag on the join stops the rule; only a plain inner join gets
                        // an AND node below the root.
                        if (join.getIsOuter(StructuralJoin.InputType.A)
                                && !join.getIsOuter(StructuralJoin.InputType.B)) {
                            return null;
                        }

                        else if (join.getIsOuter(StructuralJoin.InputType.A)
                                || join.getIsOuter(StructuralJoin.InputType.B)) {
                            // With any other outer flag no AND node is created and the rule
                            // does not apply.
                            return null;
                        }

                        else{
                            orNode = TwigOptNode.createAndNode(context, root);     
                        }

                        // The detached node is hung below the AND node and added back to the twig,
                        // then the new node for the join's step is added below the same AND node
                        // as an INTERNAL_CHILD with tuple size 0.
                        first.setParent(orNode);
                        orNode.getChildren().add(first);
                        twig.addTwigNode(orNode);

                        twig.addTwigNode(first);
                        // last twig to add
                        QgmTupleVariable iter = (QgmTupleVariable) join.getTupleVariables()
                            .get(0).clone(new CloningContext(), false);
                        TwigOptNode node = TwigOptNode.createPathNode(context,
                                                                      iter.getId(),
                                                                      join.getAxis(),
                                                                      false, n,
                                                                      OutputPriority.INTERNAL_CHILD, orNode, null);
                        twig.addTwigNode(node);
                        // The join's left input and a fresh clone of its first tuple variable are
                        // added, so the twig also takes in the fused Access and its variable.
                        twig.addChild(join.getChildren().get(0).clone());
                        twig.addTupleVariable(iter);
                        return twig;
                    } else {
                        // When every node is EXTERNAL and the join is the topmost plan, only
                        // parentless nodes keep EXTERNAL output with tuple size 1; every other
                        // node becomes INTERNAL_CHILD with tuple size 0.
                        if (onlyExternals(twig) && join.getParent() == null) {
                            QgmTupleVariableRef ref = (QgmTupleVariableRef) twig.getProjectionSpecification().getOutputExpressions().get(0).getExpression();
                            for(AbstractTwigOptNode pattern: twig.getTwigNodes()){
                                if(pattern.getParent() == null){
                                    pattern.setOutputPriority(OutputPriority.EXTERNAL);
                                    pattern.setTupleSize(1);
                                } else{
                                    pattern.setOutputPriority(OutputPriority.INTERNAL_CHILD);
                                    pattern.setTupleSize(0);
                                }
                            }
                        }
                        // output internal child since the left most
                        // will be outputed, n is 0 and we
                        // don't know the type of the added node--> an exposed
                        // node / because in this case we don't
                        // have an or node and the lowest node should create its
                        // type!
                        output = OutputPriority.INTERNAL_CHILD;
                        // the existing twig pattern could have many out wires
                        // since the previous pattern was or,
                        // we check exactly the output of the trailing node!
                        if (twig.getProjectionSpecification()
                            .getOutputExpressions().size() > 1) {
                            QgmExpression expr = twig
                                .getProjectionSpecification()
                                .getOutputExpressions().get(0);
                            twig.getProjectionSpecification()
                                .getOutputExpressions().clear();
                            twig.getProjectionSpecification()
                                .getOutputExpressions().add(expr);
                        }
                        QgmTupleVariable iter = (QgmTupleVariable) join.getTupleVariables()
                            .get(0).clone(new CloningContext(), false);
                        // The new node hangs below the last added twig node, with INTERNAL_CHILD
                        // output and tuple size 0 (n is still 0 here).
                        TwigOptNode node = TwigOptNode.createPathNode(context,
                                                                      iter.getId(),
                                                                      join.getAxis(),
                                                                      false, n,
                                                                      output,
                                                                      child, null);
                        twig.addTwigNode(node);
                        twig.addChild(join.getChildren().get(0).clone());
                        twig.addTupleVariable(iter);
                        return twig;

                    }
                }

                else if (TransformationUtil.checkInputMask(false, true, join)) {
                    // Under the (false, true) mask, this branch runs when the last node is an
                    // INTERNAL_CHILD below an EXTERNAL parent: that last node is detached and its
                    // parent is demoted to INTERNAL_CHILD.
                    if (child.getOutputPriority() == OutputPriority.INTERNAL_CHILD
                            && child.getParent().getOutputPriority() == OutputPriority.EXTERNAL) {
                        AbstractTwigOptNode lastUsed = child.getParent();

                        lastUsed.removeChild(lastUsed.getChildren().indexOf(child));
                        twig.remove(child);
                        child.setTupleSize(0);
                        lastUsed.setOutputPriority(OutputPriority.INTERNAL_CHILD);

                        AbstractTwigOptNode orParent = null;

                        // Any outer flag on either input makes the rule return null; only an inner
                        // join gets an AND node below the demoted parent.
                        if (join.getIsOuter(StructuralJoin.InputType.A)
                                || join.getIsOuter(StructuralJoin.InputType.B)) {
                            orParent = null;

                            // Outer on B only aborts; outer on A aborts as well.
                            if (!join.getIsOuter(StructuralJoin.InputType.A)
                                    && join.getIsOuter(StructuralJoin.InputType.B)) {
                                return null;

                            }
                            return null;

                        } else {
                            orParent = TwigOptNode.createAndNode(context, lastUsed);
                        }

                        // The detached node is moved below the AND node, and the new node for the
                        // join's step is placed next to it as the one EXTERNAL output with tuple
                        // size 1.
                        child.setParent(orParent);
                        orParent.getChildren().add(child);
                        twig.addTwigNode(orParent);

                        twig.addTwigNode(child);
                        // last twig to add
                        QgmTupleVariable iter = (QgmTupleVariable) join.getTupleVariables()
                            .get(0).clone(new CloningContext(), false);
                        TwigOptNode node = TwigOptNode.createPathNode(context,
                                                                      iter.getId(),
                                                                      join.getAxis(),
                                                                      false, 1,
                                                                      OutputPriority.EXTERNAL, orParent, null);
                        twig.addTwigNode(node);
                        Plan plan1 = join.getChildren().get(0).clone();
                        twig.addChild(plan1);
                        twig.addTupleVariable(iter);
                        return twig;

                    } else {
                        // the last internal node could have more than one
                        // output, so the way you check the external and non
                        // external below is not true!
                        for (AbstractTwigOptNode pattern : twig.getTwigNodes()) {
                            // Former EXTERNAL nodes become INTERNAL_CHILD but keep tuple size 1,
                            // while leaves below an AND node that output nothing externally get
                            // tuple size 0.
                            if (pattern.getOutputPriority() == OutputPriority.EXTERNAL) {
                                pattern.setOutputPriority(OutputPriority.INTERNAL_CHILD);
                                pattern.setTupleSize(1);
                            }

                            else if ((pattern.getOutputPriority() == OutputPriority.INTERNAL_CHILD || pattern
                                    .getOutputPriority() == OutputPriority.NONE)
                                    && pattern.getChildren().size() == 0
                                    && pattern.getParent() != null
                                    && pattern.getParent().getType() == NodeType.AND_NODE) {
                                pattern.setTupleSize(0);
                            }
                        }
                        // The new node below the last added node becomes the EXTERNAL output with
                        // tuple size 1.
                        output = OutputPriority.EXTERNAL;
                        n = 1;
                        QgmTupleVariable iter = (QgmTupleVariable) join.getTupleVariables()
                            .get(0).clone(new CloningContext(), false);
                        TwigOptNode node1 = TwigOptNode.createPathNode(context,
                                                                       iter.getId(),
                                                                       join.getAxis(),
                                                                       false,
                                                                       n,
                                                                       output,
                                                                       child,
                                                                       null);
                        twig.addTwigNode(node1);
                        twig.addChild(join.getChildren().get(0).clone());
                        twig.addTupleVariable(iter);
                        return twig;

                    }
                }

                else if (TransformationUtil.checkInputMask(true, true, join)) {
                    // no output relevant to this join
                    return null;
                }
                else {
                    // No known mask matched; the exception is caught below and turned into null.
                    throw new StateCreationException(
                                                     "Could not fuse join operator");
                }

            }
            // Inputs of any other shape do not qualify for fusion.
            return null;
        } catch (StateCreationException ex) {
            // Missing state or implementation just means the rule does not apply, so null is
            // returned without a trace; other XTC and visitor errors are printed first.
            return null;
        } catch (MissingImplementationException e) {
            return null;
        } catch (XTCexception e) {
            e.printStackTrace();
            return null;
        } catch (VisitorException e) {
            e.printStackTrace();
            return null;
        }

    }

    /*
     * check whether all twig nodes of the twig join are external.
     */
    private boolean onlyExternals(TwigJoin twig) {
        // An empty twig counts as not all external; otherwise the result is true only if every
        // node has EXTERNAL output.
        if (twig.getTwigNodes().size() == 0)
            return false;

        boolean temp = true;
        for (AbstractTwigOptNode node : twig.getTwigNodes()) {
            temp = temp && node.getOutputPriority() == OutputPriority.EXTERNAL;
        }
        return temp;
    }

    /*
     * check whether a join qualifies for the transformation
     */
    private boolean qualifiesForFusion(StructuralJoin join) {
        // Joins mapped to navigation are excluded; of the remaining ones, only ancestor,
        // ancestor-or-self, descendant, descendant-or-self, child and parent axes qualify.
        int axis = join.getAxis();
        if (join.isMapToNavigation())
            return false;

        return (axis == XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP || axis == XTCxqueryAxisStep.ANCESTOR_STEP || axis == XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP || axis == XTCxqueryAxisStep.DESCENDANT_STEP || axis == XTCxqueryAxisStep.CHILD_STEP || axis == XTCxqueryAxisStep.PARENT_STEP);
    }
}
