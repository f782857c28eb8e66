/*
 * Leaf placeholder standing for the current node inside a query-graph expression. It has no
 * children, ignores child replacement and always reports the signature "nn", so every instance
 * looks alike to signature comparison. When evaluated, it yields the single item of the incoming
 * tuple. Its Dot node id is recorded both as the current root and as the dummy node access id in
 * the rendering context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class QgmDummyNodeAccessExpression extends XTCxqueryAbstractExpression implements Matchable {
	
	
	/**
	 * True iff node has to be retraversed.
	 */
	private boolean retraverse = false;

	public QgmDummyNodeAccessExpression () {
		// empty
	}
	
	
	@Override
	public Matchable clone(CloningContext ctx, boolean isClone) throws XTCexception {
		// The copy starts with no parent and retraverse false, since neither field is carried
		// over.
		return new QgmDummyNodeAccessExpression();
	}

	@Override
	public String toXmlString(String prefix) {
		return prefix + " <node/>";
	}
	
	
	public boolean getRetraverse() {
		return this.retraverse;
	}
	
	public void setRetraverse(boolean shallRetraverse) {
		this.retraverse = shallRetraverse;
	}
	

	public Matchable getParent() {
		return this.parent;
	}

	public void setParent(Matchable parent) {
		this.parent = parent;
	}

	public ArrayList<Matchable> getChildren() throws XTCexception {
		return new ArrayList<Matchable>(0);
	}

	public void replaceChild(Matchable mchOld, Matchable mchNew) throws XTCexception {
		return;
	}

	public StringBuilder getSignature() throws XTCexception {
		return new StringBuilder("nn");
	}
	
	
	public String toDotString(String prefix, DotTranslationContext ctx) {
		String nodeId = ctx.getNewNodeId();
		ctx.setCurrentRootId(nodeId);
		// Recording the id separately lets later rendering steps refer to this node after the
		// current root has moved on.
		ctx.setCurrentDummyNodeAccessId(nodeId);
		return prefix + nodeId + " [shape=plaintext," +
							  "label=\"node\"];";
	}
	
	public String toString () {
		return "";
	}


	@Override
	public PalItem evaluate(XTCxqueryContext ctx, PalTuple tup) throws XTCexception {
		// The incoming tuple is expected to carry exactly one item, which is returned unchanged.
		return tup.getSingletonItemFromTuple();
	}

}
