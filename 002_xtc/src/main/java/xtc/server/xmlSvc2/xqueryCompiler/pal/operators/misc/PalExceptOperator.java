/*
 * Returns the nodes of the first input that do not occur in the second, by a merge over both
 * inputs that keeps one lookahead node per input in nodes. open opens both inputs and prefetches
 * their first nodes, next advances the two lookaheads against each other, and close closes the
 * inputs and drops the lookaheads. The merge assumes that each input delivers its nodes in
 * ascending compareTo order.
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

public class PalExceptOperator extends PalAbstractTupleGenerator implements
		PalOperator {

	private XTCdbNode[] nodes = null;
	private long[] inputCounts;

	public PalExceptOperator(XTCxqueryContext context,
			ArrayList<QgmTupleVariable> operatorList) throws XTCexception {
		super(context, operatorList);
		// Exactly two inputs: index 0 supplies the candidate nodes, index 1 the nodes to remove.
		if (operatorList.size() != 2)
			throw new XTCexception(
					"The except operator can only operate on 2 input operators. Found "
							+ operatorList.size());
	}

	@Override
	public void open() throws XTCexception {
		this.inputCounts = new long[this.inputOperators.length];
		for (int i = 0; i < this.inputCounts.length; i++) {
			this.inputCounts[i] = 0;
		}

		for (int i = 0; i < this.inputOperators.length; i++) {
			this.inputOperators[i].open();
		}
		// Prefetch after opening, so next always starts with each lookahead holding a node or
		// null.
		this.nodes = new XTCdbNode[this.inputOperators.length];
		for (int i = 0; i < this.inputOperators.length; i++) {
			this.nodes[i] = this.getNode(i);
		}
	}

	@Override
	public PalTuple next() throws XTCexception {
		XTCdbNode result = null;
		while (true) {
			while (true) {
				// An exhausted left input ends the result, whatever still remains on the right.
				if (this.nodes[0] == null) {
					return null;
				} else {
					// Skip right nodes that are smaller than the current left node.
					while ((this.nodes[1] != null)
							&& (this.nodes[0].compareTo(this.nodes[1]) > 0)) {
						this.nodes[1] = this.getNode(1);
					}

					// The left node is kept when the right side is exhausted or already past it.
					// Example: left 1,3,5 and right 3,4: 1 is returned; 3 equals 3 and is dropped;
					// for 5 the right side is skipped past 4 to null, so 5 is returned, giving
					// 1,5.
					if (this.nodes[1] == null
							|| this.nodes[0].compareTo(this.nodes[1]) < 0) {
						result = this.nodes[0];
						this.nodes[0] = this.getNode(0);
						return result;
					}

					// Equal nodes: drop the left one but keep the right one, so a repeated left
					// node equal to it is dropped as well.
					this.nodes[0] = getNode(0);
				}
			}
		}
	}

	/**
	 * Returns the single node of the next tuple from the given input, or null at its end, and
	 * counts every tuple read.
	 */
	private XTCdbNode getNode(int index) throws XTCexception {
		PalTuple tuple = this.inputOperators[index].next();

		if (tuple == null) {
			return null;
		}

		this.inputCounts[index]++;
		// An empty-sequence tuple also yields null, which next treats like the end of that input.
		if (tuple.isEmptySequence()) {
			return null;
		}

		// Each tuple must hold exactly one field, and that field must be an XTCdbNode; anything
		// else throws.
		if (tuple.tupleSize() != 1) {
			throw new XTCexception(
					"In a union the tuples may only have one field");
		}

		PalItem candidate = tuple.getTupleItemAtPos(0);
		if (candidate instanceof XTCdbNode) {
			return (XTCdbNode) candidate;
		} else {
			throw new XTCexception(
					"Type error: only nodes can be processed by a union operator");
		}
	}

	@Override
	public void close() {
		for (int i = 0; i < this.inputOperators.length; i++) {
			this.inputOperators[i].close();
		}

		this.nodes = null;
	}

	@Override
	public String toDotString() throws XTCexception {
		String label = "Except  (" + String.valueOf(this.id) + ")";
		String tableBegin = this.getDotTableStart()
				+ this.getDotTableRow(2, new String[] { label });

		String tableEnd = tableBegin + this.getDotTableEnd();

		String rootNode = "node"
				+ this.id
				+ " [shape=\"box\",label=<"
				+ tableEnd
				+ ">,color=\""
				+ DotColorManager.getColor(this)
				+ "\"];\n";

		for (int i = 0; i < this.inputOperators.length; i++) {
			String label1 = "";
			if (this.inputCounts[i] != 0) {
				label1 = "[label=\" #Input: " + this.inputCounts[i] + "\"]";
			}
			String childString1 = this.inputOperators[i].toDotString();
			rootNode += childString1;
			rootNode += "node" + this.id + " -> node"
					+ this.inputOperators[i].getId() + label1 + ";\n";
		}
		return rootNode;
	}

	public XTCdbNode[] getNodes() {
		return nodes;
	}

	public void setNodes(XTCdbNode[] nodes) {
		this.nodes = nodes;
	}

	
}
