package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * A stream of nodes in document order that a twig node reads. Every PAL operator is one, so any
 * operator delivering single nodes can feed a twig join. The position of the cursor is its begin,
 * a DeweyID; a consumed cursor has no position and sorts after all others.
 */
public abstract class AbstractTwigOptCursor implements Comparable<AbstractTwigOptCursor> {

	protected XTCxqueryContext context;

	protected int id;

	/** twig node owning this cursor */
	protected AbstractTwigOptNode node;

	protected XTCnode currentNode;

	protected XTCdeweyID currentId;

	protected boolean consumed;

	/** the cursor stands at a computed position, not on data */
	protected boolean virtual;

	/** cached constraint check of the twig node for the current position */
	private boolean fulfillsConstraints;

	public AbstractTwigOptCursor(XTCxqueryContext context) {
		this.context = context;
		// Without a context the cursor keeps the id 0.
		if (context != null)
			this.id = context.getPalId();
	}

	/**
	 * Positions the cursor on its first element.
	 */
	public abstract void setToFirst() throws XTCexception;

	/**
	 * Moves the cursor to the first element after id (or at id, if the cursor is virtual).
	 */
	public abstract void forwardTo(XTCdeweyID id) throws XTCexception;

	public int getId() {
		return id;
	}

	public void setTwigNode(AbstractTwigOptNode node) {
		this.node = node;
	}

	public XTCdeweyID getBegin() {
		return currentId;
	}

	public void setBegin(XTCdeweyID begin) {
		// A new begin invalidates the cached constraint check.
		fulfillsConstraints = false;
		currentId = begin;
	}

	public XTCdeweyID getCurrentId() {
		return currentId;
	}

	public XTCnode getCurrentNode() {
		return currentNode;
	}

	/**
	 * The smallest ID after begin that precedes all descendants of begin: begin with an additional
	 * division 0.
	 */
	public XTCdeweyID getBeginPlusOne() {
		if (currentId == null)
			return null;
		int[] divs = currentId.getDivisionValues();
		int[] next = new int[divs.length + 1];
		System.arraycopy(divs, 0, next, 0, divs.length);
		// Example: 1.3 gives 1.3.0, which sorts after 1.3 and before its first child 1.3.1.
		next[divs.length] = 0;
		return new XTCdeweyID(currentId.getDocID(), next, next.length);
	}

	/**
	 * The smallest ID after the subtree of begin: begin with its last division increased by one.
	 */
	public XTCdeweyID getEndPlusOne() {
		if (currentId == null)
			return null;
		// The copy keeps the increment off the array returned by getDivisionValues.
		int[] divs = currentId.getDivisionValues().clone();
		// Example: 1.3.5 gives 1.3.6, the first ID after every descendant of 1.3.5.
		divs[divs.length - 1]++;
		return new XTCdeweyID(currentId.getDocID(), divs, divs.length);
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void setConsumed() {
		fulfillsConstraints = false;
		consumed = true;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isJumping() {
		return false;
	}

	public boolean getFulfillsConstraints() {
		return fulfillsConstraints;
	}

	public void setFulfillsConstraints(boolean fulfillsConstraints) {
		this.fulfillsConstraints = fulfillsConstraints;
	}

	/**
	 * Document order of the begins; a consumed cursor or one without begin sorts last.
	 */
	public int compareTo(AbstractTwigOptCursor other) {
		boolean thisEnd = consumed || currentId == null;
		boolean otherEnd = other.consumed || other.currentId == null;
		// Both at the end gives 0, only this one 1, only the other -1, so ended cursors never come
		// before a live one.
		if (thisEnd || otherEnd)
			return (thisEnd ? 1 : 0) - (otherEnd ? 1 : 0);
		return currentId.compareTo(other.currentId);
	}

	/**
	 * True if the begin of this cursor is an ancestor of the begin of other.
	 */
	public boolean contains(AbstractTwigOptCursor other) {
		// A consumed cursor or one without begin contains nothing and is contained by nothing.
		if (consumed || other.consumed || currentId == null || other.currentId == null)
			return false;
		return currentId.isAncestorOf(other.currentId);
	}

	/**
	 * True for an empty list.
	 */
	public boolean containsAllCursorsOf(ArrayList<AbstractTwigOptNode> nodes) {
		for (AbstractTwigOptNode n : nodes) {
			if (!contains(n.getCursor()))
				return false;
		}
		return true;
	}

	/**
	 * False for an empty list.
	 */
	public boolean containsOneCursorOf(ArrayList<AbstractTwigOptNode> nodes) {
		for (AbstractTwigOptNode n : nodes) {
			if (contains(n.getCursor()))
				return true;
		}
		return false;
	}

	public String toDotString() throws XTCexception {
		return "node" + id + " [shape=\"box\",label=\"" + getClass().getSimpleName() + " (" + id + ")\"];\n";
	}

	public String toString() {
		return getClass().getSimpleName() + " (" + id + "): " + (consumed ? "consumed" : String.valueOf(currentId))
				+ (virtual ? " virtual" : "");
	}
}
