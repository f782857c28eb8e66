/*
 * Wraps an expression so that it evaluates to an empty sequence whenever any tuple component it
 * references is empty, and otherwise runs the wrapped expression. transform must run before
 * evaluate, because evaluate reads the access operators that transform stores. transform replaces
 * each tuple variable reference inside the wrapped expression itself with its access operator and
 * returns this guard as the executable expression.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class QgmEmptySequenceGuard extends QgmExpression implements PalExpression {

	/**
	 * Access operators listed in the order of tupleVariableRefs; this stays null until transform
	 * has run.
	 */
	private ArrayList<PalTupleAccessOperator> tupAccessOps;
	
	public QgmEmptySequenceGuard(QgmOperator expression, ArrayList<QgmTupleVariableRef> qgmTupVarRefs) {
		super(expression, qgmTupVarRefs);
	}


	@Override
	public PalExpression transform(XTCxqueryContext ctx, PalTupleGenerator parentLoop) throws XTCexception {
		// Translate all contained tuple variable references into calls to tuple access operators.
		this.tupAccessOps = new ArrayList<PalTupleAccessOperator>(tupleVariableRefs.size()); 
		Iterator<QgmTupleVariableRef> iter = this.tupleVariableRefs.iterator();
		while (iter.hasNext()) {
			QgmTupleVariableRef tupVarRef = iter.next();
			PalTupleAccessOperator tupAccessOp = tupVarRef.getTupleAccessOperator(ctx, parentLoop);
			tupAccessOps.add(tupAccessOp);
			// Replacement happens in place, so after this loop the wrapped expression reads
			// through the access operators directly.
			tupVarRef.getParent().replaceChild(tupVarRef, tupAccessOp);
		}
		
		return this;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext ctx, PalTuple tup) throws XTCexception {
		// Check all components of the guarded tuple. If one is empty, return an empty sequence.
		Iterator<PalTupleAccessOperator> tupAccIter = this.tupAccessOps.iterator();
		while (tupAccIter.hasNext()) {
			PalTupleAccessOperator tupVarAccOp = tupAccIter.next();
			// peek checks each component in order and returns the first empty one; with two
			// references where only the second is empty, the first passes and the second's empty
			// sequence is the result.
			PalItem compo = tupVarAccOp.peek(ctx, tup);
			// Only a PalTupleSequence that reports itself empty stops evaluation; any other item
			// lets the check continue.
			if (compo instanceof PalTupleSequence && ((PalTupleSequence)compo).isEmptySequence()) {
				return compo;
			}
		}
		
		// In this case, simply pass the control to the wrapped expression.
		return ((PalExpression)super.expression).evaluate(ctx, tup);
	}
	

	/**
	 * toString method.
	 * @return
	 */
	public String toString() {
		return "empty-sequence-guard(" + super.expression.toString() + ")\n";
	}
	
	public String toXmlString (String prefix) {
		String result = prefix + "<emptySequenceGuard>\n";
		result += super.expression.toXmlString(prefix + "    ") + "\n";
		result += prefix + "</emptySequenceGuard>";
		return result;
	}

	@Override
	public StringBuilder getSignature() throws XTCexception {
		return new StringBuilder("FIXME");
	}
	
	public String toDotString(String prefix, DotTranslationContext ctx) {
		String result = "";

		// Translate guarded expression.
		result += super.expression.toDotString(prefix, ctx) + "\n";
		// The root id is read after rendering, so it names the guarded expression's top node; the
		// guard node then becomes the root, with an edge down to that node.
		String oldRoot = ctx.getCurrentRootId();
		
		String nodeId = ctx.getNewNodeId();
		result  += prefix + nodeId + " [shape=octagon,label=\"()-Guard\"];\n";
		ctx.setCurrentRootId(nodeId);
		ctx.addEdge(nodeId + " -> " + oldRoot);
		
		return result;
	}
}
