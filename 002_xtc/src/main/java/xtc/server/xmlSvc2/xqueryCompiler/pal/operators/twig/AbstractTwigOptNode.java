package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.TwigOptJumpCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.VirtualTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public abstract class AbstractTwigOptNode {

	public enum NodeType {
		AND_NODE,
		OR_NODE,
		PATH_NODE
	}
	
	public enum OutputPriority {
		/** Query result is not affected by this node */
		NONE,
		/** Query result contains exactly these elements */
		EXTERNAL,
		/** Output consists of values computed in this node */
		INTERNAL_EXPRESSION,
		/** Output consists of elements filtered by this node */
		INTERNAL_FILTER,
		/** Output consists of child elements fulfilling some filters */ 
		INTERNAL_CHILD
	}
	
	public enum PositionalPredType {
		LESS,
		LESS_OR_EQUAL,
		EQUAL,
		NOTEQUAL,
		GREATER_OR_EQUAL,
		GREATER
	}
	
	protected XTCxqueryContext context;
	
	protected int id;
	
	protected final NodeType type;
	
	protected int axis, tupleSize;
	
	protected OutputPriority outputPriority;
	
	protected boolean nested, outerJoinNode;
	
	/** 
	 * Used during twig execution.
	 */
	protected PositionalPredType posPredicateType;
	
	/**
	 * Used during twig execution.
	 */
	protected int posPredicateValue;
	
	/**
	 * Current position of twig execution used for positional predicate.  
	 */
	protected int posPredPosition = 1;
	
	protected ArrayList<PalTupleAccessOperator> getLastFrom;

	

	// Strategie fuer virtuelle Cursor, hart codiert
	private static final VirtualCursorStrategy virtualCursorStrategy = VirtualCursorStrategy.FIRST;

	private static enum VirtualCursorStrategy {
		FIRST,
		LAST
	}
	
	/** Expression that computes the result value */
	protected PalExpression outputExpression;
	
	/** Expression(s) filtering the results, type of XPathTwig element must be {Expression|Filter}|Child*/
	protected ArrayList<PalExpression> outputFilters;
	
	protected ArrayList<Integer> projectOn;
	
	/** TupVar for which this node generates its result */
	protected int generatedForTupVar = -1;
	
	/** parent of this node in the physical plan tree */   
	protected AbstractTwigOptNode parent;
	
	/** parent of this node in the query document tree */
	private AbstractTwigOptNode pathParent;
	
	/** children of this node in the physical plan tree */
	ArrayList<AbstractTwigOptNode> children;
	
	/** this node's descendants in the document query tree */
	protected ArrayList<AbstractTwigOptNode> pathDesc;
		
	/** all descendants of this node, whose parent is a path node */
	protected ArrayList<AbstractTwigOptNode> pathChildren;
	
	/** cache for anyDescendantsIncludedInOutput() */
	private Boolean anyDescendantIncludedInOutput = null;
	
	/** stream */
	protected AbstractTwigOptCursor cursor;   
	
	/** information cached during twigJoin execution */
	protected boolean cursorFulfillsConstraints;
	
	private static final boolean debugAll = false;
	

	/**
	 * Convenience constructor for nodes without a tuple variable, axis or tuple size, which are
	 * all -1. Only OR nodes may be outer-join nodes.
	 */
	AbstractTwigOptNode(XTCxqueryContext context, NodeType type,OutputPriority prio, AbstractTwigOptNode parent, 
			AbstractTwigOptCursor cursor, boolean outerJoin, 
			PositionalPredType posPredicateType, int posPredicateValue) throws XTCexception {
		this(context, -1, type, -1, false, -1, prio, parent, cursor, posPredicateType, posPredicateValue);

		if( type != NodeType.OR_NODE && outerJoin)
			throw new XTCexception("OuterJoin Flag is only allowed for OR_NODE");

		this.outerJoinNode = outerJoin;
	}

	/**
	 * @param context
	 * @param generatedForTupVar TupVar for which this node should produce (generate) its result.
	 * @param type
	 * @param axis
	 * @param nested
	 * @param tupleSize
	 * @param prio
	 * @param parent
	 * @param cursor
	 * @param posPredicateType
	 * @param posPredicateValue
	 * @throws XTCexception 
	 */
	AbstractTwigOptNode(XTCxqueryContext context,int generatedForTupVar, NodeType type,  int axis, boolean nested, int tupleSize, 
			OutputPriority prio, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor, 
			PositionalPredType posPredicateType, int posPredicateValue) throws XTCexception {
		this.context = context;
		this.id = context.getPalId();
		this.generatedForTupVar = generatedForTupVar;
		this.outerJoinNode = false;
		this.nested = nested;
		this.tupleSize = tupleSize;

		this.type = type;
		this.axis = axis;
		this.outputPriority = prio;
		this.parent = parent;
		// Resolved while only the plan parent is set and this node is not yet attached, so it
		// walks up through AND/OR ancestors to the nearest path node; correctPathParents()
		// recomputes it after the tree is reshaped.
		this.pathParent = getPathParent();
	    this.children = new ArrayList<AbstractTwigOptNode>();

			if(parent != null) 
				parent.addChild(this);   

			// AND/OR nodes have no stream of their own; their virtual cursor only carries a begin
			// position taken from their children.
			if( type == NodeType.AND_NODE || type == NodeType.OR_NODE) { 
				if( cursor != null )
					throw new XTCexception("No specific cursor is allowed for AND_NODE || OR_NODE");

				// virtual
				this.cursor = new VirtualTwigOptCursor(context);
			}
			else {
				this.cursor = cursor;
			}

			if( this.cursor != null )
				this.cursor.setTwigNode(this);

			this.posPredicateType = posPredicateType;
			this.posPredicateValue = posPredicateValue;
	}

	
	
	/**
	 * Every path node may have at most one plan child, and every AND/OR node needs at least one
	 * child, since maxCursorChild and minCursorChild read children.get(0).
	 */
	protected void checkTwigStructure() throws XTCexception {
		int numChli = this.children.size();
		
		// Pathnode max. ein Child
		switch(type) {
		case PATH_NODE:
			if( numChli > 1 )
				throw new XTCexception("Pathnode: " + id + " has >1 children, which is not allowed!"); 					
			break;
		case AND_NODE:
		case OR_NODE:
			if( numChli == 0 )
				throw new XTCexception("AND/OR-node has no children, which is not allowed!"); 				
			break;
		}
		
		// rec call
		for(AbstractTwigOptNode chl : this.children) {
			chl.checkTwigStructure();
		}
	}
	
	public abstract void outputAndPush(Queue<PalTuple> tupleQ) throws XTCexception;
	public abstract boolean stackContains(XTCdeweyID deweyID);

	protected abstract String toDotString();

	public void setCursor(AbstractTwigOptCursor cursor) {
		this.cursor = cursor;
		if(cursor != null)
			cursor.setTwigNode(this);
	}

	protected void addChild(AbstractTwigOptNode chl) {
		this.children.add(chl);
	}

	/**
	 * Returns PathNodes that are reachable via all or-nodes. Not a nifty term but long name would be <BR> 
	 * "returns path descendants excluding those pathnode descendants that are below the path descendants" <P>
	 * In OR-CASE: Also these descendants are included, that are reachable through OR-node but are candidates anyway.
	 * In AND3-CASE: All pathnodes that are descendants of a OR-node (or children thereof). Pathnodes that are beneath them dont count and aren't returned.
	 * For debug reasons it should be okay since else we have to check if OR-children return empty results.
	 */
	protected ArrayList<AbstractTwigOptNode> getPathDescendants() {
		if( pathDesc != null) // ist das ueberhaupt notwendig
			return pathDesc;
		else {
			ArrayList<AbstractTwigOptNode> pathdesc = new ArrayList<AbstractTwigOptNode>();
			for(AbstractTwigOptNode chl : children) {
				if( chl.type == NodeType.PATH_NODE) {
					pathdesc.add(chl);
				}
				
				pathdesc.addAll(chl.getPathDescendants());
			}
			return pathdesc;
		}
	}

	/**
	 * Returns PathNodes that are reachable via one-valued nodes. A pathnode counts if it  
	 * either requires constraint checks or produces output.
	 * 
	 * on OutputPriority; INTERNAL_CHILD: return all children fulfilling their constraints 
	 */
	public ArrayList<AbstractTwigOptNode> getPathChildrenProducingOutput() {
		ArrayList<AbstractTwigOptNode> pathChildren = new ArrayList<AbstractTwigOptNode>();
		for (AbstractTwigOptNode chl : children) {
			if(chl.type == NodeType.PATH_NODE) {
				if(chl.getOutputPriority() != OutputPriority.NONE || 
						chl.anyDescendantsIncludedInOutput()) {
					pathChildren.add(chl);
				}
			}
			else 
				pathChildren.addAll(chl.getPathChildrenProducingOutput());
		}
		return pathChildren;
	}

	/**
	 * Returns the path nodes below this node that have no other path node
	 * between them and this node.
	 */
	public ArrayList<AbstractTwigOptNode> getPathChildren() {
		ArrayList<AbstractTwigOptNode> pathChildren = new ArrayList<AbstractTwigOptNode>();
		
		for(AbstractTwigOptNode chl : children)
			if(chl.type == NodeType.PATH_NODE) {
				pathChildren.add(chl);
			}
			else 
				pathChildren.addAll(chl.getPathChildren());
		
		return pathChildren;
	}
	
	/**
	 * Returns the first ancestors that represents a query path node.
	 */
	public AbstractTwigOptNode getPathParent() {
		if( parent == null )
			return parent;

		if( parent.type != NodeType.PATH_NODE )
			return parent.getPathParent();
		else 
			// parent is a path node
			return parent;
	}

	public ArrayList<AbstractTwigOptNode> getChildren() {
		return children;
	}

	public AbstractTwigOptCursor getCursor() {
		return cursor;
	}

	public NodeType getType() {
		return type;
	}

	public boolean isOuterJoinNode() {
		return this.outerJoinNode;
	}

	public AbstractTwigOptNode getParent() {
		return this.parent;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Opening of the nodes in order to prepare for first use with regard to formal
	 * access to the operator services.
	 * 
	 * first the topdown part then bottom up 
	 * @throws XTCexception 
	 */
	public void open() throws XTCexception {
		openTopDown();
		openBottomUp();
	}
	

	
	/**
	 * Top-down pass: caches pathDesc and pathChildren, which done(), minCursorPathNode() and the
	 * virtual cursor search read later. It places every path cursor on its first element and then
	 * starts the jump cursors of its path children at this cursor's begin, so the children never
	 * begin before their path ancestor.
	 */
	private void openTopDown() throws XTCexception {
		pathDesc = getPathDescendants();
		pathChildren = getPathChildrenProducingOutput();
		// set cursors for all path nodes
		// since this cursor is needed for other open's open must be called on every node so
		// every cursor is on right position and other ops like latch can takes place.
		
		// set all cursors of pathnode to first
		if( type == NodeType.PATH_NODE) {
			
			// spezial case, at the top if no parent of the pathnode is existing set cursor to first by scan instead of index access
			if(cursor instanceof TwigOptJumpCursor && parent == null) 
				((TwigOptJumpCursor)cursor).setToFirstByScan(); 
			else
				cursor.setToFirst();
			
			// all cursors above have to latch on this cursor-position
			for(AbstractTwigOptNode nodePC : getPathChildren()) {
				if(nodePC.getCursor() instanceof TwigOptJumpCursor)
					((TwigOptJumpCursor)nodePC.getCursor()).setToFirst(cursor.getBegin());
			}
		}
		
		// rec call
		for(AbstractTwigOptNode chl : children) {
			chl.openTopDown();
		}
	}
	
	/**
	 * Children open first, so each AND/OR node can take its begin from children that are already
	 * positioned.
	 */
	private void openBottomUp() throws XTCexception {
		// rec call as first 
		for(AbstractTwigOptNode chl : children) 
			chl.openBottomUp();
		
		// set cursors for all And/Or nodes Recursive approach 
		// todo: maybe non recursive 
		if( type == NodeType.AND_NODE ) 
			cursor.setBegin(maxCursorChild().cursor.getBegin());
		else if( type == NodeType.OR_NODE )
			cursor.setBegin(minCursorChild().cursor.getBegin());
	}
	
	private AbstractTwigOptNode maxCursorChild() throws XTCexception {
		if( children.size() == 0 )
			throw new XTCexception(this.getClass(), "maxCursorChild", "children null");
		
		AbstractTwigOptNode maxChl = children.get(0);
		for(int i=1; i<children.size(); i++) {
			if( children.get(i).cursor.compareTo(maxChl.cursor) > 0)
				maxChl = children.get(i);
		}			
		return maxChl;
	}
	
	private AbstractTwigOptNode minCursorChild() throws XTCexception {
		if( children == null || children.size() == 0 )
			throw new XTCexception(getClass(), "minCursorChild", "children null");
		
		AbstractTwigOptNode minChl = children.get(0);
		for(int i=1; i<children.size(); i++) { 
			if( children.get(i).cursor.compareTo(minChl.cursor) < 0)
				minChl = children.get(i);
		}
		
		return minChl;
	}
	
	/**
	 * muss eigentlich nichts tun, das clearen der caches wird schon durch das clone
	 * der cursor erledigt. Andere stacks sollens leer sein. 
	 *
	 */
	public abstract void close();
	public abstract AbstractTwigOptNode clone();
	
	/**
	 * The root stops early once a positional predicate can no longer be met. Otherwise a node is
	 * done only when its own stream is consumed and every child from pathChildren is done.
	 * pathChildren is set in openTopDown, so open() must run before this method.
	 */
	public boolean done() {
		// root node: done once the positional predicate can no longer be fulfilled
		if( parent == null && posPredicateType != null) {
			if( !preCheckPositionalPredicate(posPredPosition) )
				return true;
		}
		
		// solange mein stream nicht consumed ist, bin ich nicht fertig 
		if( ! cursor.isConsumed()  )
			return false;
		else if(children.size() == 0)
			return true;
		else {
			// mein stream ist consumed, fertig bin ich aber erst,
			// wenn auch alle pfadkinder fertig sind
			for(AbstractTwigOptNode chl : pathChildren) {
				if( ! chl.done() ) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns null when every stream in the subtree is consumed. On equal positions the later path
	 * descendant wins, because the comparison uses <=.
	 */
	public AbstractTwigOptNode minCursorPathNode() {
		AbstractTwigOptNode min = (cursor.isConsumed()) ? null : this;
		for(AbstractTwigOptNode pathChl : pathDesc) {
			if( !pathChl.cursor.isConsumed()) {
				if(min == null)
					min = pathChl;
				else if( pathChl.cursor.compareTo(min.cursor) <= 0 )
					min = pathChl;
			}
		}
		return min;
	} 
	
	/**
	 * Checks if all path descendants and this node have real cursors
	 */
	protected boolean allCursorsAreReal() {
		if( cursor.isVirtual() ) 
			return false;

		for(AbstractTwigOptNode node : pathDesc) {
			if( node.cursor.isVirtual() ) 
				return false;
		}
		return true;
	}
	
	/**
	 * Checks (cached) whether any descendant of this node produces output.
	 */
	public boolean anyDescendantsIncludedInOutput() {
		if (anyDescendantIncludedInOutput != null)
			return anyDescendantIncludedInOutput;
		
		
		for(AbstractTwigOptNode chl : children) {
			if( chl.getOutputPriority() != OutputPriority.NONE ) {
				anyDescendantIncludedInOutput = new Boolean(true);
				return anyDescendantIncludedInOutput;
			}
			else 
				if( chl.anyDescendantsIncludedInOutput() ) {
					anyDescendantIncludedInOutput = new Boolean(true);
					return anyDescendantIncludedInOutput;
			}
		}
		anyDescendantIncludedInOutput = new Boolean(false);
		return anyDescendantIncludedInOutput;
	}	
	
	/**
	 * A node extends a partial solution only if its path parent's stack holds its element, all
	 * cursors in its subtree are real, and its constraints hold. The stack test runs first, so the
	 * more costly checks are skipped when it fails.
	 */
	public boolean checkSolutionExtension() {
		if( pathParent != null && !pathParent.stackContains(this.cursor))
			return false;

		if( allCursorsAreReal() && constraints() )
			return true;
		else 
			return false;
	}
	
	public boolean checkSolutionExtensionOld() {
		// allCCAR
		// Constraints
		// stackContains Parent + cursor
		if( !allCursorsAreReal() )
			return false;
		
		if( !constraints() )
			return false;
		
		if( pathParent != null && !pathParent.stackContains(this.cursor))
			return false;
		
		return true;
	}
	
	/**
	 * A virtual cursor fulfills the constraint of its twigNode, iff all its children fulfill their constraints 
	 * and are real cursors. Check all Children. Up to now only real path-children.
	 */
	public boolean constraints() {
		// A leaf has nothing to check and always satisfies its constraints.
		if( !(children.size() > 0) )
			return true;
		
		// Cached per cursor position by setFulfillsConstraints(true) below, so the subtree is
		// checked at most once until the cursor moves.
		if(cursor.getFulfillsConstraints() )
			return true;
		
		// AND children need the element to contain a cursor of every branch, OR children at least
		// one. An outer-join OR node imposes no constraint, so a missing branch does not filter
		// the element.
		for(AbstractTwigOptNode ctn : children) {
			if(ctn.type == NodeType.AND_NODE) {
				//Constraints And
				if(! cursor.containsAllCursorsOf(ctn.children) )
					return false;
			}
			else if(ctn.type == NodeType.OR_NODE) {
				if( ctn.outerJoinNode )
					continue;
				
				//Constraints OR
				if(! cursor.containsOneCursorOf(ctn.children)  )
					return false;
			} else {
				// A direct path child must lie inside this path node's current element and must
				// itself satisfy its own constraints, checked recursively.
				if( this.type == NodeType.PATH_NODE && !this.cursor.contains(ctn.cursor) )
					return false;
				if( !ctn.constraints() )
					return false;
			}
		}
		
		cursor.setFulfillsConstraints(true);
		return true;
	}
	
	public boolean stackContains(AbstractTwigOptCursor cursor) {
		if (cursor.isConsumed()) return false;
		return stackContains(cursor.getCurrentId());
	}
	
	public void moveCursors() throws XTCexception  {
		// Step one: if the path parent's stack does not hold this cursor's element, this cursor
		// cannot extend a solution under it. If the parent stream is exhausted, so is this one;
		// otherwise the cursor is moved virtually to just past the parent's begin, and only ever
		// forward.
		if (pathParent != null) {
			if( !(pathParent.stackContains(this.cursor)) ) {
				if(pathParent.cursor.isConsumed()) {
					cursor.setConsumed();
					cursor.setVirtual(true);
				}
				else {
					XTCdeweyID parentBeginPlusOne = pathParent.cursor.getBeginPlusOne();
					if( cursor.getBegin().compareTo(parentBeginPlusOne) < 0) {
						cursor.setBegin(parentBeginPlusOne);
						cursor.setVirtual(true);
					}
				}
			}
		}//==pathParent

		// Bottom-up runs first so that AND/OR cursors reflect their children's current positions
		// before top-down copies the begins downward again.
		moveCursorsBottomUp();
		moveCursorsTopDown();

		// Only the path node whose cursor is smallest among itself and its path descendants
		// advances anything in this step; every other node only realigns cursors and waits.
		if( this.equals(this.minCursorPathNode()) ) {
			// forward the best virtual cursor, otherwise advance this node's own cursor
			AbstractTwigOptCursor bestVc = bestVirtualCursor();
			if(bestVc != null) {
				bestVc.forwardTo(bestVc.getBegin());
				bestVc.setVirtual(false);
			}
			else
				cursor.forwardTo(cursor.getBeginPlusOne());
		}//==minCursorPathNode
	}
	
	private AbstractTwigOptCursor bestVirtualCursor() throws XTCexception {
		AbstractTwigOptCursor vc = null;

		switch (virtualCursorStrategy) {
		case FIRST:
			vc = firstVirtualCursor();
			break;
		case LAST:
			vc = lastVirtualCursor();
			break;
		}

		return vc;
	}
	
	/**
	 * Find first virtual cursor in this pathdesc of "this". JC results are only considered, if 
	 * there is no non-JC result.
	 */
	private AbstractTwigOptCursor firstVirtualCursor() {
		return firstVirtualCursor(false);
	}
	
	/**
	 * Find first virtual cursor in this pathdesc of "this".
	 */
	private AbstractTwigOptCursor firstVirtualCursor(boolean jumpingCursor) {
		// Two passes: the first pass skips jumping cursors, and the second pass, made only when
		// the first finds nothing, accepts them. This node's own cursor is checked before its path
		// descendants.
		if (cursor.isVirtual() && (jumpingCursor || !cursor.isJumping()) )
			return cursor;
		for (AbstractTwigOptNode node : pathDesc) {
			if (node.cursor.isVirtual() && (jumpingCursor || !node.cursor.isJumping()) )
				return node.cursor;
		}
		return (jumpingCursor) ? null : firstVirtualCursor(true);
	}		

	/**
	 * Find last virtual cursor in this pathdesc of "this"
	 */
	private AbstractTwigOptCursor lastVirtualCursor() {
		return lastVirtualCursor(false);
	}		
	
	/**
	 * Find last virtual cursor in this pathdesc of "this".
	 */
	private AbstractTwigOptCursor lastVirtualCursor(boolean jumpingCursor) {
		AbstractTwigOptCursor cursor = null;
		for (AbstractTwigOptNode node : pathDesc) {
			if (node.cursor.isVirtual() && (jumpingCursor || !node.cursor.isJumping())) {
				if (cursor == null)
					cursor = node.cursor;
				if (node.cursor.getCurrentId().compareTo(cursor.getCurrentId()) > 0) {
					cursor = node.cursor;
				}
			}
		}
		if( this.cursor.isVirtual() && (jumpingCursor || !this.cursor.isJumping())) {
			if (cursor == null)
				cursor = this.cursor;
			if (this.cursor.getCurrentId().compareTo(cursor.getCurrentId()) > 0) {
				cursor = this.cursor;
			}
		}			
		
		// Same two-pass rule as firstVirtualCursor, but the cursor with the largest current id
		// wins. The first pass's result is discarded and only the second pass's result is
		// returned.
		return (jumpingCursor) ? cursor : lastVirtualCursor(true);
	}	
	
	private void moveCursorsBottomUp() throws XTCexception{
		for (AbstractTwigOptNode ctn : children) {
			ctn.moveCursorsBottomUp();
		}

		if( type == NodeType.AND_NODE ) {
			cursor.setBegin(maxCursorChild().cursor.getBegin());
			return;
		}

		if( type == NodeType.OR_NODE ) {
			// An outer-join OR keeps its begin, because its optional branches do not hold back the
			// parent.
			if( outerJoinNode )		
				return;
			else
				cursor.setBegin(minCursorChild().cursor.getBegin());
			return;
		}

		//todo: path node
		// if first child is consumed so this node
		// the end of this node is beyond beginning 
		// so child cursor isn't  more relevant
		// move it to the end of this node virtualy
		// to find next extension candidate from parent 


		// todo: vielleicht unnötig aber dadurch dass cc virtual auf cEnd gesetzt wird, wird validCandidate dem parent das nullsetzen der virtuellen extension candidates sehen
		if( children.size() > 0 && cqEndSmallerThanCcBegin() ) {
			if( children.get(0).cursor.isConsumed() ) {
				cursor.setBegin(null); // insert unreal candidate xxxxx oder durchrauschen zulassen
				cursor.setVirtual(false);
				return;
			}
			else {
				XTCdeweyID cEndPlusOne = cursor.getEndPlusOne();
				cursor.setBegin(cEndPlusOne);
				cursor.setVirtual(true);
			}
		}
	}

	/**
	 * True when the first child cannot lie inside this node's current element: either the child
	 * stream is exhausted, or the child sorts after this cursor and this cursor does not contain
	 * it. Always false once this node's own stream is consumed.
	 */
	private boolean cqEndSmallerThanCcBegin() {
		// wenn mein eigenes cursor voll is, kann ich auch keine "enden" haben
		if( this.cursor.isConsumed()) return false;

		AbstractTwigOptCursor ccC = children.get(0).cursor;
		if( ccC.isConsumed() )
			return true;
		else {
			// nur wahr, wenn mein Cursor end < child cursorbegin. aber nicht in dessen bereich liegt
			return (this.cursor.compareTo(ccC) < 0 && !this.cursor.contains(ccC)) ? true : false;
		}
	}
	
	/**
	 * AND/OR children always inherit this node's begin. A path child that sorts before this cursor
	 * and is not on the stack is moved virtually to just past this begin, unless this stream is
	 * consumed.
	 */
	private void moveCursorsTopDown() {
		for (AbstractTwigOptNode ctn : children) {
			if( ctn.type == NodeType.AND_NODE || ctn.type == NodeType.OR_NODE ) {
				ctn.cursor.setBegin(cursor.getBegin());
			}
			else if( ctn.cursor.compareTo(cursor) < 0 
					&& ! stackContains(ctn.cursor) ) {
				if( !cursor.isConsumed() ) {
					ctn.cursor.setBegin(cursor.getBeginPlusOne());
					ctn.cursor.setVirtual(true);
				}

				if(ctn.cursor.getCurrentId() == null) {
				}

			}
			ctn.moveCursorsTopDown();
		}		
	}

	
	/**
	 * Only upper bounds are checked here; GREATER, GREATER_OR_EQUAL and NOTEQUAL always pass,
	 * since a larger position can still satisfy them. Example: EQUAL 2 passes at positions 1 and 2
	 * and fails from 3 on.
	 */
	protected boolean preCheckPositionalPredicate(int actPos) {
		if( posPredicateType == null )
			return true;
		
		switch(posPredicateType) {
			case EQUAL:
			case LESS_OR_EQUAL:
			case LESS:
				// FIXME: evaluation of '<' differs from '<='
				return (actPos <= posPredicateValue);
		}
		
		return true;
	}
	
	private void printAllCursors() {
		System.out.println("PrintAllPathCursors: " + id + " " + cursor.getCurrentId() + " " + cursor.isVirtual());
		for(AbstractTwigOptNode node : pathDesc) {
			System.out.println("  " + node.id + " " +node.cursor.getCurrentId() + " " + node.cursor.isVirtual());
		}
	}
	
	public void printTree() {
		if (type==NodeType.PATH_NODE) {
			System.out.format("%-20s %-20s %-20s %-50s"
					, id
					, "v: " + cursor.isVirtual()
					, "c: " + cursor.isConsumed()
					, cursor.isConsumed()?"consumed":cursor.getBegin().toString());
			
			System.out.println();
		}
		
		for(AbstractTwigOptNode chl : children) {
			chl.printTree();
		}
	}
	
	public void printStructure(int tabs) {
		StringBuilder line = new StringBuilder(tabs); 
		for(int i=0; i<tabs; i++)
			line.append(' ');
		line.append(type + ": " + id);
		if( outerJoinNode ) 
			line.append(" (outerJoinNode) ");
		line.append("output prio: " + outputPriority);
		System.out.println(line);
		for(AbstractTwigOptNode chl : children)
			chl.printStructure(tabs+1);
	}
	
	public String toString() {
		String str = "";
		
		str += type + ": " + id;
		str += "\n";
		str += cursor;
		str += " - ";
		
		return str;		
	}

	/**
	 * @return Returns the generatedForTupVar.
	 */
	public int getGeneratedForTupVar() {
		return generatedForTupVar;
	}
	

	public void setOutputExpression(PalExpression outputExpression) {
		this.outputExpression = outputExpression;
	}
	
	public void addOutputFilter(PalExpression expr) {
		if(outputFilters == null) {
			outputFilters = new ArrayList<PalExpression>();
		}
		
		outputFilters.add(expr);
	}
	
	/**
	 * Each PositionalPredType is reached by two codes six apart, for example 2 and 8 both give
	 * LESS. Any other code throws.
	 */
	public static PositionalPredType getPositionalPredTypeForCmpMode(int cmpMode) throws XTCexception {
		switch(cmpMode) {
		case 0:
		case 6:
			return PositionalPredType.GREATER;
		case 1:
		case 7:
			return PositionalPredType.GREATER_OR_EQUAL;
		case 2:
		case 8:
			return PositionalPredType.LESS;
		case 3:
		case 9:
			return PositionalPredType.LESS_OR_EQUAL;
		case 4:
		case 10:
			return PositionalPredType.EQUAL;
		case 5:
		case 11:
			return PositionalPredType.NOTEQUAL;
			default:
			throw new XTCexception("Unknown comparison type " + cmpMode);
		}
	}

	/**
	 * The result is escaped for output in XML or DOT, for example LESS gives "&lt;". Null or an
	 * unknown type gives "?".
	 */
	public static String getPositionalPredTypeAsString(PositionalPredType pType) {
		if( pType == PositionalPredType.EQUAL )
			return "=";
		if( pType == PositionalPredType.NOTEQUAL )
			return "!=";
		else if( pType == PositionalPredType.LESS )
			return "&lt;";
		else if( pType == PositionalPredType.GREATER )
			return "&gt;";
		else if( pType == PositionalPredType.LESS_OR_EQUAL )
			return "&lt;=";
		else if( pType == PositionalPredType.GREATER_OR_EQUAL )
			return "&gt;=";
		
		return "?";		
	}

	public OutputPriority getOutputPriority() {
		return this.outputPriority;
	}

	public void setGetLastFrom(ArrayList<PalTupleAccessOperator> getLastFrom) {
		this.getLastFrom = getLastFrom;
	}
	
	public void projectOn(int position) {
		if(projectOn == null)
			projectOn = new ArrayList<Integer>();
		
		projectOn.add(position);
	}
	
	public void correctPathParents() {
		correctPathParents(this);
	}
	
	public ArrayList<AbstractTwigOptNode> getPathDesc() {
		return pathDesc;
	}
	
	public int getAxis() {
		return this.axis;
	}
	
	public void removeChild(int index) {
		children.remove(index);
	}

	public void setTupleSize(int tupleSize) {
		this.tupleSize = tupleSize;
	}


	public void setOutputPriority(OutputPriority priority) {
		this.outputPriority = priority;
	}

	/**
	 * Despite its name this sets pathParent, not the plan parent.
	 */
	public void setParent(AbstractTwigOptNode parent) {
		this.pathParent = parent;
	}
	
	public void setId(int id) {
		this.id = id;
	}



	private void correctPathParents(AbstractTwigOptNode daddy) {
		for(AbstractTwigOptNode chl : daddy.children) {
			chl.pathParent = chl.getPathParent();				
			correctPathParents(chl);
		}
	}


	public int getTupleSize() {
		return tupleSize;
	}
	
}
