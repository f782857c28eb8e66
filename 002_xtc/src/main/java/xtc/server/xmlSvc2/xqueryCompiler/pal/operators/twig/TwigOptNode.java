package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This class implements Twig Nodes with Stacks for the new PatternAlgebra
 * 
 */
public class TwigOptNode extends AbstractTwigOptNode {

	private final static boolean debugAll = false;
	
	// enables the recording of statistics output to the SOUT
	private static boolean collectStatistics = false;
	
	private long stackContainsOperations = 0;
	private long stackAccessDepth = 0;
	
	/**
	 * Aggregate type
	 */
	public static enum AggregateType {
		COUNT, SUM, MIN, MAX;
	}

	/**
	 * Aggregate type, if set, aggregate is computed and returned
	 */
	public AggregateType aggregateType;

	/**
	 * Aggregate container, is null if no aggregate is set
	 */
	AggregateContainer topLevelAggContainer;

	/**
	 * Stack Array with references to corresponding XTCdeweyID and
	 * AbstractPathNode objects
	 */
	private Stack<XTCnode> stack;

	/**
	 * Stack Array to store current stack postions for all children. For perfom
	 * better than checking all children to find what should be output instead
	 * of an matrix should be sufficient
	 */
	private Stack<int[]> posStack;

	/**
	 * Private constructor for a path node
	 * 
	 * @param id
	 *            id of node
	 * @param type
	 *            type of node
	 * @throws XTCexception
	 *             if on internal error
	 */
	private TwigOptNode(XTCxqueryContext context, int id, NodeType type, 
			int axis, boolean outerJoinNode, int tupleSize, OutputPriority outputPriority,
			PositionalPredType posPredicateType, int posPredicateValue,
			AbstractTwigOptNode parent, AbstractTwigOptCursor cursor) throws XTCexception {
		
		super(context, id, type, axis, outerJoinNode, tupleSize, outputPriority, parent, cursor,
				posPredicateType, posPredicateValue);

		if (type != NodeType.AND_NODE && type != NodeType.OR_NODE) {
			stack = new Stack<XTCnode>();
			posStack = new Stack<int[]>();
		}
	}

	/**
	 * Private constructor for a non-path node
	 * 
	 * @param type
	 *            type of node
	 * @throws XTCexception
	 *             if on internal error
	 */
	private TwigOptNode(XTCxqueryContext context, NodeType type, AbstractTwigOptNode parent, 
			boolean outerJoinNode) throws XTCexception {

		super(context, type, OutputPriority.NONE, parent, null, outerJoinNode, null, 0);
	}

	/**
	 * Creates an AND node
	 * 
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createAndNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XTCexception {
		return new TwigOptNode(context, NodeType.AND_NODE, parent, false); 	// inner join always
	}

	/**
	 * Creates an OR node
	 * 
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createOrNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XTCexception {
		return new TwigOptNode(context, NodeType.OR_NODE, parent, false); 	// default is inner join mode
	}

	/**
	 * Creates an OR node in outerjoin Mode
	 * 
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createOuterOrNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XTCexception {
		return new TwigOptNode(context, NodeType.OR_NODE, parent, true);	// use outerJoin mode
	}

	/**
	 * Creates a path node
	 * 
	 * @param id
	 *            id of node
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createPathNode(XTCxqueryContext context, int id, 
			int axis, boolean outerJoinNode, int tupleSize, OutputPriority outputPriority,
			AbstractTwigOptNode parent, AbstractTwigOptCursor cursor) throws XTCexception {
		
		return new TwigOptNode(context, id, NodeType.PATH_NODE, axis,	outerJoinNode, tupleSize, outputPriority, null, 0, parent, cursor);
	}

	/**
	 * Creates a path node with a positional predicate
	 * 
	 * @param id
	 *            id of node
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createPathNodeWithPosPredicate(XTCxqueryContext context, 
			int id, int axis, boolean outerJoinNode, int tupleSize, 
			OutputPriority outputPriority, PositionalPredType posPredicateType, 
			int posPredicateValue, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor) throws XTCexception {
	
		return new TwigOptNode(context, id, NodeType.PATH_NODE, axis, outerJoinNode, 
				tupleSize, outputPriority, posPredicateType, posPredicateValue, parent, cursor);
	}

	/**
	 * Creates a path node with an aggregate function
	 * 
	 * @param id
	 *            id of node
	 * @throws XTCexception
	 *             if on internal error
	 */
	public static TwigOptNode createPathNodeWithAggregateFunction(XTCxqueryContext context, 
			int id, int axis, boolean outerJoinNode, int tupleSize, String aggregateName, 
			OutputPriority outputPriority, AggregateType aggregateType, AbstractTwigOptNode parent, 
			AbstractTwigOptCursor cursor) throws XTCexception {
		
		TwigOptNode pathNode = new TwigOptNode(context, id, NodeType.PATH_NODE, axis, outerJoinNode, 
				tupleSize, outputPriority, null, 0, parent, cursor);
		
		pathNode.aggregateType = aggregateType;
		pathNode.topLevelAggContainer = new AggregateContainer(pathNode.aggregateType);

		return pathNode;
	}

	@Override
	public void close() {
		
		if (collectStatistics ) {

			// With no stack operations the average is 0.0/0 and prints NaN.
			System.out.println("Twig Node " + id + " stackAccessed: " +
					stackContainsOperations + " times with avg depth " + 
					(double)stackAccessDepth/stackContainsOperations);
		}
			
		// recursively close all children
		for (AbstractTwigOptNode child : children) {
			child.close();
		}
	}
	
	@Override
	public boolean stackContains(XTCdeweyID checkDeweyID) {

		// AND and OR nodes have no stack, so they never contain an ancestor of any node.
		if (stack == null || stack.isEmpty() == true) {
			return false;
		}
		
		int depth = 0;
		
		if (collectStatistics) 
			stackContainsOperations++;
		
		// The search runs from the top down, since the entries nearest the top are the deepest and
		// the most likely ancestors; the loop stops at the first match.
		for (int actPos = stack.size() - 1; actPos >= 0; actPos--) {

			if (collectStatistics)
				depth++;
			
			XTCdeweyID stackDeweyID = stack.get(actPos).deweyID;
			if (stackDeweyID.isAncestorOf(checkDeweyID)) {
				
				if (collectStatistics)
					stackAccessDepth += depth;
				
				return true;
			}
		}
		
		if (collectStatistics)
			stackAccessDepth += depth;
		
		return false;
	}

	@Override
	public void outputAndPush(Queue<PalTuple> outputQueue) throws XTCexception {

		// first empty own stack
		if (parent == null) {
			// Only the root node drains its own stack: entries are output once the cursor is
			// exhausted or its current node no longer lies under the bottom stack entry, because
			// no later node can then extend any match rooted there.
			while ( 
					(stack.size() > 0)
					&&
					(cursor.isConsumed() == true || !stack.firstElement().deweyID
							.isAncestorOf(cursor.getCurrentId()))) {

				outputWithStackTop(outputQueue);

				// causing children stacks to also to be emptied
				cleanStacks();
			}
		}

		// call push
		if (cursor.isConsumed() == false) {

			// The new entry records, for every path child, the size of that child's stack at push
			// time, so later output only reads child entries pushed after this one.
			stack.push(cursor.getCurrentNode());

			// The array is indexed in pathChildren order; processChildren reads it with a counter
			// that skips path children that neither output nor have outputting descendants.
			int[] stackPositions = new int[pathChildren.size()];
			int n = 0;
			for (AbstractTwigOptNode nodeChild : pathChildren) {

				TwigOptNode child = (TwigOptNode) nodeChild;
				stackPositions[n++] = child.stack.size();
			}
			posStack.push(stackPositions);
		}
	}

	/**
	 * Helper for outputAndPush: outputs the tuples of all entries of the
	 * stack that pass the positional predicate.
	 * 
	 * @param outputQueue
	 *            queue to put new tuples into. order of newly added tuples is
	 *            correct
	 */
	private void outputWithStackTop(Queue<PalTuple> outputQueue) throws XTCexception {

		for (int actualStackPos = 0; actualStackPos < stack.size(); actualStackPos++) {

			// posPredPosition is a field and is not reset here, so positions keep counting across
			// successive stack drains of the root node.
			if (preCheckPositionalPredicate(posPredPosition) == false)
				break;
			
			PalTuple resultTuples = outputOneEntry(actualStackPos);
			
			if (resultTuples != null) {
				// A singleton result is replaced by its item before the positional check and
				// before aggregation or queueing.
				if (resultTuples.isSingletonTuple()) {
					resultTuples = resultTuples.getSingletonItemFromTuple();
				}
				// The position counter still advances when the predicate rejects a tuple; only
				// filtered-out entries (null results) leave it unchanged.
				if (checkPositionalPredicate(posPredPosition) && resultTuples != null) {
					if (aggregateType != null) {
						topLevelAggContainer.updateAggregate(resultTuples);
					} else {
						// Unless the node is nested, a sequence is flattened so that each of its
						// tuples enters the queue on its own, in sequence order.
						if (nested||!(resultTuples instanceof PalTupleSequence)) {
							outputQueue.add(resultTuples);
						} else {
							// add all tuples in sequence to queue instead of queue with sequence
							PalTupleSequence tupleSequence = (PalTupleSequence) resultTuples;
							outputQueue.addAll(tupleSequence.getAsArray());
						}
					}
				}
				posPredPosition++;
			}
		}
	}

	/**
	 * Unnests the tuple if this node takes part in the output (neither
	 * OutputPriority.NONE nor OutputPriority.INTERNAL_CHILD), then applies
	 * the output filters, the output expression and the projection.
	 * 
	 * @param inTuple
	 *            tuple to process
	 * @return processed tuple or null if it was filtered out
	 */
	private PalTuple processTuple(PalTuple inTuple) throws XTCexception {
		PalTuple optTuple = null;
		// Only nodes that take part in the output carry their own item at position 0, which is the
		// shape unnest expects.
		if (outputPriority != OutputPriority.NONE
				&& outputPriority != OutputPriority.INTERNAL_CHILD) {
			optTuple = unnest(inTuple);
		} else {
			optTuple = inTuple;
		}
		optTuple = applyOutputFilter(optTuple);
		optTuple = applyOutputExpression(optTuple);
		optTuple = project(optTuple);
		return optTuple;
	}

	private PalTuple unnest(PalTuple inTuple) throws XTCexception {
		// if tuple is nested do not unnest
		// if singleton tuple don't unnest
		if (nested||inTuple.isSingletonTuple())
			return inTuple;
		if (inTuple.tupleSize()!=2)
			throw new XTCexception("Cannot unnest tuples of size larger than 2 in twig operator");
		ArrayList<PalTuple> outTupleList=PalUnnestingOperator.unnestTuple(inTuple,1,2,1);
		// A one-element result is returned as a plain tuple, so callers see a sequence only when
		// unnesting produced several tuples.
		if (outTupleList.size()==1) {
			//only one tuple has come back no need to create tupleseq
			return outTupleList.get(0);
		} else {
			return new PalTupleSequence(outTupleList);
		}
	}

	private PalTuple applyOutputExpression(PalTuple tuple) throws XTCexception {
		if (tuple==null)
			return null;
		// if singletonTuple return item - no expression evaluation possible
		if (tuple.isSingletonTuple())
			tuple=tuple.getSingletonItemFromTuple();
		if (outputExpression == null)
			return tuple;
		else
			return outputExpression.evaluate(context,tuple);
	}

	private PalTuple applyOutputFilter(PalTuple inTuple) throws XTCexception {
		// getLastFrom is applied before the filters, because it rewrites inTuple in place so the
		// filters see the rewritten positions.
		if (outputFilters == null && getLastFrom==null) {
			return inTuple;
		} 
		if (getLastFrom!=null) {
			for (PalTupleAccessOperator owner : getLastFrom) {
				// tuple Access operator could lead to sequences, if we have only one element in seq we force the singleton tuple
				PalItem item=owner.evaluate(context,inTuple);
				int pos=owner.getTupleAccessPosition();
				if (item instanceof PalTupleSequence) {
					PalTupleSequence seq=(PalTupleSequence)item;
					if (seq.isEmptySequence())
						continue;
					// Only the last element of the accessed sequence is kept; an empty sequence
					// leaves that position as it was.
					PalTuple value=seq.getFromSequence(seq.getSize()-1);
					if (value.isSingletonTuple()) {
						inTuple.setTupleItemAtPos(pos,value.getSingletonItemFromTuple());
						continue;
					} else {
						// as we only want the last item if the str op has created a tuple we have to temporarily
						// copy that tuple and generate a sequence with just that tuple
						PalTupleSequence valueSeq=new PalTupleSequence();
						valueSeq.appendToSequence(value);
						inTuple.setTupleItemAtPos(pos,valueSeq);
					}
				}
			}
		}
		if (outputFilters != null) {
			for (PalExpression outputFilter : outputFilters) {
				if (outputFilter.evaluate(context,inTuple).booleanValue() == false) {
					return null;
				}
			}
		}
		return inTuple;
	}

	private PalTuple projectFirstPosition(PalTuple inTuple) throws XTCexception {
		// The first position is dropped: a tuple of size 3 becomes a tuple of size 2 holding the
		// former items 1 and 2.
		PalItem[] items=new PalItem[inTuple.tupleSize()-1];
		for (int i=1;i<inTuple.tupleSize();++i) {
			items[i-1]=inTuple.getTupleItemAtPos(i);
		}
		return new PalTupleImpl(items);
	}

	private PalTuple project(PalTuple inTuple) throws XTCexception {
		// projectOn is a sorted list of all places where PalCollection elements
		// have to be projected
		if (projectOn != null && outputExpression == null
				&& inTuple != null) {
			for (Integer pos : projectOn) {
				if (inTuple.getTupleItemAtPos(pos) instanceof PalTupleSequence) {
					PalTupleSequence seq = (PalTupleSequence) inTuple.getTupleItemAtPos(pos);
					ArrayList<PalTuple> tl=new ArrayList<PalTuple>();
					for (PalTuple t : seq.getAsArray()) {
						tl.add(projectFirstPosition(t));
					}
					PalTupleSequence newSeq = new PalTupleSequence(tl);
					inTuple.setTupleItemAtPos(pos, newSeq);
				}
			}
		}
		return inTuple;
	}

	private PalTuple outputOneEntry(int stackIndex) throws XTCexception {
		PalTuple outputTuple;
		XTCnode cnc = stack.get(stackIndex);
		XTCdeweyID deweyID = cnc.deweyID;

		int maxTupleSize = pathChildren.size();

		// if itemsize of item should or was not set create Tuple with own
		// flexible array
		// itemsize not set means that this node does not provide to be included
		// in output now
		if (outputPriority != OutputPriority.NONE && outputPriority != OutputPriority.INTERNAL_CHILD) {
			// create a tuple and set own item
			outputTuple = new PalTupleImpl(1 + maxTupleSize);
			outputTuple.addItemToTuple(cnc);
		} else {
			outputTuple = new PalTupleImpl(maxTupleSize);
		}

		if (children.size() == 0) {
			// this is a leaf so we can do output directly
			return processTuple(outputTuple);
		} else {
			// call process collection here with correct parameters
			List<PalItem> si = processChildren(this, deweyID,
					posStack.get(stackIndex), NodeType.PATH_NODE);

			if (si != null) {
				for (int i = 0; i < pathChildren.size(); i++) {
					// Internal children that add nothing to the tuple (tupleSize 0) are left out,
					// so the tuple only has the positions that are used.
					if (pathChildren.get(i).getOutputPriority() != OutputPriority.INTERNAL_CHILD || pathChildren.get(i).tupleSize>0)
					outputTuple.addItemToTuple(si.get(i));
				}
				
				return processTuple(outputTuple);
			} 
			return null;
		}
	}

	/**
	 * This Method is called for And-Nodes and Or-Nodes. So implementation of
	 * AND-/OR-logic will be done here
	 * 
	 * @param fatherNode
	 *            path node whose entry is output
	 * @param fatherDeweyID
	 *            DeweyId of the entry of the father node
	 * @param stackPosition
	 *            stack positions of the path children for this entry
	 * @param fatherType
	 *            type of the node whose children are processed
	 * @return list of child results or null if the children are not satisfied
	 * @throws XTCexception
	 *             if returned state is not supported in twig operator
	 */
	private List<PalItem> processChildren(TwigOptNode fatherNode, XTCdeweyID fatherDeweyID,
			int[] stackPosition, NodeType fatherType) throws XTCexception {
		List<PalItem> localResultList = new ArrayList<PalItem>();
		// nodeIndex starts at -1 and is raised before each use, so it counts only the path
		// children that are kept; it must stay in step with the stackPositions layout.
		int nodeIndex = -1;

		// loop over all children
		for (AbstractTwigOptNode nodeChildElement : children) {

			TwigOptNode childElement = (TwigOptNode) nodeChildElement;
			// if child is a path node then we have to look in all its stacks
			if (childElement.type == NodeType.PATH_NODE) {
				if ((childElement.getOutputPriority() == OutputPriority.NONE)
						&& (!childElement.anyDescendantsIncludedInOutput()))					
					continue;
				nodeIndex++;
				PalItem resultSequence = childElement.outputOneStack(stackPosition[nodeIndex],fatherDeweyID);
				if (resultSequence == null) {
					// Under an OR a missing child result counts as an empty sequence, while under
					// an AND it discards the whole entry.
					if (fatherType == NodeType.OR_NODE) {
						// put empty sequence onto result list and all is ok 
						// if the sequence is inner or outer join. a topleve outer join will still generate an empty result
						localResultList.add(new PalTupleSequence());
					} else if (fatherType == NodeType.AND_NODE) {
						// this means the whole AND isnt valid -> null returned
						return null; // abort early
					}
				} else {
					localResultList.add(resultSequence);
				}
			} else {
				// recursively call children
				List<PalItem> si = childElement.processChildren(fatherNode, fatherDeweyID, stackPosition,childElement.type);
				if (si != null) {
					if (childElement.getType()==NodeType.OR_NODE) {
						boolean ok = false;
						for (PalItem t : si) {
							if (!t.isEmptySequence()) {
								ok = true;
								break;
							}
						}
						// An OR whose children all came back empty satisfies the parent only in
						// outer join mode, where its empty results are kept like any others.
						if (!ok) {
							// only empty sequences: an outer join OR node keeps them,
							// an inner join OR node is not satisfied
							if (!childElement.isOuterJoinNode()) {
								return null;
							}
						}
						
					}
					// add all results of the child to the overall result list
					localResultList.addAll(si);
				} else {
					return null;
				}
			}

		}
		return localResultList;
	}

	/**
	 * Output one complete stack of this path node. Assumes that evaluation was
	 * done until last state. After that it outputs one complete stack as
	 * sequence-tuple including all of its sub-twigs.
	 * 
	 * @param stackPosition
	 *            first stack index to examine
	 * @param fatherDeweyId
	 *            DeweyId of fatherNodeElement to test if output is a child and
	 *            for change detection
	 * @return sequence tuple, aggregate result, or null if there is no result
	 *         and this node is part of the output
	 * @exception XTCexception
	 *                if an entry could not be output
	 */
	private PalItem outputOneStack(int stackPosition, XTCdeweyID fatherDeweyId) throws XTCexception {
		PalTuple outputTuple;
		PalTupleSequence resultSequence = new PalTupleSequence();
		boolean nonDescendentElement;
		AggregateContainer current = null;
		if (aggregateType != null) 
			current = new AggregateContainer(aggregateType);

		int actStackIndex = stackPosition;
		nonDescendentElement = true;
		// Positions are counted per father entry, starting at 1, so a predicate like EQUAL 1
		// selects the first matching child of each father.
		int posPredPosition = 1;
		// Child entries pushed after the father sit contiguously on the child stack from
		// stackPosition upward, so scanning stops at the first entry that is not a descendant.
		while (nonDescendentElement && (actStackIndex < stack.size())) {
			XTCnode stackNode = stack.get(actStackIndex);
			XTCdeweyID stackDeweyID = stackNode.deweyID;

			// check if its a descendant
			nonDescendentElement = stackDeweyID.isDescendantOf(fatherDeweyId);
			if (nonDescendentElement == true) {
				// check if childelement is a real decendant or if we have to
				// check further for actstackindex in next iteration
				// check if tuple is a direct child of fatherNode (axis 0: child axis)
				if (axis == XTCxqueryAxisStep.CHILD_STEP && !stackDeweyID.isChildOf(fatherDeweyId)) {
					// is not a child
					// increase actStackindex before further processing
					actStackIndex++;
					// directly check next element
					continue;
				}
				
				// axis 1: attribute axis
				else if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP && !stackDeweyID.isAttributeOf(fatherDeweyId)) {
					// is not an attribute
					// increase actStackindex before further processing
					actStackIndex++;
					// directly check next element
					continue;
				}

				if (preCheckPositionalPredicate(posPredPosition) == false) {
					// increase actStackindex before further processing
					actStackIndex++;
					// directly check next element
					continue;
				}

				// do output
				outputTuple = outputOneEntry(actStackIndex);

				if (outputTuple != null) {
					
					if (checkPositionalPredicate(posPredPosition) == true) {
					
						if (aggregateType != null)
							current.updateAggregate(outputTuple);
						else {
							resultSequence.appendToSequence(outputTuple);
						}
					}
					
					posPredPosition++;
				}
				actStackIndex++;
			} else {
				// not a Descendant we are done;
				break;
			}
		}
		
		if (aggregateType != null) {
			// Aggregation gives a single value per father entry even when nothing matched: for
			// example COUNT gives 0, and MIN gives Double.MAX_VALUE.
			return current.getAggregateResult();
		} else {
			// An empty result from a node that takes part in the output returns null, letting the
			// AND or OR logic above reject or pad the entry; a non-output node returns the empty
			// sequence instead.
			if (resultSequence.sequenceSize()==0 && outputPriority != OutputPriority.NONE) 
				// no result and descendant output then return null so and or or can process that
				return null;
			else
				return resultSequence;
		}
	}

	private boolean checkPositionalPredicate(int posPredPos)
			throws XTCexception {

		// check if predicate exists
		if (posPredicateType == null)
			return true;

		switch (posPredicateType) {

		case LESS:
			// oder by position < <constant> return
			return posPredPos < posPredicateValue;

		case LESS_OR_EQUAL:
			// oder by position <= <constant> return
			return posPredPos <= posPredicateValue;

		case EQUAL:
			// oder by position = <constant> return
			return posPredPos == posPredicateValue;

		case NOTEQUAL:
			// oder by position != <constant> return
			return posPredPos != posPredicateValue;

		case GREATER_OR_EQUAL:
			// oder by position >= <constant> return
			return posPredPos >= posPredicateValue;

		case GREATER:
			// oder by position > <constant> return
			return posPredPos > posPredicateValue;

		// Reached only if a new PositionalPredType constant is added without a case here.
		default:
			throw new XTCexception(getClass(), "checkPositionalPredicate", "Unknown predicate used");
		}
	}

	/**
	 * Helper for outputAndPush: empties current and all children stacks
	 */
	private void cleanStacks() {

		// delete current node if we have a path node
		if (this.type == NodeType.PATH_NODE) {
			stack.clear();
			posStack.clear();
		}

		// clean all children
		for (AbstractTwigOptNode child : children)
			((TwigOptNode) child).cleanStacks();
	}

	/**
	 * Helper for printStack: outputs position of this stack element for all
	 * children of the current element as String
	 */
	private String buildPosStackEntryString(int[] stackPosition) {
		if (stackPosition.length == 0) {
			return "";
		}
		StringBuilder output = new StringBuilder(stackPosition.length);
		output.append('[');

		for (int allPos = 0; allPos < stackPosition.length; allPos++) {
			if (allPos > 0) {
				output.append(',');
			}
			output.append(stackPosition[allPos]);
		}
		output.append(']');
		return output.toString();
	}

	/**
	 * prints the stack of this element and all children on System.out; para:
	 * full: determines if the stack entries and posStack entries should also be printed
	 */
	public void printStack(boolean full) {

		if (this.type == NodeType.AND_NODE || this.type == NodeType.OR_NODE) {
			System.out.println("No stack for " + type + " node: " + id + '\n');
		} else {
			// print only stack if we have it
			System.out.println("Stack for " + type + " node: " + id + " size: "
					+ stack.size());
			if (full == true) {
				for (int actPos = 0; actPos < stack.size(); actPos++) {
					XTCnode stackElement = stack.get(actPos);
					System.out.println(actPos
							+ " "
							+ stackElement
							+ " "
							+ buildPosStackEntryString(posStack.get(actPos)));
				}
			}
		}

		// recursively output children stacks
		for (AbstractTwigOptNode child : children)
			((TwigOptNode) child).printStack(full);
	}

	/**
	 * generates a valid dot string for this node
	 */
	@Override
	public String toDotString() {

		String elemVars = "";
		String dotString = "";

		// create table
		if (this.type == NodeType.PATH_NODE) {

			String[] row = new String[1];
			row[0] = this.getClass().getSimpleName() + " (" + this.id + ")"
					+ " for " + generatedForTupVar;
			elemVars = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);

			row = new String[2];
			row[0] = "Axis: ";
			row[1] = XTCxqueryAxisStep.getAxisAsString(this.axis);

			elemVars += PalAbstractOperator.getDotTableRow(row);
			
			row = new String[2];
			row[0] = "Output Mode: ";
			row[1] = String.valueOf(outputPriority);

			elemVars += PalAbstractOperator.getDotTableRow(row);
			
			row = new String[2];
			row[0] = "Size: ";
			row[1] = String.valueOf(tupleSize);

			elemVars += PalAbstractOperator.getDotTableRow(row);

			if (posPredicateType != null) {
				row = new String[2];
				row[0] = "Pos Pred: ";
				row[1] = String.valueOf(posPredicateType) + " "+ String.valueOf(posPredicateValue);

				elemVars += PalAbstractOperator.getDotTableRow(row);
			}

			if (getLastFrom != null) {
				row = new String[2];
				row[0] = "Filter last: ";
				row[1] = getLastFrom.toString();
				elemVars += PalAbstractOperator.getDotTableRow(row);
			}
			if (outputFilters != null) {
				row = new String[2];
				row[0] = "Filters: ";
				row[1] = outputFilters.toString();
				elemVars += PalAbstractOperator.getDotTableRow(row);
			}
			if (outputExpression!=null) {
				row = new String[2];
				row[0] = "Output: ";
				row[1] = outputExpression.toString();
				elemVars += PalAbstractOperator.getDotTableRow(row);
			}
			if (projectOn!=null) {
				row = new String[2];
				row[0] = "Project: ";
				row[1] = projectOn.toString();
				elemVars += PalAbstractOperator.getDotTableRow(row);
			}

			elemVars += PalAbstractOperator.getDotTableEnd();

		} else if (this.type == NodeType.AND_NODE) {

			String[] row = new String[1];
			row[0] = "AND (" + this.id + ")";
			elemVars = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
			elemVars += PalAbstractOperator.getDotTableEnd();

		} else if (this.type == NodeType.OR_NODE) {


			String[] row;
			if (outerJoinNode) {
				row = new String[1];
				row[0] = "OR (" + this.id + ") Outer";
				elemVars = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
				
			} else {
				row = new String[1];
				row[0] = "OR (" + this.id + ")";
				elemVars = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
				
			}
			elemVars += PalAbstractOperator.getDotTableEnd();
		}

		// call dot calculation of children first so that child nodes are defined
		// before a link to them is wanted from this node
		for (AbstractTwigOptNode child : children)
			dotString += child.toDotString();

		// give this node table as label and box as shape
		dotString += "node" + this.id 
			+ " [shape=\"box\",bgcolor=white,label=<"+ elemVars 
			+ ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";

		// create links to children
		for (AbstractTwigOptNode child : children)
			dotString += "node" + this.id + " -> node" + child.getId() + ";\n";

		return dotString;
	}

	/**
	 * Method to count the number of extension checks that have to be done at
	 * runtime
	 */
	public int getExtensionChecks() {

		return 0;
	}

	/**
	 * Static inner class to do aggregation functions inside twig operator (only
	 * used internally)
	 */
	static class AggregateContainer {
		/**
		 * Stores the value that will be sent when a new aggregate is requested
		 */
		private double value = 0;

		/**
		 * Stores number of incoming tuples if counting operator should be used
		 */
		private int counter = 0;

		/**
		 * Type of aggregation that will be done
		 */
		private final AggregateType type;

		/**
		 * creates a new AggregrateContainer
		 * 
		 * @param type
		 *            aggregation type used for this container
		 */
		AggregateContainer(AggregateType type) {

			// store type local
			this.type = type;

			// if min aggregate init with large value, if max with small value
			switch (this.type) {

			case MIN:
				// The starting values act as identities, so the first value seen always replaces
				// them; -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest
				// positive double.
				value = Double.MAX_VALUE;
				break;
			case MAX:
				value = -Double.MAX_VALUE;
				break;
			case SUM:
			case COUNT:
			default:
				break;
			}
		}

		/**
		 * Updates the current aggregate inside this container
		 * 
		 * @param tup
		 *            tuple to be added to current aggregation
		 * @throws XTCexception
		 *             if the value of the tuple could not be parsed
		 */
		void updateAggregate(PalTuple tup) throws XTCexception {

			// check if we are in count mode
			if (type == AggregateType.COUNT) {
				// COUNT ignores the tuple's content, so non-numeric nodes are counted without
				// being parsed.
				this.counter++;
				return;
			}

			// if not count then we have to get the double value of the tuple
			// that should be added to our aggregation
			double newval = getValue(tup);

			// get current value and do update depending on aggregate type
			switch (type) {

			case SUM:
				value += newval;
				break;

			case MAX:
				if (newval > value)
					value = newval;
				break;

			case MIN:
				if (newval < value)
					value = newval;
				break;

			default:
				break;
			}
		}

		/**
		 * Returns the value that was calculated for aggregate
		 * 
		 * @return aggregate value as PalDouble or PalInteger
		 */
		PalItem getAggregateResult() {

			switch (type) {

			case MAX:
			case MIN:
			case SUM:
				return new PalDouble(value);
			case COUNT:
				return new PalInteger(counter);

			default:
				// if something goes wrong
				return null;
			}
		}

		/**
		 * returns the double value of the item contained inside a tuple
		 * 
		 * @param tup
		 *            tuple whose first item is a node with numeric data
		 * @return double value of this item
		 * @throws XTCexception
		 *             if tuple char data could not be parsed to double
		 */
		private static double getValue(PalTuple tup) throws XTCexception {
			// get item and try to parse data
			XTCnode col = (XTCnode) tup.getTupleItemAtPos(0);
			String coldata = col.getData();

			double newval = 0;
			
			try { newval = java.lang.Double.parseDouble(coldata);}
			catch (NumberFormatException e) {
				throw new XTCexception("updateAggregate: can't parse value: " + col);
			}
			return newval;}
	}

	@Override
	public AbstractTwigOptNode clone() {
		try {
			
		// The non-path constructor is used even for path nodes; everything that differs between
		// node types is copied in the assignments that follow.
		TwigOptNode tNode=new TwigOptNode(context,this.type,null,this.outerJoinNode);
		tNode.aggregateType=this.aggregateType;
		// The aggregate container, the stacks and the cursor are shared with the original rather
		// than copied, so the clone and the original read and change the same state.
		tNode.topLevelAggContainer=this.topLevelAggContainer;
		
		tNode.stack=this.stack;
		tNode.posStack=this.posStack;
		
		// the cursor is shared with the clone, not cloned
		tNode.cursor=this.cursor;

		tNode.id=this.id; 
		tNode.axis=this.axis; // axis of the step
		tNode.outputPriority=this.outputPriority; // Orders for output gathering OutputPriority.XYZ
		tNode.nested=this.nested;
		tNode.tupleSize=this.tupleSize;

		tNode.outerJoinNode = this.outerJoinNode; // node uses outer join mode during stack output

		// if set determines the defined position predicate and the corresponding value
		tNode.posPredicateType=this.posPredicateType;
		tNode.posPredicateValue=this.posPredicateValue;
		
		// must copy current position
		tNode.posPredPosition=this.posPredPosition;
		
		if (this.getLastFrom!=null) {
			ArrayList<PalTupleAccessOperator> newList=new ArrayList<PalTupleAccessOperator>();
			for (PalTupleAccessOperator gL : this.getLastFrom) {
				// The tuple access operators are cloned, unlike filters and expressions, because
				// applyOutputFilter evaluates them on every tuple.
				newList.add(((PalTupleAccessOperator)gL.clone()));
			}
			tNode.getLastFrom=newList;
		}
				
		tNode.outputExpression=this.outputExpression;
		tNode.outputFilters=this.outputFilters;
		
		tNode.projectOn=this.projectOn;
		
		tNode.generatedForTupVar=this.generatedForTupVar;

		
		// cloneing inner twig children if there are any
			if (this.getChildren()!=null)
				for (AbstractTwigOptNode n : this.getChildren()) {
					// Each cloned child is reparented to the clone before it is attached, so the
					// parent links stay inside the cloned tree.
					AbstractTwigOptNode childTNode=n.clone();
					childTNode.parent=tNode;
					tNode.addChild(childTNode);
				}
		return tNode;
		} catch (XTCexception e) {
			e.printStackTrace();
		}
		// A constructor failure is printed and null is returned, so callers have to handle a null
		// clone.
		return null;
	}
}
