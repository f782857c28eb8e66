/*
 * Turns a QGM operator into the matching optimizer plan object. createPlan first clones the root's
 * sorting specification, projection specification, predicate and tuple variables, so the plan does
 * not share them with the QGM graph. It then picks a TwigJoin, StructuralJoin, Access, GroupBy,
 * Merge, Select, Set, Split, Unnest or Reference plan based on the operator's runtime type. For
 * holistic twig joins, constructPalTwig mirrors the HTJ node tree into PAL twig nodes, and
 * integrateOutputModifiers attaches outputs, filters and last-accessors to them. Each plan built
 * here receives the first implementation alternative through setImplementation. A static map
 * shared by all calls remembers document locators by document name.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManager;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmEmptySequenceGuard;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

public final class PlanFactory {

    /**
     * Shared by every call for the life of the class, keyed by the document name literal's string
     * form. It is written when a document access carries a locator and read when a later document
     * access with the same name has none.
     */
    private static HashMap<String,Locator> locators = new HashMap<String,Locator>();
    
    /**
     * Cloning or PAL construction failures (XTCexception) and missing implementations are rethrown
     * as StateCreationException. Operator types with no branch below raise it directly.
     */
    public static Plan createPlan(QgmOperator root,
                                  XTCxqueryContext context) throws StateCreationException {
        
        try {
            int qgmID = root.getId();
        
            // Each specification is cloned with its own new CloningContext; a missing
            // specification stays null in the plan.
            QgmSortingSpecification sortingSpec = 
                (root.getSortingSpecification() != null) ? 
                (QgmSortingSpecification)root.getSortingSpecification().clone(new CloningContext(), true) : null;
            
            QgmProjectionSpecification projSpec = 
                (root.getProjectionSpecification() != null) ?
                (QgmProjectionSpecification)root.getProjectionSpecification().clone(new CloningContext(), true) : null;

            // Cloned output expressions that were empty sequence guards are converted back into guards
            if (projSpec != null && projSpec.getOutputExpressions() != null) {
                // The original's output expressions are read at the same index i, so this relies
                // on the clone keeping the original's count and order of output expressions.
                for (int i=0; i<projSpec.getOutputExpressions().size(); i++) {
                    if (root.getProjectionSpecification().getOutputExpressions().get(i) instanceof QgmEmptySequenceGuard) {
                        projSpec.getOutputExpressions().get(i).convertToEmptySequenceGuard();
                    }
                }
            }
            
            QgmExpression predicate = 
                (root.getPredicate() != null) ?
                (QgmExpression)root.getPredicate().clone(new CloningContext(), true) : null;

            //-- Copy the tuple variables
            ArrayList<QgmTupleVariable> tupleVars = new ArrayList<QgmTupleVariable>();
            for (QgmTupleVariable curTupleVariable: root.getTupleVariables()) { 
                tupleVars.add((QgmTupleVariable)curTupleVariable.clone(new CloningContext(), true));
            }
            
            int tvID = -1;
            if (root.getContainingTupleVariable() != null) {
                tvID = root.getContainingTupleVariable().getId();
            }
            
            // For a holistic twig join, the plan keeps the HTJ specification and also gets a PAL
            // twig operator tree built from the HTJ root node.
            if (root instanceof QgmHtjOp) {
                TwigJoin twigJoin = new TwigJoin(qgmID, sortingSpec, projSpec, predicate, tupleVars,
                                                 ((QgmHtjOp) root).getHtjSpec());
            
                // create PAL twig join operator here
                QgmHtjNode htjRoot = ((QgmHtjOp) root).getHtjSpec().getRootNode(); 
                // The PAL root is a path node for the HTJ root's tuple variable. It always uses
                // the descendant axis and takes the root's nesting flag, tuple size and output
                // priority.
                TwigOptNode palRoot = TwigOptNode.createPathNode(context, htjRoot.getTupleVariable().getId(),
                                                                 XTCxqueryAxisStep.DESCENDANT_STEP, htjRoot.isNested(),
                                                                 htjRoot.getTupleSize(), htjRoot.getOutputPriority(),
                                                                 null, null);
                integrateOutputModifiers(context, htjRoot, palRoot);
                // Recursively builds the PAL subtree under palRoot. The root's modifiers are
                // attached to palRoot again once the subtree is complete.
                constructPalTwig(context, htjRoot, palRoot);
            
                twigJoin.setTwigRoot(palRoot);
            
                setImplementation(twigJoin, context);
            
                return twigJoin;
            }
            else if (root instanceof QgmStructuralJoinOp) {
                StructuralJoin join = new StructuralJoin(qgmID, sortingSpec, projSpec, predicate, tupleVars);
            
                // Checks the input of each cloned tuple variable and stops at the first one that
                // forces navigation. For example, an attribute access with a CAS index but no
                // predicate sets navigation. An attribute access with a content index and a
                // predicate leaves the join structural and moves on to the next variable.
                for (QgmTupleVariable tv: tupleVars) {
                    QgmOperator housedBy = tv.getInput();
                 
                    if (!(housedBy instanceof QgmAccessOp)) {
                        // Only access operators are inspected
                        continue;
                    }
                    // A wildcard name test maps the whole join to navigation
                    QgmAccessOp acc = (QgmAccessOp)housedBy;
                    NodeTest nt = acc.getNodeTest();
                    boolean hasWildcard = false;
                    if (nt instanceof XTCxqueryNameTest) {
                        hasWildcard = ((XTCxqueryNameTest)nt).isWildcardTest();
                    }
                
                    if (hasWildcard) {
                        join.setMapToNavigation(true);
                        break;
                    }
                    if (acc.isAttrSequence()) {
                        // Attribute access stays a structural join only if an index is available
                        // and a predicate exists; otherwise navigation is used
                        ImplementationManager manager = ImplementationManagerFactory.newInstance();
                        // An attribute sequence is expected to carry a name test here; its name is
                        // used for the CAS index lookup.
                        String attributeName = ((XTCxqueryNameTest)nt).getName();
                        // Content index availability is signalled by a non-null return from the
                        // manager.
                        boolean hasContentIndex = manager.isContentIndexAvailable(context, acc.getLocator(), true) != null;
                        boolean hasCasIndex = manager.isCasIndexAvailable(context, acc.getLocator(), true, attributeName);
                        if (hasContentIndex || hasCasIndex) {
                            if (acc.getPredicate() != null) {
                                continue;
                            }
                        }
                        join.setMapToNavigation(true);
                        break;
                    }
                }
                setImplementation(join, context);
                return join;
            }
            else if (root instanceof QgmAccessOp) {
                QgmAccessOp accessOp = (QgmAccessOp)root;
                Access acc = null;
                // The access operator's locator may be null; for document access a remembered one
                // is tried instead.
                Locator locator =  accessOp.getLocator();
            
                if (accessOp.getAccessType() == QgmAccessOp.AccessType.DOCUMENT) {
                    // The document name is taken as a string literal from the first output
                    // expression of the document select operator.
                    QgmSelectOp documentOp = (QgmSelectOp)accessOp.getDocumentName();
                    StringLiteral docName = (StringLiteral) (
                                                             documentOp.getProjectionSpecification().getOutputExpressions().get(0)
                                                             ).getExpression();
                    // Example: a first access to "a.xml" with locator L stores L. A later access
                    // to "a.xml" with no locator reuses L. If nothing was stored, the locator
                    // stays null.
                    if (locator == null) {
                        // Reuse the locator recorded earlier for this document name
                        locator = locators.get(docName.toString());
                    }
                    else {
                        locators.put(docName.toString(), locator);
                    }
                
                    acc = new Access(qgmID, accessOp.getAxis(), accessOp.isCollectionAccess(),
                                     accessOp.isDocumentAccess(), accessOp.isAttrSequence(), sortingSpec,
                                     projSpec, predicate, docName, accessOp.getNodeTest(), locator, Access.AccessType.DOCUMENT, -1);
                }
                else if (accessOp.getAccessType() == QgmAccessOp.AccessType.NODE) {
                    // -1 means no correlated input; otherwise it is the id of the operator that
                    // houses the correlated input.
                    int correlatedID = -1;
                    if (accessOp.getCorrelatedInput() != null) {
                        correlatedID = accessOp.getCorrelatedInput().getHousingOperator().getId();
                    }
                
                    acc = new Access(qgmID, accessOp.getAxis(), accessOp.isCollectionAccess(),
                                     accessOp.isDocumentAccess(), accessOp.isAttrSequence(), sortingSpec, 
                                     projSpec,
                                     predicate, null, accessOp.getNodeTest(), locator, Access.AccessType.NODE, correlatedID);
                }
                else if (accessOp.getAccessType() == QgmAccessOp.AccessType.SEQUENCE) {
                    acc = new Access(qgmID, accessOp.getAxis(), accessOp.isCollectionAccess(),
                                     accessOp.isDocumentAccess(), accessOp.isAttrSequence(), sortingSpec, projSpec,
                                     predicate, null, accessOp.getNodeTest(), locator, Access.AccessType.SEQUENCE, -1);
                }              
            
                setImplementation(acc, context);
            
                return acc;
            }
            else if (root instanceof QgmGroupByOp) {
                QgmGroupByOp groupBy = (QgmGroupByOp)root;
            
                GroupBy gb = new GroupBy(qgmID, sortingSpec, projSpec, predicate,
                                         groupBy.createAndGetNestingSpecification(), tupleVars);
            
                setImplementation(gb, context); // set implementation to defaults
            
                return gb;
            }
            else if (root instanceof QgmMergeOp) {
                QgmMergeOp mrg = (QgmMergeOp)root;
            
                Merge merge = new Merge(qgmID, sortingSpec, projSpec, predicate, tupleVars, mrg.createAndGetMergeSpecification());
            
                setImplementation(merge, context); // set implementation to defaults
            
                return merge;
            }
            else if (root instanceof QgmSelectOp) {
                Select select = new Select(qgmID, sortingSpec, projSpec, predicate, tupleVars);
            
                setImplementation(select, context); // set implementation to defaults
            
                // Decided from the original operator's tuple variables; zero variables means the
                // select has no child plans.
                select.setHasNoChildren(root.getTupleVariables().size() == 0);
            
                return select;
            }
            else if (root instanceof QgmSetOp) {
                QgmSetOp setop = (QgmSetOp)root;
            
                Set set = new Set(qgmID, sortingSpec, projSpec, predicate,
                                  tupleVars, setop.getSetMode());
                setImplementation(set, context); // set the implementation to the default
            
                return set;
            }
            else if (root instanceof QgmSplitOp) {
                QgmSplitOp split = (QgmSplitOp)root;

                Split spt = new Split(qgmID, sortingSpec, projSpec, predicate, split.getSplitMode());
            
                setImplementation(spt, context); // set implementation to defaults
            
                return spt;
            }
            else if (root instanceof QgmUnnestOp) {
                QgmUnnestOp unnest = (QgmUnnestOp)root;
            
                Unnest unst = new Unnest(qgmID, sortingSpec, projSpec, predicate, unnest.createAndGetNestingSpecification(),
                                         tupleVars);
            
                setImplementation(unst, context); // set implementation to defaults
            
                return unst;
            }
            else if (root instanceof QgmTupleVariableRef) {
                // The reference plan keeps the containing expression, the projection mask as its
                // column, the containing tuple variable and the id of the operator housing the
                // referenced tuple variable.
                QgmExpression containingExpr = ((QgmTupleVariableRef)root).getContainingExpression();
                int tvColumn = ((QgmTupleVariableRef)root).getProjectionMask();
                QgmTupleVariable containingTV = root.getContainingTupleVariable();
            
                Reference ref = new Reference(qgmID, sortingSpec, projSpec, predicate,
                                              containingExpr, containingTV, tvColumn,
                                              ((QgmTupleVariableRef) root).getTupleVariable().getHousingOperator().getId());
            
                setImplementation(ref, context); // set implementation to defaults
            
                return ref;
            }
            else {
                throw new StateCreationException("Could not create a state object for " + root.getClass().getName() +
                                                 " id: " + root.getId());
            }
        }
        catch (XTCexception e) {
            // Only the operator's class name and id are reported; the caught exception is not
            // attached.
            throw new StateCreationException("Error while creating state oject for " + root.getClass().getName() +
                                             " id: " + root.getId());
        }
        catch (MissingImplementationException e) {
            throw new StateCreationException(e);
        }
    }

    /**
     * Returns null when treeOp is not a structural join, or when its child at index 1 is not one
     * either. Otherwise it builds a twig join with cloned specifications. Its three tuple
     * variables are the nested join's first two followed by the root's first, in that order. The
     * root must have at least two children, and the nested join at least two tuple variables.
     */
    public static TwigJoin createTwigJoin(Plan treeOp, 
                                          XTCxqueryContext context) throws StateCreationException, MissingImplementationException {

        if (!(treeOp instanceof StructuralJoin)) {
           return null;
        }
        
        StructuralJoin root = (StructuralJoin)treeOp;
        TwigJoin tj = null;
        Plan leftChild = root.getChildren().get(1);
        // A twig join is only built if the child is itself a structural join
        if (leftChild instanceof StructuralJoin) {
            try {
                tj = new TwigJoin(root.getQgmID(),
                                               (root.getSortingSpecification() != null) ? (QgmSortingSpecification)root.getSortingSpecification().clone(new CloningContext(), true) : null,
                                               (root.getProjectionSpecification() != null) ? (QgmProjectionSpecification)root.getProjectionSpecification().clone(new CloningContext(), true) : null,
                                               (root.getPredicate() != null) ? (QgmExpression)root.getPredicate().clone(new CloningContext(), true) : null);
                StructuralJoin lStj = (StructuralJoin)leftChild;
                ArrayList<QgmTupleVariable> tupleVars = new ArrayList<QgmTupleVariable>();
                tupleVars.add((QgmTupleVariable) lStj.getTupleVariables().get(0).clone(new CloningContext(), true));
                tupleVars.add((QgmTupleVariable) lStj.getTupleVariables().get(1).clone(new CloningContext(), true));
                tupleVars.add((QgmTupleVariable) root.getTupleVariables().get(0).clone(new CloningContext(), true));
            
                // Tuple variables are set after construction, since this constructor takes only
                // the id and the three specifications.
                tj.setTupleVariables(tupleVars);
            }
            catch (XTCexception e) {
                throw new StateCreationException("Could not create initial twig join");
            }
        
            // Only reached when a twig join was actually built, so tj is non-null here.
            setImplementation(tj, context);
        }

        return tj;
    }

    private static void addTupleVariables(StructuralJoin root, ArrayList<QgmTupleVariable> vars) throws XTCexception {
        // Add clones of all tuple variables that the structural join houses
        for (QgmTupleVariable tv: root.getTupleVariables()) {
            // Unlike the other clones in this class, these pass false as the second clone
            // argument.
            vars.add((QgmTupleVariable)tv.clone(new CloningContext(), false));
        }
    }

    private static void setImplementation(Plan op, XTCxqueryContext context) throws MissingImplementationException {
        // take the first of the available alternatives
        List list =
            ImplementationManagerFactory.newInstance().getAlternatives(op, context);
        Implementation qip = (Implementation)list.get(0);
        op.setImplementation(qip);
    }

    /**
     * This method builds a Plan Split Reference node
     * @param splitQgmOp
     * @param context
     * @throws StateCreationException
     */
    public static Plan createReference(QgmOperator splitQgmOp, 
                                       XTCxqueryContext context) throws StateCreationException {
        // Attempt to create the split reference
        if (splitQgmOp instanceof QgmSplitOp) {
            // The split reference carries only the split operator's id.
            SplitRef osr = new SplitRef(splitQgmOp.getId());
            try {
                setImplementation(osr, context);
            } catch (MissingImplementationException e) {
                throw new StateCreationException(e);
            }
            return osr;
        }
        else {
            throw new StateCreationException("Cannot create reference to operaror " + 
                                             splitQgmOp.getClass().getSimpleName());
        }
    }
 
    /**
     * Builds PAL nodes for each HTJ child under palNode and recurses into every child, so the
     * whole HTJ subtree is mirrored depth first. Child PAL nodes attach to their parent when they
     * are created through the factory calls below. Output modifiers of htjNode are attached only
     * after the whole subtree exists.
     */
    public static void constructPalTwig(XTCxqueryContext context, QgmHtjNode htjNode, 
                                        TwigOptNode palNode) throws XTCexception {
        // for each child of this path node, we construct everything underneath
        // and then attach it to this path node as a child
        ArrayList htjChildren = htjNode.getHtjChildren();
        // Output modifiers go to the given node, even if an and node is inserted below it
        TwigOptNode parentRef = palNode;
        // Example: a path node with two children, at least one required, gets an and node inserted
        // below it, and its children attach there. With a single child, or with only optional path
        // children, the children attach directly to palNode.
        if (htjNode.isPathNode() && htjChildren.size() > 1 &&
            !htjNode.allPathChildrenOptional()) {
            palNode = TwigOptNode.createAndNode(context, palNode);
        }

        // All optional path children of this node share a single outer or node, created lazily on
        // the first one.
        TwigOptNode orNode = null; // or node for optional child paths

        for (Iterator itr = htjChildren.iterator(); itr.hasNext();) {
            QgmHtjNode htjChild = (QgmHtjNode)itr.next();
            TwigOptNode childRoot = null;
            if (htjChild.isPathNode()) {
                if (htjChild.isOptional()) {
                    // create outer or node if it does not yet exist
                    if (orNode == null) {
                        orNode = TwigOptNode.createOuterOrNode(context, palNode);
                    }
                    childRoot = htjChild.generatePalNode(context, orNode);
                }
                else {  
                    childRoot = htjChild.generatePalNode(context, palNode);
                }
                // The child's PAL node becomes the parent for its own subtree.
                constructPalTwig(context, htjChild, childRoot);
            }
            else if (htjChild.isOrNode()) {
                TwigOptNode childOrNode = TwigOptNode.createOrNode(context, palNode);
                constructPalTwig(context, htjChild, childOrNode);
            }
            else if (htjChild.isAndNode()) {
                TwigOptNode andNode = TwigOptNode.createAndNode(context, palNode);
                constructPalTwig(context, htjChild, andNode);
            }
            else {
                throw new XTCexception("Unknown node type");
            }
        }
        // Uses parentRef, so the modifiers land on the path node itself and not on an and node
        // inserted below it.
        integrateOutputModifiers(context, htjNode, parentRef);
    }
    
    /**
     * Integrates output modifiers into the PAL node <code>palNode</code> that belongs
     * to the HTJ node <code>htjNode</code>.
     * @param context
     * @param htjNode
     * @param palNode
     * @throws XTCexception
     */
    private static void integrateOutputModifiers(XTCxqueryContext context, QgmHtjNode htjNode, 
                                                 TwigOptNode palNode)
    throws XTCexception {
        // Since output modifiers (e.g. tuple accessors) can reference QgmOperators
        // we have to integrate those after all the PalNodes have been created
        if (htjNode.hasOutputExpression()) {
            // The output expression is transformed into its PAL form relative to this HTJ node.
            palNode.setOutputExpression(htjNode.getOutputExpression().transform(context, htjNode));
        }
        if (htjNode.hasOutputFilter()) {
            // Each filter is added in PAL form, and the node projects on the tuple position of the
            // filter's first tuple variable reference. Each filter must therefore hold at least
            // one reference.
            for (QgmExpression filter: htjNode.getOutputFilters()) {
                palNode.addOutputFilter(filter.transform(context, htjNode));
                palNode.projectOn(
                                  filter.getTupleVariableRefs().get(0).
                                  getTupleAccessOperator(context, htjNode).getTupleAccessPosition());
            }
        }
        // Each last-from reference becomes a PAL tuple access operator in the same order. Its
        // position is projected on before the list is stored on the node.
        if (htjNode.hasLast()) {
            ArrayList origTvArray = htjNode.getGetLastFrom();
            ArrayList palTvArray = new ArrayList(origTvArray.size());
            for (Iterator i = origTvArray.iterator(); i.hasNext();) {
                QgmTupleVariableRef tv = (QgmTupleVariableRef)i.next();
                PalTupleAccessOperator tao = tv.getTupleAccessOperator(context, htjNode);
                palTvArray.add(tao);
                palNode.projectOn(tao.getTupleAccessPosition());
            }
            palNode.setGetLastFrom(palTvArray);
        }
    }

    /**
     * The index access reuses the replaced plan's id. It takes over the predicate of the plan's
     * first child only when that child is an Access; with no children, no predicate is set.
     */
    public static IndexAccess createIndexAccess(XTCxqueryContext context,
                                                Plan op, Locator locator, SingleIdxDefinition idx, 
                                                SimplePathExpr searchKey) throws StateCreationException {
        IndexAccess ia = new IndexAccess(op.getId(), locator, idx, searchKey);

        // If the first child of the replaced plan is an access, its predicate is taken over
        if ((op.getChildren().size() != 0) && (op.getChildren().get(0) instanceof Access)) {
            ia.setPredicate(op.getChildren().get(0).getPredicate());
        }
        try {
            setImplementation(ia, context);
        }
        catch (MissingImplementationException e) {
            throw new StateCreationException(e);
        }
        return ia;
    }
}
