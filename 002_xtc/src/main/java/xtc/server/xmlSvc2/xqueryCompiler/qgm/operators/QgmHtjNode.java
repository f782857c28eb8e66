package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmVertex;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This class represents the special node that is used in the holistic twig join computation.
 *
 * It can correspond to different cases:
 *   - it can be a AND node. AND nodes are used to chain several paths together and
 *     do not correspond to one variable in the XQ query.
 *   - it can be a OR node. Like AND nodes, OR nodes do not correspond to one variable in the XQ
 *     query. OR nodes are used to indicate a OR'ed dependency to its child(ren). Example:
 *     $a//a OR $a//b OR $a//c
 *   - it can be an OUTER node marking an outer join.
 *   - the node is a path node. Path nodes are all nodes in one specific path.
 */
public class QgmHtjNode extends QgmTupleVariable implements QgmVertex {
    /* -------------------- members -------------------- */

    /** The tuple variable backing this node, or null for nodes without one. */
    private QgmTupleVariable tupVar;
    /** The axis from this node to its parent node. */
    private int axis;
    /** The type of this node (AND, OR, OUTER or PATH). */
    private HtjNodeType type = HtjNodeType.PATH;
    /** Indicates whether this is an AND node (the node kind is determined by type). */
    private boolean andNode = false;
    /** Indicates whether the node represents optional (outer join) queries. */
    private boolean optional = false;
    /** Indicates whether this node will be output in a nested fashion (grouping on top of the
     *  matches of this node and its output-only descendants). */
    private boolean nested = false;
    /** Indicates whether the context size will be output for this node. */
    private boolean contextSize = false;
    /** Indicates whether the context position will be output for this node. */
    private boolean contextPosition = false;
    /** An optional parent node of this node's group if this node is part of a nested output group
     *  (if nested == true). The parent node holds the output expression and other filters of the
     *  nested group. */
    private QgmHtjNode groupRoot = null;

    /** The expressions that filter output as part of the computation of this node. */
    private ArrayList<QgmExpression> outputFilters;
    /** Output expression for this node if it is locally computed. */
    private QgmExpression outputExpression;
    /** The positions of the descendant output nodes in the output tuple of this node. */
    private TwinArrayList<QgmHtjNode, Integer> tupleAccessPositions;
    /** The number of tuple entries that this node outputs. */
    private int tupleSize = 0;
    /** The output priority that this node has. */
    private AbstractTwigOptNode.OutputPriority outputPriority = AbstractTwigOptNode.OutputPriority.NONE;
    /** Optional variables for the calculation of the positional predicates. */
    protected AbstractTwigOptNode.PositionalPredType posPredicateType;
    protected int posPredicateValue;
    /** Optional tuple variables to calculate the value of get(last) if necessary. */
    protected ArrayList<QgmTupleVariableRef> getLastFrom;

    /** The children and parent nodes of this node. */
    private ArrayList<QgmHtjNode> pathChildren;
    private ArrayList<QgmHtjNode> children;
    private QgmHtjNode parent;

    /** The FLEX key for this node. */
    private LightID lightID;

    /** Indicates whether this path node has been printed to the output, yet. **/
    private boolean dotPrinted = false;
    /** For debugging purposes (dot representation): Holds the id of the root of this node's
     *  vertex.  */
    private String rootCompound = null;


    /* -------------------- construction methods -------------------- */

    /**
     * Constructor for a root node in the HTJ tree.
     *
     * @param tupVar The tuple variable that corresponds to this node.
     */
    public QgmHtjNode(QgmTupleVariable tupVar) throws XTCexception {
        super(tupVar);
        this.tupVar = tupVar;
        this.children = new ArrayList<QgmHtjNode>(3);
        // Axis -1 marks the root, which is what isRootNode tests.
        this.axis = -1;
        this.outputFilters = null;
        this.lightID = new LightID();
    }

    /**
     * Creates a QgmHtjNode with a selected axis.
     *
     * @param axis The axis from this node to its parent node.
     * @param tupVar The tuple variable that corresponds to this node.
     */
    public QgmHtjNode(int axis, QgmTupleVariable tupVar) throws XTCexception {
        super(tupVar);
        this.tupVar = tupVar;
        this.children = new ArrayList<QgmHtjNode>(3);
        this.axis = axis;
        this.outputFilters = null;
        this.lightID = new LightID();
    }

    /**
     * Constructor for nodes that do not correspond to a tuple variable in the XQ query.
     *
     * @param context The current translation context.
     * @param type The type of the HTJ node. May be one of AND, OR, OUTER, or PATH.
     */
    public QgmHtjNode(QgmTranslationContext context, HtjNodeType type) throws XTCexception {
        // Nodes without a tuple variable still take a fresh id from the context, and axis 0 is
        // given to them.
        super(context.getTupVarId());
        this.tupVar = null;
        this.axis = XTCxqueryAxisStep.CHILD_STEP;
        this.type = type;
        this.children = new ArrayList<QgmHtjNode>(3);
        this.outputFilters = null;
        this.lightID = new LightID();
    }


    /* -------------------- query methods -------------------- */

    /**
     * Returns a flattened list of this node and all of its children nodes. The nodes are ordered
     * in pre-order.
     *
     * @return A list of nodes.
     */
    public ArrayList<QgmHtjNode> getSubtreeNodes() {
        ArrayList<QgmHtjNode> subtreeNodes = new ArrayList<QgmHtjNode>();
        subtreeNodes.add(this);

        for (QgmHtjNode child : children) {
            subtreeNodes.addAll(child.getSubtreeNodes());
        }

        return subtreeNodes;
    }

    /**
     * Returns a flattened list of all path nodes under this node. The nodes are ordered in
     * post-order.
     *
     * @return A list of path nodes.
     */
    public ArrayList<QgmHtjNode> getSubtreePathNodesInPostOrder() {
        ArrayList<QgmHtjNode> subtreeNodes = new ArrayList<QgmHtjNode>();
        for (QgmHtjNode child : children) {
            subtreeNodes.addAll(child.getSubtreePathNodesInPostOrder());
        }
        if (isPathNode()) {
            subtreeNodes.add(this);
        }

        return subtreeNodes;
    }

    /**
     * Checks whether this node is on top of a document or collection access. This information
     * is used to check whether special query rewrites can be made.
     *
     * @return True if on top of document/collection access. False, otherwise.
     */
    public boolean isDocCollAccessOp() {
        // tupVar is null for AND/OR/OUTER nodes built by the context constructor, so this must
        // only be called on nodes with a tuple variable.
        if (!(tupVar.getInput() instanceof QgmAccessOp)) {
            return false;
        }

        return (((QgmAccessOp)tupVar.getInput()).isDocumentAccess() ||
                ((QgmAccessOp)tupVar.getInput()).isCollectionAccess());
    }



    /**
     * Analyzes the output priority information starting from this node down to all children.
     */
    public void analyzeOutputInfo() throws XTCexception {
        // check whether this node corresponds to a node on the XQ (internal child nodes)
        if (this.axis == XTCxqueryAxisStep.CHILD_STEP || this.axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
            // setOutputPriority may keep an existing priority, so this does not guarantee the node
            // ends up INTERNAL_CHILD.
            this.setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_CHILD);
        }

        // check for tuple variables in the output expression
        if (hasOutputExpression()) {
            // this node is an output element
            ArrayList<QgmTupleVariableRef> outputTvRefs = outputExpression.getTupleVariableRefs();
            for (QgmTupleVariableRef tvRef : outputTvRefs) {
                // Every variable in an output expression is assumed to be an HTJ node; any other
                // tuple variable type makes this cast fail.
                QgmHtjNode htjNode = ((QgmHtjNode)tvRef.getTupleVariable());
                htjNode.setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_EXPRESSION);
            }
        }

        // check for tuple variables in the output filter
        if (hasOutputFilter()) {
            Iterator<QgmExpression> outputIter = this.outputFilters.iterator();
            while (outputIter.hasNext()) {
                QgmExpression currentExpression = outputIter.next();
                ArrayList<QgmTupleVariableRef> outputTvRefs = currentExpression.getTupleVariableRefs();
                for (QgmTupleVariableRef tvRef : outputTvRefs) {
                    QgmHtjNode htjNode = ((QgmHtjNode)tvRef.getTupleVariable());
                    htjNode.setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_FILTER);
                }
            }
        }

        // call the analysis method for all children
        for (QgmHtjNode child : children) {
            child.analyzeOutputInfo();
        }
    }

    /**
     * Calculates the tuple access positions for the output nodes. This also calculates the output
     * size of each node.
     */
    public void calculateTupleAccessPositions() throws XTCexception {
        // the subtree below this node is required to compute the tuple access positions.
        // we recurse down and calculate the access positions there
        for (QgmHtjNode child : children) {
            child.calculateTupleAccessPositions();
        }

        // we're at a leaf node if we do not have children
        if (children.size() == 0) {
            // determine number of entries in the tuple at this leaf node

            // check whether output priority does not deny output (internal children
            // also do not deliver input for their parents)
            if (outputPriority != AbstractTwigOptNode.OutputPriority.NONE &&
                outputPriority != AbstractTwigOptNode.OutputPriority.INTERNAL_CHILD) {
                // output one entry for the leaf id
                tupleSize = 1;
            }
            return;
        }

        // only path nodes record access positions for their subtree
        if (isPathNode()) {
            // add current node id, tuple access position, filter qualifier nodes and filter nodes
            // to the list
            tupleAccessPositions = new TwinArrayList<QgmHtjNode, Integer>();

            // a tuple access structure contains one entry for every connected path node leaving
            // us with next field index 0
            Integer currentFieldIndex = 0;
            // we need to count the result id field explicitly
            if (this.getOutputPriority() == AbstractTwigOptNode.OutputPriority.EXTERNAL) {
                // An EXTERNAL path node reserves field 0 for its own result id, so with two output
                // children of size 1 each, they get positions 1 and 2 and the raw size is 3.
                currentFieldIndex++;
            }

            // check the path children of this node
            for (QgmHtjNode pathChild : getHtjPathChildren()) {
                // there are path children that do not result in output, e.g., only-internal or
                // no-output path children
                if (pathChild.getOutputPriority() == AbstractTwigOptNode.OutputPriority.NONE ||
                    pathChild.getOutputPriority() == AbstractTwigOptNode.OutputPriority.INTERNAL_CHILD) {
                    // check whether there are underlying path nodes that are part of this subtree
                    if (pathChild.getHtjChildren().size() > 0) {
                        // add the tuple access positions of the underlying part of pathChild to
                        // this node's tuple access positions, so that the top-level node can
                        // access all nodes of the subtree
                        TwinArrayList<QgmHtjNode, Integer> pathChildTap =
                                pathChild.getTupleAccessPositions();
                        Integer prevSize = 0;
                        for (int i = 0; i < pathChildTap.size(); i++) {
                            QgmHtjNode pathChildNode = pathChildTap.getL1(i);
                            // Each pass-through entry is shifted by the running offset and the
                            // sizes of the entries before it, so 2 entries of size 1 and 2 placed
                            // at offset 1 get positions 1 and 2, and the next field index becomes
                            // 4.
                            tupleAccessPositions.add(pathChildNode, currentFieldIndex + prevSize);
                            prevSize += pathChildNode.getTupleSize();
                        }

                        // The whole flattened block of the pass-through child is consumed here;
                        // the child itself gets no entry of its own because it produces no output
                        // field.
                        currentFieldIndex += prevSize;
                    }

                    continue;
                }

                // we add this child to the tuple access positions map
                tupleAccessPositions.add(pathChild, currentFieldIndex);
                // add size of this pathChild to the tuple access fields
                currentFieldIndex += pathChild.getTupleSize();
            }

            // we must not output the intermediate results of filters and filter qualifiers because
            // they're not part of the output
            // --> we must adjust the output position of the current node
            tupleSize = currentFieldIndex - getFilterFields();

            // An output expression replaces the whole subtree tuple with the single computed
            // value, so the size is forced to 1 whatever the children contributed.
            if (outputExpression != null) {
                // this node has an output expression that is used for the output
                // --> we only output the result of the expression that we calculate at this
                //     level in the tree
                tupleSize = 1;
                return;
            }
        }
    }

    /**
     * Re-checks all edges to children for optionality. An edge is made non-optional if its child
     * (1) is optional itself and its parent (2) is optional and has only one child.
     */
    public void recheckOptionalEdges() throws XTCexception {
        // we start at the leaves (the nodes with outputs)
        // --> check all path children for their leaves
        ArrayList<QgmHtjNode> leaves = this.getHtjPathDescendants();

        // then go bottom-up & mark each edge non-optional that fulfills the aforementioned
        // requirements
        for (QgmHtjNode leaf : leaves) {
            // only operate on leaves (not on inner path nodes)
            if (leaf.getHtjChildren().size() == 0) {
                // Walks from each leaf to the root; an edge loses its optional flag when both ends
                // are optional and the parent has exactly one child, because then the child's
                // optionality is already covered by the parent.
                QgmHtjNode currentNode = leaf;
                QgmHtjNode currentParent = currentNode.getParent();
                while (currentParent != null) {
                    if (currentNode.isOptional() && currentParent.isOptional() &&
                            currentParent.getChildren().size() == 1) {
                        // this edge can be marked non-optional
                        currentNode.setOptional(false);
                    }

                    currentNode = currentParent;
                    currentParent = currentNode.getParent();
                }
            }
        }
    }

    /**
     * Counts the distinct tuple variables used by output filters and get(last) sources; a variable
     * used by several filters counts only once because ids are collected in a set.
     */
    private int getFilterFields() {
        // determine number of fields that are used in filters and filter qualifiers
        if ((this.outputFilters != null && this.outputFilters.size() != 0) ||
            (this.getLastFrom != null && this.getLastFrom.size() != 0)) {
            HashSet<Integer> definedVars = new HashSet<Integer>();
            // add field indexes for output filters
            if (outputFilters != null) {
                for (QgmExpression expr : outputFilters) {
                    ArrayList<QgmTupleVariableRef> tupVarRefs = expr.getTupleVariableRefs();
                    for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
                        QgmTupleVariable tupVar = tupVarRef.getTupleVariable();
                        definedVars.add(tupVar.getId());
                    }
                }
            }
            if (this.getLastFrom != null) {
                for (QgmTupleVariableRef getLastTupVar : this.getLastFrom) {
                    definedVars.add(getLastTupVar.getTupleVariable().getId());
                }
            }

            // filter fields are "invisible" for the output
            return definedVars.size();
        }
        return 0;
    }

    /**
     * Recursively embeds positional predicates and get(last) predicates found in the output
     * filters into the nodes and removes the embedded filters.
     */
    public void embedPositionalPredicates() throws XTCexception {
        if (this.hasOutputFilter()) {
            // 1) scan all output filters for positional predicates, e.g., position() > 1
            for (int i = outputFilters.size() - 1; i >= 0; i--) {
                QgmExpression expr = outputFilters.get(i);

                // check the tuple variable refs
                if (expr.getTupleVariableRefs().size() == 1) {
                    // if a filter expression has only one tuple var ref in it, it might be a
                    // positional predicate
                    QgmTupleVariableRef tupVarRef = expr.getTupleVariableRefs().get(0);
                    QgmHtjNode tupVarNode = ((QgmHtjNode)tupVarRef.getTupleVariable());

                    // check whether the tuple variable has a context position attached to it
                    if (!tupVarNode.hasContextPosition()) {
                        continue;
                    }

                    QgmTupleVariableRef cmpTupVar = null;
                    IntegerLiteral cmpInt = null;
                    boolean opsSwitched = false;

                    // check the comparison expression that contains the tuple variable
                    try {
                        XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr)expr.getExpression();
                        ArrayList operands = cmp.getOperands();
                        // TODO support more complex tests like
                        // for $a in //a
                        // where $a//b[position() = 2]/c = $a/@id
                        // return $a
                        if (operands.get(0) instanceof QgmTupleVariableRef) {
                            cmpTupVar = ((QgmTupleVariableRef)operands.get(0));
                            // A literal that is not an IntegerLiteral, or an expression that is
                            // not a comparison, throws ClassCastException; the catch turns that
                            // into a skip, so such filters stay as ordinary output filters.
                            cmpInt = ((IntegerLiteral)operands.get(1));
                        } else if (operands.get(1) instanceof QgmTupleVariableRef) {
                            cmpTupVar = ((QgmTupleVariableRef)operands.get(1));
                            cmpInt = ((IntegerLiteral)operands.get(0));
                            opsSwitched = true;
                        } else {
                            // no positional predicate --> not this case
                            continue;
                        }

                        // we found a positional predicate --> embed it in its tuple variable node
                        tupVarNode = ((QgmHtjNode)cmpTupVar.getTupleVariable());

                        // set type
                        tupVarNode.setPosPredicateValue(cmpInt.getIntegerLiteral());
                        if (!opsSwitched) {
                            // simple case: position() <= 42
                            tupVarNode.setPosPredicateType(AbstractTwigOptNode.getPositionalPredTypeForCmpMode(cmp.getComparisonMethod()));
                        } else {
                            // switched: 42 <= position() --> just switch the operators to have a
                            // consistent output form
                            tupVarNode.setPosPredicateType(AbstractTwigOptNode.getPositionalPredTypeForCmpMode(XTCxqueryComparisonExpr.switchComparisonExpr(cmp.getComparisonMethod())));
                        }
                    } catch (ClassCastException e) {
                        continue;
                    }
                } else if (expr.getTupleVariableRefs().size() == 2) {
                    // 2) scan all output filters for get(last) predicates,
                    // e.g., position() != last()

                    // check if any of the operands have context information attached to them
                    QgmTupleVariableRef tupVarRef = expr.getTupleVariableRefs().get(0);
                    QgmHtjNode tupVarNode = ((QgmHtjNode)tupVarRef.getTupleVariable());

                    if (!tupVarNode.hasContextPosition() && !tupVarNode.hasContextSize()) {
                        continue;
                    }

                    int cmp = -1;

                    // check the comparison expression that contains the tuple variable
                    try {
                        XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr)expr.getExpression();
                        cmp = cmpExpr.getComparisonMethod();

                        // Only comparison modes 10 and 4 are taken as get(last) predicates; every
                        // other mode leaves the filter in place untouched.
                        if (cmp != XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON && cmp != XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON) {
                            // we only handle two comparison modes for last pruning
                            continue;
                        }

                        ArrayList operands = cmpExpr.getOperands();
                        if (!(operands.get(0) instanceof QgmTupleVariableRef) ||
                            !(operands.get(1) instanceof QgmTupleVariableRef)) {
                            // no get(last) predicate --> not this case
                            continue;
                        }
                        // Only the first operand's variable is registered as the get(last) source;
                        // the second operand is not recorded.
                        QgmTupleVariable tv = ((QgmTupleVariableRef)operands.get(0)).getTupleVariable();

                        // register the get(last) source at this node
                        setGetLast(new QgmTupleVariableRef(tv));
                    } catch (ClassCastException e) {
                        // no positional predicate --> not this case
                        continue;
                    }
                } else {
                    // no positional predicate or get(last) --> not this case
                    continue;
                }
                // remove already embedded predicates
                outputFilters.remove(i);
            }
        }

        // recursively call the embedding process
        for (QgmHtjNode child : this.children) {
            child.embedPositionalPredicates();
        }

        return;
    }


    public int getTupleSize() {
        return tupleSize;
    }

    public void setOutputFilter(QgmExpression outputFilter) {
        if (outputFilters == null) {
            this.outputFilters = new ArrayList<QgmExpression>();
        }
        this.outputFilters.add(outputFilter);
    }

    /**
     * Sets an output filter for this node given that it is a HTJ path node. Otherwise, i.e., if
     * this is an AND/OR node, the filter is added to the closest (upward in the tree) path node.
     *
     * @param outputFilter The output filter to add.
     */
    public void addOutputFilter(QgmExpression outputFilter) throws XTCexception {
        if (!isPathNode()) {
            // add filter to parent if this node is an AND/OR HTjNode
            getParent().addOutputFilter(outputFilter);
        } else {
            // A filter that is just a tuple variable reference is attached to the parent directly,
            // bypassing the parent's own AND/OR forwarding.
            if (outputFilter.getExpression() instanceof QgmTupleVariableRef) {
                // special case: we have a filter that actually only filters one single node
                // --> place the filter at the parent of this node
                getParent().setOutputFilter(outputFilter);
            } else {
                // simple case: just add it as output filter to this node
                if (outputFilters == null) {
                    this.outputFilters = new ArrayList<QgmExpression>();
                }
                this.outputFilters.add(outputFilter);
            }
        }
    }

    /**
     * Appends a new HTJ node at the end of the children list and constructs its flex key.
     *
     * @param node The new HTJ node to append.
     */
    public void appendHtjNode(QgmHtjNode node) throws XTCexception {
        LightID newKey = null;
        if (children.size() == 0) {
            // The first child derives its key from the parent, later ones from the last sibling's
            // key, so keys follow insertion order and support the ancestor and LCA tests used
            // elsewhere. Replacing the key of a node that already has children leaves their keys
            // stale.
            newKey = lightID.createChild();
        } else {
            newKey = children.get(children.size()-1).getLightID().createNextSibling();
        }
        node.setLightID(newKey);
        // Appending does not invalidate the cached path-children list, so children added after
        // getHtjPathChildren was first called on this node or an ancestor are missing from it.
        node.setParent(this);

        children.add(node);
    }

    public QgmTupleVariable getTupleVariable() {
        return tupVar;
    }

    private boolean isRootNode() {
        return axis == -1;
    }

    /**
     * Returns the tuple access position of the current node in the given HTJ node. The function
     * looks at the prefixes of the given node according to the FLEX key given at calculation time.
     *
     * @param htjNode The node to get access position information for.
     * @return The access position, 0 for the node itself or -1 if none is recorded.
     * @throws XTCexception If the current node is no descendant of the given node.
     */
    public int getTupleAccessPosition(QgmHtjNode htjNode) throws XTCexception {
        // Equal keys mean the node asks about itself, which is position 0; any node outside this
        // subtree is an error rather than -1.
        if (getLightID().equals(htjNode.getLightID())) {
            return 0;
        } else if (getLightID().isDescendantOf(htjNode.getLightID())) {
            return htjNode.getTupleAccessPositionForDescendant(this);
        } else {
            throw new XTCexception("Node " + this.id + " is no descendant of node " +
                    htjNode.getId());
        }
    }

    /**
     * Recursively checks for the given descendant's access position based on the calculated
     * tuple access positions map. In essence, one hierarchical level is added for each search
     * recursion at a time.
     *
     * @param htjNode The node that's checked for tuple access information.
     * @return The tuple access position or -1 if there's none.
     */
    private int getTupleAccessPositionForDescendant(QgmHtjNode htjNode) throws XTCexception {
        if (tupleAccessPositions == null) {
            // no access information
            return -1;
        }

        Integer returnValue = null;

        int index = tupleAccessPositions.indexOfL1(htjNode);

        // The recorded positions may not name a descendant directly when an intermediate path
        // child kept its own map, so each path child is searched in turn and the first hit is
        // returned.
        if (index == -1) {
            // the current node might be a "pass-over" node where no access position is recorded
            // recursively check the subtrees' hash tables whether they find the child node
            for (QgmHtjNode pathChild : this.getHtjPathChildren()) {
                int testPosition = pathChild.getTupleAccessPositionForDescendant(htjNode);
                if (testPosition != -1) {
                    return testPosition;
                }
            }

            // returnValue is never assigned, so this always yields -1 when no child finds the
            // node.
            return (returnValue != null ? returnValue : -1);
        } else {
            return tupleAccessPositions.getL2(index);
        }
    }



    /* -------------------- output methods -------------------- */

    public String toDotString(String space, DotTranslationContext dotContext) {
        // A node reached twice is printed only once; the root id is reset to its earlier compound
        // so later edges attach to it.
        if (this.dotPrinted) {
            dotContext.setCurrentRootId(this.rootCompound);
            return "";
        }
        this.dotPrinted = true;

        String result = "";
        String thisQuoted = dotContext.getNewNodeId();

        String fontStyle = "solid";
        if (optional) {
            fontStyle = "dashed";
        }

        String label = "";
        String shape = "";
        String peripheries = "";
        shape = "ellipse";
        if (nested) {
            peripheries = "2";
        } else {
            peripheries = "1";
        }

        if (!contextPosition && !contextSize) {
            label += id;
        } else {
            label += id + ":" + (contextPosition ? "cp;" : "") + (contextSize ? "cs;" : "");
        }
        String color = "black";

        if (outputPriority == AbstractTwigOptNode.OutputPriority.EXTERNAL) {
            color = DotColorManager.getColor(this, 1);
        } else if (outputPriority == AbstractTwigOptNode.OutputPriority.NONE) {
            color = DotColorManager.getColor(this, 2);
        } else if (outputPriority == AbstractTwigOptNode.OutputPriority.INTERNAL_CHILD) {
            color = DotColorManager.getColor(this, 3);
        } else if (outputPriority == AbstractTwigOptNode.OutputPriority.INTERNAL_EXPRESSION) {
            color = DotColorManager.getColor(this, 4);
        } else if (outputPriority == AbstractTwigOptNode.OutputPriority.INTERNAL_FILTER) {
            color = DotColorManager.getColor(this, 5);
        }

        if (type == HtjNodeType.OR) {
            label += ":or";
        }

        if (type == HtjNodeType.AND) {
            label += ":and";
        }

        if (type == HtjNodeType.OUTER) {
            label += ":oj";
        }

            if (this.isRootNode()) {
                // the current output compound ID is the new ID for this compound
                dotContext.setCurrentRootId(thisQuoted);
                result += space + thisQuoted+" [shape=\""+shape+"\",peripheries=\""+peripheries+"\", label=\""+
                    label + "\", color=\""+color+"\"];\n";
                // single line edge to the tupvar
                dotContext.addEdge(thisQuoted+" -> "+"tupvar"+this.getId()+" [dir=\"none\",style=\"dotted\",label=\"\"]");
            } else {
                // single line edge to the parent compound
                String rootCompoundId = dotContext.getCurrentRootId();
                // the current output compound ID is the new ID for this compound
                dotContext.setCurrentRootId(thisQuoted);
                result += space + thisQuoted+" [shape=\""+shape+"\",peripheries=\""+peripheries+"\", label=\""+
                    label + "\", color=\""+color+"\"];\n";
                if (this.tupVar != null) {
                    dotContext.addEdge(thisQuoted+" -> "+"tupvar"+this.getId()+" [dir=\"none\",style=\"dotted\",label=\"\"]");
                }
                if (axis == XTCxqueryAxisStep.CHILD_STEP) {
                    dotContext.addEdge(rootCompoundId+ " -> "+thisQuoted+"[dir=\"none\",style=\""+fontStyle+"\" label=\"C\"]");
                } else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) {
                    dotContext.addEdge(rootCompoundId+ "-> "+thisQuoted+"[dir=\"none\",style=\""+fontStyle+"\" label=\"D\"]");
                } else if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
                    dotContext.addEdge(rootCompoundId + " -> "+thisQuoted+"[dir=\"none\",style=\""+fontStyle+"\" label=\"@\"]");
            }
        }

        for (QgmHtjNode child : children) {
            result += child.toDotString(space + "  ", dotContext);
            // Each child changes the current root id, so it is restored before the next child to
            // keep sibling edges on this node.
            dotContext.setCurrentRootId(thisQuoted);
        }

        // the current root compound can no longer be one of the children
        this.rootCompound = thisQuoted;

        if (this.hasOutputFilter()) {
            for (QgmExpression expr : outputFilters) {
                String a = expr.getExpression().toString().
                    trim().replace("\n", " ");
                String tvr = dotContext.getNewNodeId();
                result += tvr + " [shape=\"box\",label=\"test "+a+"\"];\n";
                dotContext.addEdge(tvr+" -> "+thisQuoted);
            }
        }
        if (outputExpression != null) {
            String a = outputExpression.getExpression().toString().
                trim().replace("\n", " ");
            String tvr = dotContext.getNewNodeId();
            result += tvr + " [shape=\"box\",label=\"out: "+a+"\"];\n";
            dotContext.addEdge(tvr+" -> "+thisQuoted);
        }

        if (getLastFrom != null) {
            for (QgmTupleVariableRef tvr : getLastFrom) {
                String tvrQuoted = dotContext.getNewNodeId();
                result += tvrQuoted + " [shape=\"box\",label=\"last(" + tvr.getTupleVariable().getId() + ")\"];\n";
                dotContext.addEdge(tvrQuoted + " -> " + thisQuoted);
            }
        }

        if (posPredicateType != null) {
            String posPred = "cp ";
            posPred += AbstractTwigOptNode.getPositionalPredTypeAsString(posPredicateType);
            posPred += " ";
            posPred += posPredicateValue;

            String tvrQuoted = dotContext.getNewNodeId();
            result += tvrQuoted + " [shape=\"box\",label=\"ppred: "+posPred+"\"];\n";
            dotContext.addEdge(tvrQuoted+" -> "+thisQuoted);
        }

        return result;
    }

    /**
     * Must be called before each dot export, since the printed flags otherwise suppress the whole
     * tree on a second export.
     */
    public void initPrinting() {
        this.dotPrinted = false;
        this.rootCompound = null;
        for (QgmHtjNode child : children) {
            child.initPrinting();
        }
    }


    /* -------------------- get methods -------------------- */

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isNested() {
        return nested;
    }

    public void setNested(boolean nested) {
        // Nesting is only recorded on path nodes; AND/OR nodes hand it to their parent.
        if (!isPathNode()) {
            // make sure that we set nested only at path nodes
            getParent().setNested(nested);
        } else {
            this.nested = nested;
        }
    }

    public void setContextSize(boolean contextSize) {
        this.contextSize = contextSize;
    }

    public void setContextPosition(boolean contextPosition) {
        this.contextPosition = contextPosition;
    }

    public boolean hasContextSize() {
        return this.contextSize;
    }

    public boolean hasContextPosition() {
        return this.contextPosition;
    }

    @Override
    public QgmHtjNode getParent() {
        return parent;
    }

    /**
     * Counts only path ancestors, so AND/OR/OUTER levels do not add depth.
     */
    public int getPathLevel() {
        // walk up the tree and determine the path level
        int level = 0;
        QgmHtjNode parent = this.parent;
        while (parent != null) {
            // only step over path nodes
            if (parent.isPathNode()) {
                level++;
            }
            parent = parent.getParent();
        }

        return level;
    }

    public void setParent(QgmHtjNode parent) {
        this.parent = parent;
    }

    public boolean isOrNode() {
        return (type == HtjNodeType.OR);
    }

    public boolean isAndNode() {
        return (type == HtjNodeType.AND);
    }

    public boolean isPathNode() {
        return (type == HtjNodeType.PATH);
    }

    /**
     * The argument is ignored; any call turns the node into an OR node.
     */
    public void setOrNode(boolean orNode) {
        type = HtjNodeType.OR;
    }

    public QgmExpression getOutputExpression() {
        return outputExpression;
    }

    public void setGetLast(QgmTupleVariableRef tupVarRef) throws XTCexception {
        // Inside a nested group the get(last) source is kept at the group root, which owns the
        // group's filters; the referenced node is raised to INTERNAL_EXPRESSION so it remains in
        // the output tuple.
        if (groupRoot != null) {
            // pass over to the group root of this node
            groupRoot.setGetLast(tupVarRef);
        } else {
            if (getLastFrom == null) {
                this.getLastFrom = new ArrayList<QgmTupleVariableRef>();
            }
            getLastFrom.add(tupVarRef);

            // the referenced tuple variable has to be part of the output tuple
            QgmHtjNode tv = ((QgmHtjNode)tupVarRef.getTupleVariable());
            tv.setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_EXPRESSION);
        }
    }

    public void setOutputExpression(QgmExpression outputExpression, boolean overwrite) throws XTCexception {
        // Without overwrite, a group member forwards the expression to its group root.
        if (overwrite || groupRoot == null) {
            if (this.outputExpression != null) {
                // Chaining needs exactly one reference in the new expression: that reference is
                // replaced by the existing expression, so a second one cannot be resolved.
                if (outputExpression.getTupleVariableRefs().size() > 1) {
                    throw new XTCexception("Cannot chain expression " + outputExpression);
                }
                // chained paths
                QgmTupleVariableRef tvr = outputExpression.getTupleVariableRefs().get(0);
                tvr.getParent().replaceChild(tvr, this.outputExpression.getExpression());
                outputExpression.reorganizeTupVarRefs();
                this.outputExpression = outputExpression;
            } else {
                this.outputExpression = outputExpression;
                // Only the first expression is given this node as parent; a chained one keeps its
                // own parent.
                this.outputExpression.setParent(this);
            }
        } else {
            // pass over to the group root of this node
            groupRoot.setOutputExpression(outputExpression, overwrite);
        }
    }

    public int getAxis() {
        return axis;
    }

    public boolean hasHtjChildren() {
        return (children != null && children.size() > 0);
    }

    public ArrayList<QgmHtjNode> getHtjChildren() {
        return children;
    }

    public ArrayList<QgmHtjNode> getHtjPathChildren() {
        // The result is cached on first call; AND/OR/OUTER children are looked through recursively
        // so only path nodes are returned.
        if (this.pathChildren == null) {
            ArrayList<QgmHtjNode> pathChildren = new ArrayList<QgmHtjNode>();
            for (QgmHtjNode htjChild : children) {
                if (htjChild.isPathNode()) {
                    pathChildren.add(htjChild);
                } else {
                    // also retrieve children of AND/OR nodes until we find a path node
                    pathChildren.addAll(htjChild.getHtjPathChildren());
                }
            }
            this.pathChildren = pathChildren;

            return pathChildren;
        }

        return this.pathChildren;
    }

    public QgmHtjNode getPathParent() {
        QgmHtjNode parent = this.parent;
        while (parent != null) {
            if (parent.isPathNode()) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public ArrayList<QgmHtjNode> getHtjPathDescendants() {
        ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();

        ArrayList<QgmHtjNode> pathChildren = getHtjPathChildren();
        for (QgmHtjNode childNode : pathChildren) {
            result.add(childNode);
            result.addAll(childNode.getHtjPathDescendants());
        }

        return result;
    }

    public boolean allPathChildrenOptional() {
        for (QgmHtjNode child : this.getHtjPathChildren()) {
            if (!child.isOptional()) {
                return false;
            }
        }

        return true;
    }

    public boolean hasOptionalPathChild() {
        for (QgmHtjNode child : this.getHtjPathChildren()) {
            if (child.isOptional()) {
                return true;
            }
        }

        return false;
    }

    public static QgmHtjNode getLcaHtjNode(ArrayList<QgmHtjNode> htjNodes) {
        if (htjNodes.size() == 0) {
            return null;
        } else if (htjNodes.size() == 1) {
            return htjNodes.get(0);
        }

        LightID curLca = htjNodes.get(0).getLightID();
        for (int i = 1; i < htjNodes.size(); i++) {
            LightID nextLca = curLca.getLca(htjNodes.get(i).getLightID());
            // The running LCA is replaced only when the new one lies above it, so after the loop
            // it is the common ancestor of all keys.
            if (curLca.isDescendantOf(nextLca)) {
                curLca = nextLca;
            }
        }

        // the LCA output node is the first path node at or above the lca light ID
        QgmHtjNode lca = htjNodes.get(0).getRootNode().getHtjNode(curLca);
        while (!lca.isPathNode()) {
            lca = lca.getParent();
        }

        return lca;
    }

    public LightID getLightID() {
        return lightID;
    }

    public void setLightID(LightID lightID) {
        this.lightID = lightID;
    }

    public QgmHtjNode getHtjNode(LightID lightID) {
        if (this.lightID.equals(lightID)) {
            return this;
        }

        for (QgmHtjNode child : children) {
            QgmHtjNode result = child.getHtjNode(lightID);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public QgmHtjNode getRootNode() {
        QgmHtjNode currentNode = this;
        QgmHtjNode parent = currentNode.getParent();
        while (parent != null) {
            currentNode = parent;
            parent = currentNode.getParent();
        }
        return currentNode;
    }

    public QgmHtjNode getGroupRoot() {
        return this.groupRoot;
    }

    public void setGroupRoot(QgmHtjNode groupRoot) {
        // A node is never its own group root, which would make forwarding in setOutputExpression
        // and setGetLast recurse forever.
        if (groupRoot != this) {
            this.groupRoot = groupRoot;
        }
    }

    public boolean hasOutputExpression() {
        return (this.outputExpression != null);
    }

    public boolean hasOutputFilter() {
        return (this.outputFilters != null && this.outputFilters.size() > 0);
    }

    public boolean hasLast() {
        return (this.getLastFrom != null);
    }

    public ArrayList<QgmExpression> getOutputFilters() {
        return this.outputFilters;
    }

    public TwinArrayList<QgmHtjNode, Integer> getTupleAccessPositions() {
        return tupleAccessPositions;
    }


    public AbstractTwigOptNode.PositionalPredType getPosPredicateType() {
        return posPredicateType;
    }

    public void setPosPredicateType(AbstractTwigOptNode.PositionalPredType posPredicateType) {
        this.posPredicateType = posPredicateType;
    }

    public int getPosPredicateValue() {
        return posPredicateValue;
    }

    public void setPosPredicateValue(int posPredicateValue) {
        this.posPredicateValue = posPredicateValue;
    }

    public TwigOptNode generatePalNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XTCexception {
        if (this.posPredicateType == null) {
            // tupVar is dereferenced here, so only nodes with a tuple variable can produce a PAL
            // node.
            return TwigOptNode.createPathNode(context, this.tupVar.getId(), this.axis, this.nested,
                    this.tupleSize, this.outputPriority, parent, null);
        } else {
           return TwigOptNode.createPathNodeWithPosPredicate(context, this.tupVar.getId(), this.axis,
                   this.nested, this.tupleSize, this.outputPriority, this.posPredicateType,
                   this.posPredicateValue, parent, null);
        }
    }

    public AbstractTwigOptNode.OutputPriority getOutputPriority() {
        return outputPriority;
    }

    public void setOutputPriority(AbstractTwigOptNode.OutputPriority outputPriority) {
        // NONE never overwrites a set priority, and a set priority with a smaller ordinal wins
        // over a later one with a larger ordinal; so the declaration order of OutputPriority
        // decides which role dominates when one node is referenced several times.
        if (outputPriority == AbstractTwigOptNode.OutputPriority.NONE) {
            // a priority is never reset to NONE
            return;
        } else if (this.outputPriority == AbstractTwigOptNode.OutputPriority.NONE) {
            // no output priority assigned yet
            this.outputPriority = outputPriority;
        } else if (this.outputPriority != null && outputPriority.ordinal() > this.outputPriority.ordinal()) {
            // keep the current priority if the new one has a higher ordinal
            return;
        } else {
            this.outputPriority = outputPriority;
        }
    }

    public ArrayList<QgmTupleVariableRef> getGetLastFrom() {
        return getLastFrom;
    }


    /* -------------------- class -------------------- */

    /**
     * This class enumerates all possible HTJ node types for use in <code>type</code>.
     */
    public enum HtjNodeType {
        /** An AND node chaining several paths. */
        AND,
        /** An OR node representing OR-dependencies. */
        OR,
        /** A node for optional (outer join) parts. */
        OUTER,
        /** A path node. */
        PATH
    }
}
