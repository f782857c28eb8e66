/*
 * Represents one for-clause binding of the form `$var [type] [at $pos] in expr` as a node of the
 * expression tree, with the type declaration and the bound expression as its children. The
 * constructor and replaceChild link these children back to this node through setParent. normalize
 * registers the positional variable and normalizes the bound expression in place. getStaticType
 * declares the bound and positional variables in the query context. translateToQgm marks the node
 * as translated, after which getChildren and replaceChild throw, and hands the work to the bound
 * expression.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryInBindingExpr extends XTCxqueryAbstractExpression implements
		XTCxqueryExpression {

	private String qname;

	private XTCxquerySequenceTypeExpr typeDecl;

	/**
	 * Filled in only by getStaticType from typeDecl; translateToQgm rejects the binding when
	 * either this or typeDecl is set.
	 */
	private XTCxqueryType definedType;

	private String posVar;

	private XTCxqueryExpression exprSingle;

	int index;

	public XTCxqueryInBindingExpr(String qname,
			XTCxquerySequenceTypeExpr typeDecl, String posVar,
			XTCxqueryExpression exprSingle) {
		this.qname = qname;
		if (typeDecl != null) {
			typeDecl.setParent(this);
		}
		this.typeDecl = typeDecl;
		this.definedType = null;
		this.posVar = posVar;
		// The bound expression must not be null here: unlike typeDecl, it is reparented without a
		// null check.
		exprSingle.setParent(this);
		this.exprSingle = exprSingle;
		this.index = 0;
	}

	public XTCxqueryExpression getExprSingle() {
		return exprSingle;
	}

	/**
	 * Unlike the constructor and replaceChild, this does not reparent the new expression, so
	 * callers that rely on the parent link must set it themselves.
	 */
	public void setExprSingle(XTCxqueryExpression exprSingle) {
		this.exprSingle = exprSingle;
	}

	public String getQName() {
		return this.qname;
	}

	public String getPosVar() {
		return this.posVar;
	}

	public void removePosVar() {
		this.posVar = null;
	}

	public void setPosVar(String posVar) {
		this.posVar = posVar;
	}

	public boolean hasPosVar() {
		return this.posVar != null;
	}

	public XTCxqueryExpression normalize(XTCxqueryContext qc) throws XTCexception {
		// Only the positional variable is registered by this method, with this binding as its
		// defining node; the bound variable name is not added here.
		if (this.posVar != null) {
			qc.addVariable(this.posVar, this, false);
		}
		this.exprSingle = this.exprSingle.normalize(qc);
		// normalize may return a different node than it was called on, so the parent link is set
		// again on the result.
		this.exprSingle.setParent(this);
		return this;

	}

	public XTCxqueryType getStaticType(XTCxqueryContext qc) throws XTCexception {
		XTCxqueryType bindingType = exprSingle.getStaticType(qc);
		// prime() reduces the sequence type to its item type, as in the XQuery formal semantics,
		// because a for variable holds one item at a time.
		XTCxqueryType v = bindingType.prime();
		if (this.typeDecl != null) {
			this.definedType = typeDecl.getDefinedType();
			// A mismatch is only recorded with XTCdiagMgr (codes 25 and 10); it does not throw,
			// and the declared type still replaces the inferred one below.
			if (!definedType.hasSubtype(v)) { // tests for subtype relationship
											  // in the inheritance hierarchy
				XTCdiagMgr.addException(
						25,
						10,
						"Static error: The type of $" + this.qname + " (" + v.toString()
								+ ") has to be a sybtype of the defined type "
								+ definedType.toString() + ".");
			}
			v = definedType;
		} 
		qc.declareVariable(this.qname, v);
		if (this.posVar != null) {
			// The positional variable gets a fixed item type that does not depend on the bound
			// expression.
			qc.declareVariable(this.posVar, new XTCxqueryItemType(11));
		}
		// This is the full sequence type of the bound expression, not the per-item type just
		// declared for the variable.
		return bindingType;
	}

	public String toString() {
		String ret = "$" + this.qname + " ";
		if (typeDecl != null) {
			ret += typeDecl.toString() + " ";
		}
		if (posVar != null) {
			// Example: qname "x", posVar "i" and no type declaration give "$x  at $i in " followed
			// by the expression text, with two spaces before "at".
			ret += " at $" + this.posVar.toString() + " ";
		}
		ret += "in " + this.exprSingle.toString();
		return ret;
	}

	public ArrayList<Matchable> getChildren() throws XTCexception {
		if (this.translatedToQgm) {
			throw new XTCexception(
					this.getClass().getSimpleName()
							+ " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> ret = new ArrayList<Matchable>();
		// Children are listed with the type declaration first, then the bound expression; a
		// missing child is left out rather than added as null.
		if (typeDecl != null) {
			ret.add(typeDecl);
		}
		if (this.exprSingle != null) {
			ret.add(this.exprSingle);
		}
		return ret;
	}

	public void replaceChild(Matchable source, Matchable target) throws XTCexception {
		if (this.translatedToQgm) {
			throw new XTCexception(
					this.getClass().getSimpleName()
							+ " [replaceChild] may not be called on a for clause after QGM translation.");
		}

		if (source != null) {
			// The target is reparented before matching, so it is attached to this node even when
			// source equals neither child and nothing is replaced.
			target.setParent(this);
			if (source.equals(this.typeDecl)) {
				this.typeDecl = (XTCxquerySequenceTypeExpr) target;
			} else if (source.equals(this.exprSingle)) {
				this.exprSingle = (XTCxqueryExpression) target;
			}
		}
	}

	/**
	 * Translates the binding expression on its own; the housing operator is
	 * required but not used. Type declarations are not supported.
	 */
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator inputOp) throws XTCexception {
		this.translatedToQgm = true;
		// The housing operator is only checked for null here; the bound expression is translated
		// with a null input instead.
		if (inputOp == null) {
			throw new XTCexception(
					"XTCxqueryInBindingExpr [translateToQgm] An inBindingExpression needs a housing operator");
		}
		if (definedType != null || typeDecl != null) {
			throw new XTCexception(
					"XTCxqueryInBindingExpr [translateToQgm] Type delcarations are not supported yet");
		}
		
		// The positional-variable flag in the context is on only while the bound expression
		// translates. Afterwards it is reset to false rather than to its earlier value.
		if (this.posVar != null) {
			context.setPosVarInfo(true);
		}
		QgmOperator retOp = this.exprSingle.translateToQgm(context, null);
		if (this.posVar != null) {
			context.setPosVarInfo(false);
		}
		return retOp;
	}

	public boolean isEqual(Matchable object) throws XTCexception {
		return super.equals(object);
	}

}
