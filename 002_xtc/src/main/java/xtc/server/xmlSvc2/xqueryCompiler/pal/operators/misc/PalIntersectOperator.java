/*
 * Intersects the node streams of all inputs by a merge scan, returning each node of input 0 that
 * every other input also yields. open() primes one current node per input. next() then advances
 * the lagging inputs until they reach or pass that candidate, and emits the candidate only when
 * all of them compare equal to it. The scan expects each input to arrive in ascending compareTo
 * order. Tuple counts gathered during reading label the edges in the dot output.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalIntersectOperator extends PalAbstractTupleGenerator
implements PalOperator {

	/**
	 * Counts the non-null tuples pulled from each input since open(); this includes empty-sequence
	 * tuples.
	 */
	private long[] inputCounts;
	
	/**
	 * Holds the current head node of each input, or null once that input is done; slot 0 is the
	 * candidate being tested.
	 */
	private XTCdbNode[] nodes = null;

	public PalIntersectOperator(XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupleVariables) throws XTCexception {
		super(context, tupleVariables);
	}

	@Override
	public void open() throws XTCexception {
		inputCounts = new long[inputOperators.length];
		for (int i = 0; i < inputOperators.length; ++i) {
			inputCounts[i] = 0;
		}
		for (int i = 0; i < inputOperators.length; ++i) {
			inputOperators[i].open();
		}
		// Priming must come after the inputs are opened and inputCounts is allocated, because
		// getNode reads from the input and increments its count.
		nodes = new XTCdbNode[inputOperators.length];
		for (int i=0; i<inputOperators.length; i++) {
			nodes[i] = getNode(i);
		}
	}

	@Override
	public PalTuple next() throws XTCexception {
		while (nodes[0] != null) {
			boolean included = true;
			// determine if nodes[0] is contained in each of the nodes
			// of the remaining operators
			for (int i=1; i<inputOperators.length; i++) {
				// advance input operator until at or beyond node[0]
				while (nodes[i] != null && nodes[0].compareTo(nodes[i]) > 0) {
					nodes[i] = getNode(i);
				}
				// If any other input is exhausted, no later candidate can match, so the result
				// ends here.
				if (nodes[i] == null) {
					return null;
				}
				if (nodes[0].compareTo(nodes[i]) < 0) {
					// if node[0] is smaller, we do not yet
					// have a match
					included = false;
					break;
				}
			}
			// Only input 0 advances, so equal duplicates in input 0 still match. For example,
			// inputs [2,5,7] and [3,5,8] yield only 5.
			if (included) {
				// return node[0]
				XTCdbNode tmp = nodes[0];
				nodes[0] = getNode(0);
				return tmp;
			} else {
				// get the next node from operator 0
				nodes[0] = getNode(0);
			}
		}
		return null;
	}
	
	
	private XTCdbNode getNode(int inputPos) throws XTCexception {
		PalTuple t = inputOperators[inputPos].next();
		if (t == null) {
			return null;
		} else {
			inputCounts[inputPos]++;
		}
		// An empty-sequence tuple ends this input's stream just like null, but it has already been
		// counted.
		if (t.isEmptySequence()) {
			return null;
		}
		if (t.tupleSize() != 1) {
			throw new XTCexception("In a union the tuples may only " +
					"have one field");
		}
		PalItem item = t.getTupleItemAtPos(0);
		if (! (item instanceof XTCdbNode)) {
			throw new XTCexception("Type error: only nodes can be processed" +
			" by a union operator. Found " + item);
		}
		return (XTCdbNode)item;
	}

	@Override
	public void close() {
		for (int i = 0; i < inputOperators.length; ++i) {
			inputOperators[i].close();
		}
		nodes = null;

	}

	@Override
	public String toDotString() throws XTCexception {
		// output for current node
		String nodeStr = "";
		String[] stringRow = { "Intersect  (" + id + ")" };
		nodeStr += getDotTableStart() + getDotTableRow(2, stringRow);
		nodeStr += getDotTableEnd();
		nodeStr = "node" + id + " [shape=\"box\"," + "label=<" + nodeStr + ">," + "color=\"" + DotColorManager.getColor(this)
				+ "\"" + "];\n";
		
		// recursively call for inputs and connect them
		for (int i = 0; i < inputOperators.length; ++i) {
			String statLabel = "";
			// The counts are null before open(), and a zero count leaves the edge unlabeled.
			if (this.inputCounts != null && this.inputCounts[i] != 0) {
				statLabel = "[label=\" #Input: " + inputCounts[i] + "\"]";
			} else {
				statLabel = "";
			}
			nodeStr += inputOperators[i].toDotString();
			nodeStr += "node" + id + " -> " + "node"
					+ inputOperators[i].getId() + statLabel + ";\n";
		}
		return nodeStr;
	}

	public XTCdbNode[] getNodes() {
		return nodes;
	}

	public void setNodes(XTCdbNode[] nodes) {
		this.nodes = nodes;
	}

}
