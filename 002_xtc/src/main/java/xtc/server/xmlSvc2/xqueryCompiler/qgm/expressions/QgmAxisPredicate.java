/*
 * Models a structural axis relation between two tuple variable references as a binary query-graph
 * expression, keyed by an axis constant. The first reference passed to the constructor becomes
 * operand 0 and the second becomes operand 1. The operator name shown in renderings is always
 * derived from the current axis. exchangeAxis turns the relation around by inverting the axis and
 * swapping the operands, so "a child b" becomes "b parent a". The XML, signature and Dot outputs
 * are each built from the axis plus both operands in list order.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * 
 * QgmOperator that represents an axis predicate.
 *
 */
public class QgmAxisPredicate extends XTCxqueryBinaryExpr implements Matchable {


	/**
	 * Axis that is used.
	 */
	private int axis;
	
	
	public QgmAxisPredicate (int axis, QgmTupleVariableRef tupVarRef, QgmTupleVariableRef pathTupVarRef) {
		this.translatedToQgm = true;

		this.axis = axis;
		this.operatorName = XTCxqueryAxisStep.getAxisAsString(axis);
		this.qgmOperands = new ArrayList<QgmOperator>(2);
		this.qgmOperands.add(tupVarRef);
		this.qgmOperands.add(pathTupVarRef);
		// Both references point back to this predicate, so parent navigation and child replacement
		// from an operand reach this node.
		tupVarRef.setParent(this);
		pathTupVarRef.setParent(this);
	}
	
	@Override
	public Matchable clone(CloningContext ctx, boolean isClone) throws XTCexception {
		// Both operands are cloned with the same context, so they share one cloning mapping; each
		// clone must again be a QgmTupleVariableRef or the cast fails.
		return new QgmAxisPredicate(this.axis,
				(QgmTupleVariableRef)this.qgmOperands.get(0).clone(ctx, isClone),
				(QgmTupleVariableRef)this.qgmOperands.get(1).clone(ctx, isClone));
	}
	
	public int getAxis () {
		return axis;
	}
	
	public ArrayList<QgmOperator> getOperators () {
		return qgmOperands;
	}
	
	/**
	 * Scans the operands in order and returns the first reference whose tuple variable id matches;
	 * if both reference the same variable, operand 0 wins, and null means neither matches.
	 */
	public QgmTupleVariableRef getTupVarRefForId (int tupVarId) {
		Iterator<QgmOperator> iter = qgmOperands.iterator();
		while (iter.hasNext()) {
			QgmOperator op = iter.next();
			if (op instanceof QgmTupleVariableRef) {
				QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) op;
				if (tupVarRef.getTupleVariable().getId() == tupVarId)
					return tupVarRef;
			}
		}
		
		return null;
	}
	
	@Override
	public String toXmlString(String prefix) {
		StringBuilder result = new StringBuilder();
		
		result.append(prefix + "<axisPredicate axis=\"" + XTCxqueryAxisStep.getAxisAsString(axis) + "\">" + '\n');
		result.append(qgmOperands.get(0).toXmlString(prefix + "  ") + "\n");
		result.append(qgmOperands.get(1).toXmlString(prefix + "  ") + "\n");
		result.append(prefix + "</axisPredicate>");
		
		return result.toString();
	}

	@Override
	public StringBuilder getSignature() throws XTCexception {
		// The signature is built once and the same StringBuilder is returned on every later call.
		if (signature != null)
			return signature;
		
		signature = new StringBuilder();

		// The result is "S", then the axis number, then the signatures of operand 0 and operand 1
		// in list order.
		signature.append("S");
		signature.append(axis);
		signature.append(qgmOperands.get(0).getSignature());
		signature.append(qgmOperands.get(1).getSignature());

		return signature;
	}

	
	@Override
	public String getAcronym() {
		System.out.println("QgmAxisPredicate [getAcronym] Warning: this method should not be called");
		return "";
	}

	
	@Override
	public String toDotString(String prefix, DotTranslationContext ctx) {
		
		if (!this.translatedToQgm) {
			return "";
		}
		
		// Each operand is rendered first and leaves its top node id in the context; those ids are
		// grouped on one rank, then this node is added and linked to them.
		String result = "";
		ArrayList<String> operandRoots = new ArrayList<String>(operands.size());
		Iterator<QgmOperator> iter = qgmOperands.iterator();
		
		while (iter.hasNext()) {
			QgmOperator op = iter.next();
			result += op.toDotString(prefix, ctx) + '\n';
			// The root id must be read right after each operand is rendered, because rendering the
			// next operand overwrites it.
			operandRoots.add(ctx.getCurrentRootId());
		}
		
		result += prefix + "{" + '\n' + 
			    	  prefix + "  rank=same;\n";

		Iterator<String> iterRoots = operandRoots.iterator();
		while (iterRoots.hasNext()) {
			result += prefix + "  " + iterRoots.next() + ";" + '\n';	
		}
		result += prefix + "}\n";
		
		String nodeId = ctx.getNewNodeId();
		result += prefix + nodeId + " [label=\"" + operatorName + "\"];" + '\n';


		int idx = 0;
		iterRoots = operandRoots.iterator();
		while (iterRoots.hasNext()) {
			// Edges are collected in the context rather than in the returned text, labelled 0 and
			// 1 by operand position.
			ctx.addEdge(nodeId + " -> " + iterRoots.next() + " [label=\"" + idx++ + "\"]");
		}
		
		// Making this node the current root lets the caller attach its own edge to the predicate.
		ctx.setCurrentRootId(nodeId);
		
		return result;
	}

	@Override
	public int getId() {
		return -1;
	}
	
	
	/**
	 * Replaces the axis by its reverse axis and swaps the two operands.
	 */
	public void exchangeAxis () {
		// Inverting the axis together with swapping the operands keeps the relation's meaning;
		// updating the operator name keeps renderings consistent with the new axis.
		this.axis = getReverseAxis(this.axis);
		this.operatorName = XTCxqueryAxisStep.getAxisAsString(this.axis);
		
		// A new list replaces the old one, so a list obtained earlier from getOperators keeps the
		// old operand order.
		ArrayList<QgmOperator> ops = new ArrayList<QgmOperator>(2);
		QgmOperator right = this.qgmOperands.get(1);
		QgmOperator left = this.qgmOperands.get(0);
		
		ops.add(right);
		ops.add(left);
		this.qgmOperands = ops;
	}
	
	
	/**
	 * Maps each axis to its inverse; the attribute and self axes map to themselves.
	 */
	private int getReverseAxis (int axis) {
		int axis_;
		
		switch (axis) {
		case XTCxqueryAxisStep.CHILD_STEP:
			axis_ = XTCxqueryAxisStep.PARENT_STEP; break;
		case XTCxqueryAxisStep.ATTRIBUTE_STEP:
			axis_ = XTCxqueryAxisStep.ATTRIBUTE_STEP; break;
		case XTCxqueryAxisStep.SELF_STEP:
			axis_ = XTCxqueryAxisStep.SELF_STEP; break;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
			axis_ = XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP; break;
		case XTCxqueryAxisStep.DESCENDANT_STEP:
			axis_ = XTCxqueryAxisStep.ANCESTOR_STEP; break;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
			axis_ = XTCxqueryAxisStep.PRECEDING_SIBLING_STEP; break;
		case XTCxqueryAxisStep.FOLLOWING_STEP:
			axis_ = XTCxqueryAxisStep.PRECEDING_STEP; break;
		case XTCxqueryAxisStep.PARENT_STEP:
			axis_ = XTCxqueryAxisStep.CHILD_STEP; break;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
			axis_ = XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP; break;
		case XTCxqueryAxisStep.PRECEDING_STEP:
			axis_ = XTCxqueryAxisStep.FOLLOWING_STEP; break;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
			axis_ = XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP; break;
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			axis_ = XTCxqueryAxisStep.DESCENDANT_STEP; break;
		default:
			// Any axis not listed above yields -1.
			axis_ = -1;
		}
		
		return axis_;
	}

}
