/*
 * Wraps a query-graph operator in a LET tuple variable so the operator gets a single-child root in
 * the pattern rule engine tree. The wrapper is the parent of that tuple variable, and getChildren
 * exposes the variable as its only child. XML, signature and Dot output all delegate to the tuple
 * variable's input. For Dot output, this wrapper writes a complete digraph: the input's nodes come
 * first, then an "output" node, then every edge collected in the shared context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmDummyExpression extends AbstractQgmOperator implements Matchable {

	/**
	 * Dummy tuple variable wrapping this dummy expression.
	 */
	private QgmTupleVariable tupVar;
	
	/**
	 * Parent in pattern rule engine tree.
	 */
	private Matchable parent;
	
	/**
	 * True iff node has to be retraversed.
	 */
	private boolean retraverse = false;
	
	
	/**
	 * Creates a dummy expression from an input operator.
	 * @param input
	 */
	public QgmDummyExpression (QgmOperator input, QgmTranslationContext ctx) throws XTCexception {
		// Setup dummy tuple variable.
		tupVar = new QgmTupleVariable (ctx.getTupVarId(), "dummyTupVar", null, input, QgmTupleVariable.Quantifier.LET);
		// The tuple variable points back to this wrapper, so child replacement started from it
		// climbs up to here.
		tupVar.setParent(this);
		
		// Install tupVar as containing tuple variable of operator below.
		input.setContainingTupleVariable(tupVar);
	}
	
	/**
	 * Constructs a dummy expression from an already existing tuple variable.
	 * @param existingTupVar
	 */
	public QgmDummyExpression (QgmTupleVariable existingTupVar) {
		// Only the parent link is set here; the input's containing tuple variable is left as the
		// caller arranged it.
		this.tupVar = existingTupVar;
		tupVar.setParent(this);
	}
	
	
	@Override
	public Matchable clone(CloningContext ctx, boolean isClone)
			throws XTCexception {
		// The copy is built through the second constructor; its parent starts as null and its
		// retraverse flag as false.
		return new QgmDummyExpression((QgmTupleVariable)tupVar.clone(ctx, isClone));
	}

	public QgmTupleVariable getTupleVariable () {
		return tupVar;
	}
	

	
	/********************************
	 * Overwritten inherited methods
	 ********************************/
	
	@Override
	public String toXmlString(String prefix) {
		return tupVar.getInput().toXmlString(prefix);
	}
	
	
	public boolean getRetraverse() {
		return this.retraverse;
	}
	
	public void setRetraverse(boolean shallRetraverse) {
		this.retraverse = shallRetraverse;
	}
	
	public Matchable getParent() {
		return parent;
	}

	public void setParent(Matchable parent) {
		this.parent = parent;
	}

	/*******************************************
	 * Overwritten QgmOperator specific methods
	 *******************************************/
	
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// The list holds the tuple variable, or is empty when there is none.
		ArrayList<Matchable> result = new ArrayList<Matchable>();
		
		// Take care of possible null inputs.
		if (tupVar != null)
			result.add(tupVar);
		
		return result;
	}

	@Override
	public void replaceChild(Matchable mchOld, Matchable mchNew)
			throws XTCexception {
		// A null old child, or one not equal to the current tuple variable, leaves this node
		// unchanged; the replacement must be a QgmTupleVariable for the cast to succeed.
		if (mchOld == null)
			return;
		
		if (mchOld.equals(this.tupVar)) {
			mchNew.setParent(this);
			this.tupVar = (QgmTupleVariable)mchNew;
		}
	}

	@Override
	public StringBuilder getSignature() throws XTCexception {
		// The wrapper reports the same signature as the wrapped input, so the two cannot be told
		// apart by signature.
		return tupVar.getInput().getSignature();
	}
	
	public String toDotString(String prefix, DotTranslationContext ctx) {
		String result = prefix + "digraph G {" + '\n';
		result += "  compound=true;\n";
		result += "  size=\"8,10\";\n";
		result += "  bgcolor=" + DotColorManager.getColor("QgmCanvas") + ";\n";
		result += "  center=true;\n";
		result += "  remincross=true;\n";
		result += "  ordering=out;\n";
		result += "  nodesep=\"0.05 equally\";\n";
		result += "  ranksep=\"0.05\";\n";
		result += "  outputorder=edgesfirst;\n";
		result += "  node [style=filled,fillcolor=white,fontsize=10,fontname=Helvetica,height=0.3,width=0.5,fixedsize=false];" + '\n';
		result += "  edge [dir=back];" + '\n';
		result += "  output [shape=doublecircle,fillcolor=grey55,fontcolor=white,label=out," +
				   "width=0.5,height=0.5,fixedsize=true];" + '\n';
		
		// After the input is rendered, the context's current root is the input's top node; the
		// output node is linked to it next.
		result += tupVar.getInput().toDotString(prefix + "  ", ctx) + "\n";
		
		ctx.addEdge("output" + " -> " + ctx.getCurrentRootId());
		// All edges collected while rendering are written after the nodes, inside the same graph
		// block.
		result += ctx.getEdgeListAsString("  ");
		
		result += prefix + "}";
		
		return result;
	}

	/**
	 * Parents are compared only when this wrapper has one; a parentless wrapper matches on the
	 * tuple variable alone, which must be non-null and equal.
	 */
	public boolean isEqual(Matchable mch) throws XTCexception {
		if (!(mch instanceof QgmDummyExpression))
			return false;
		
		boolean parentDeterminedDecision;
		if (this.parent != null) {
			parentDeterminedDecision = this.parent.equals(((QgmDummyExpression)mch).getParent());
		} else {
			parentDeterminedDecision = true;
		}
		
		return (parentDeterminedDecision &&
				(this.tupVar != null && this.tupVar.equals(((QgmDummyExpression)mch).getTupleVariable())));
	}
	
}
