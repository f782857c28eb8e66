package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * -----------------------------------------------------------------
 * Implements a computed text node constructor expression.
 * 
 * -----------------------------------------------------------------
 */

public class XTCxqueryCompTextConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {


	/**
	 * expr is the parsed content; qgmExpr its translated form, set by translateToQgm or the QGM
	 * constructor.
	 */
	private XTCxqueryExpression expr;
	private QgmOperator qgmExpr;
	
	//constructor for case expression 
	public XTCxqueryCompTextConstructor(XTCxqueryExpression expr) {
		if(expr != null) {
			expr.setParent(this);
		}
		this.expr = expr;
	}
	
	//constructor for case qgm operators
	public XTCxqueryCompTextConstructor(QgmOperator qgmExpr) {
		// Builds a node already in QGM form; clone creates its copies through this constructor.
		translatedToQgm = true;
		if(qgmExpr != null) {
			qgmExpr.setParent(this);
		}
		this.qgmExpr = qgmExpr;
	}
	
	@Override
	public Matchable clone(CloningContext cContext, boolean createClone) throws XTCexception {
		return new XTCxqueryCompTextConstructor((QgmOperator) qgmExpr.clone(cContext, createClone));
	}
	
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext xqc)
			throws XTCexception {
		// The normalized child may be a new node, so it is stored back and re-parented.
		this.expr = this.expr.normalize(xqc);
		this.expr.setParent(this);
		return this;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		// The content type must pass isItemType(), else a static error is recorded through
		// XTCdiagMgr without stopping compilation; the result is XTCxqueryItemType(6) either way.
		XTCxqueryType type1 = this.expr.getStaticType(xqc);
		if(!type1.isItemType()) {
			XTCdiagMgr.addException(25, 3, "Static error: The type of the " +
					"content expression of the computed text constructor has to be item. Found " + type1.toString() + ".");
		}
		return new XTCxqueryItemType(6);
	}
	
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc, PalTuple previous)
			throws XTCexception {
		PalExpression e1 = null;
		PalItem value = null;
		try {
			// A QGM child that is not a PalExpression is reported as XTCexception.
			e1 = (PalExpression) qgmExpr;
			value = e1.evaluate(xqc, previous);
		} catch (ClassCastException e) {
			throw new XTCexception("XTCxqueryCompTextConstructor [evaluate]" +
			" could not cast input expression to PalExpression");
		}
		// The text is the toString of the whole result, so a sequence is rendered by its own
		// toString, not item by item as the element constructor does.
		return new PalConstructedTextNode(value.toString());
	}

	@Override
	public String toString() {
		// Prints from expr before translation and from qgmExpr after; a null child prints as text
		// {}.
		String result = "";
		if(!translatedToQgm) {
			if(this.expr == null) {
				result += "text {}";
			} else {
				result += "text {" + this.expr.toString() + "}";
			}
		} else {
			if(this.qgmExpr == null) {
				result += "text {}";
			} else {
				result += "text {" + this.qgmExpr.toString() + "}";
			}
		}
		return result + "\n";
	}
	
	
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild)
		throws XTCexception {
		// newChild is re-parented even when oldChild does not match the current child.
		newChild.setParent(this);
		if(!translatedToQgm) {
			if(oldChild != null && oldChild.equals(expr)) {
				expr = (XTCxqueryExpression) newChild;
			}
		} else {
			if(oldChild != null && oldChild.equals(qgmExpr)) {
				qgmExpr = (QgmOperator) newChild;
			}
		}
	}
	
	/**
	 * Always returns one entry, the child of the current stage, even when that child is null.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> result = new ArrayList<Matchable>();
		if(!translatedToQgm) {
			result.add(expr);
		} else {
			result.add(qgmExpr);
		}
		return result;
		
	}
	
	/**
	 * A standalone call wraps this constructor as output of a new QgmSelectOp and returns the
	 * select; inside an enclosing operator this node itself is returned. The content is translated
	 * under LET and the caller's quantifier restored afterwards.
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext tContext,
			QgmOperator qgm) throws XTCexception {
		boolean freeQGM = false;
		if(qgm == null) {
			qgm = new QgmSelectOp(tContext);
			freeQGM = true;
		}
		// save the context
		QgmTupleVariable.Quantifier currentContext = tContext.getQuantifier();
		tContext.setQuantifier(QgmTupleVariable.Quantifier.LET);
		this.qgmExpr = this.expr.translateToQgm(tContext, qgm);
		qgmExpr.setParent(this);
		translatedToQgm = true;
		// restore the context
		tContext.setQuantifier(currentContext);
		if(freeQGM) {
			qgm.createAndGetProjectionSpecification().addOutputExpression(this);
			return qgm;
		} else {
			return this;
		}
	}
	
	@Override
	public String toXmlString(String indent) {
		String result = "";
		result += indent + "<textConstructor>\n";
		result += indent + "  <content>\n";
		result += this.qgmExpr.toXmlString(indent + "    ") + "\n";
		result += indent + "  </content>\n";
		result += indent + "</textConstructor>";
		return result;
	}
	
	/**
	 * Built once and cached: "x" followed by the content operator's signature.
	 */
	@Override
	public StringBuilder getSignature() throws XTCexception {
		if(this.signature != null) {
			return this.signature;
		}
		this.signature = new StringBuilder();
		this.signature.append("x");
		this.signature.append(this.qgmExpr.getSignature());
		
		return this.signature;
	}
	
	
	@Override
	public String toDotString(String indent, DotTranslationContext dContext) {
		String result = "";
		
		// The content graph is emitted first so its id is the current root; the TEXT hexagon links
		// to it and becomes the new root for the parent.
		result += this.qgmExpr.toDotString(indent, dContext) + "\n";
		String elemContentId = dContext.getCurrentRootId();
		String elemConId = dContext.getNewNodeId();
		result += indent + elemConId + " [shape=hexagon,label=\"TEXT\"];\n";
		dContext.addEdge(elemConId + " -> " + elemContentId);
		dContext.setCurrentRootId(elemConId);
		
		return result;
	}
	
	@Override
	public boolean isEqual(Matchable o)	throws XTCexception {
		return super.equals(o);	
	}
	
}
