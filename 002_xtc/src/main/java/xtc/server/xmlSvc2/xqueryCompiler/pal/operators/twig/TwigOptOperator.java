package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.XTCxqueryProcessor02;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Holistic twig join over a tree of twig nodes. Every path node reads its own cursor (an input
 * operator or an index/jump cursor); the join moves the cursor that stands first in document order,
 * pushes the nodes that extend a partial solution onto the node stacks and collects the tuples the
 * nodes output in a queue.
 */
public class TwigOptOperator extends PalAbstractTupleGenerator {

	private AbstractTwigOptNode root;

	private Queue<PalTuple> outputQueue;

	/**
	 * While false, next returns null, both before open and after close.
	 */
	private boolean opened = false;

	public TwigOptOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, AbstractTwigOptNode root) {
		super(context, tupVars);
		this.root = root;
	}

	public TwigOptOperator(XTCxqueryContext context, AbstractTwigOptNode root) throws XTCexception {
		super(context);
		this.root = root;
	}

	public AbstractTwigOptNode getTwigRootNode() {
		return root;
	}

	/**
	 * All path nodes of the twig, root first.
	 */
	public ArrayList<AbstractTwigOptNode> getPathTwigNodes() {
		// The list is rebuilt on every call, so each cursor lookup walks the whole tree.
		ArrayList<AbstractTwigOptNode> result = new ArrayList<AbstractTwigOptNode>();
		collectPathNodes(root, result);
		return result;
	}

	private static void collectPathNodes(AbstractTwigOptNode n, ArrayList<AbstractTwigOptNode> result) {
		if (n == null)
			return;
		if (n.getType() == AbstractTwigOptNode.NodeType.PATH_NODE)
			result.add(n);
		// Children of every node are visited, so path nodes below other node types are found too.
		for (AbstractTwigOptNode chl : n.getChildren())
			collectPathNodes(chl, result);
	}

	/**
	 * Stores the input like every tuple generator and installs it as the cursor of the path node
	 * generated for the tuple variable.
	 */
	@Override
	public void setInputOperator(QgmTupleVariable tv, PalOperator input) throws XTCexception {
		super.setInputOperator(tv, input);
		// For a tuple variable with a path node, the input must be an AbstractTwigOptCursor, or
		// the cast throws ClassCastException.
		if (hasPathNode(tv.getId()))
			installCursor(tv.getId(), (AbstractTwigOptCursor) input);
	}

	/**
	 * Registers an input again (after cloning): position is the index of the tuple variable.
	 */
	public void setInputOperator(int tupVarId, int position, PalOperator input) throws XTCexception {
		if (this.inputOperators == null)
			this.inputOperators = new PalOperator[this.tupVars.size()];
		// position must be below tupVars.size(), the size of a lazily made array.
		this.inputOperators[position] = input;
		if (hasPathNode(tupVarId))
			installCursor(tupVarId, (AbstractTwigOptCursor) input);
	}

	private boolean hasPathNode(int tupVarId) {
		for (AbstractTwigOptNode n : getPathTwigNodes())
			if (n.getGeneratedForTupVar() == tupVarId)
				return true;
		return false;
	}

	/**
	 * Replaces the cursor of the path node generated for the tuple variable, e.g. by an index or
	 * jump cursor.
	 */
	public void setInputCursor(QgmTupleVariable tv, AbstractTwigOptCursor cursor) throws XTCexception {
		installCursor(tv.getId(), cursor);
	}

	/**
	 * A tuple variable without a twig node (e.g. the document access of a fused twig join, whose
	 * root gets a document root cursor) only keeps its input operator.
	 */
	private void installCursor(int tupVarId, AbstractTwigOptCursor cursor) {
		for (AbstractTwigOptNode n : getPathTwigNodes()) {
			if (n.getGeneratedForTupVar() == tupVarId) {
				n.setCursor(cursor);
				// Only the first matching path node gets the cursor.
				return;
			}
		}
	}

	@Override
	public void open() throws XTCexception {
		// A fresh queue on each open keeps tuples of an earlier run out of a reopened operator.
		outputQueue = new LinkedList<PalTuple>();
		if (XTCxqueryProcessor02.checkTwigStructure)
			root.checkTwigStructure();
		root.open();
		opened = true;
	}

	@Override
	public PalTuple next() throws XTCexception {
		if (!opened)
			return null;
		// The loop stops as soon as a tuple is queued, so tuples are produced on demand. Steps
		// that output nothing just move cursors on.
		while (outputQueue.isEmpty() && !root.done()) {
			AbstractTwigOptNode q = root.minCursorPathNode();
			// Null means no path node has a cursor position left.
			if (q == null)
				break;
			// Output happens before moveCursors, so it uses the node at the current cursor
			// position.
			if (q.checkSolutionExtension())
				q.outputAndPush(outputQueue);
			q.moveCursors();
		}
		if (outputQueue.isEmpty())
			// all streams are at their end: the root outputs what is left on its stack
			root.outputAndPush(outputQueue);
		// An empty queue after the root's final output returns null, which ends the stream.
		return outputQueue.poll();
	}

	@Override
	public void close() {
		// The flag makes a second close a no-op; input operators are closed after the twig nodes.
		if (opened) {
			opened = false;
			root.close();
			if (inputOperators != null)
				for (PalOperator in : inputOperators)
					if (in != null)
						in.close();
		}
	}

	@Override
	public String toDotString() throws XTCexception {
		String[] row = { this.getClass().getSimpleName() + " (" + this.id + ")" };
		String content = getDotTableStart() + getDotTableRow(2, row) + getDotTableEnd();
		String ret = "node" + this.id + " [shape=\"box\",label=<" + content + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
		ret += root.toDotString();
		ret += "node" + this.id + " -> node" + root.getId() + ";\n";
		for (AbstractTwigOptNode n : getPathTwigNodes()) {
			AbstractTwigOptCursor c = n.getCursor();
			// Path nodes without a cursor get no cursor node or edge in the graph.
			if (c != null) {
				ret += c.toDotString();
				ret += "node" + n.getId() + " -> node" + c.getId() + ";\n";
			}
		}
		return ret;
	}
}
