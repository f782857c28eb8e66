/*
 * Represents one let-clause binding of the form `$var [as type] := expr` as a node of the
 * expression tree. There is no positional variable, and the variable holds the whole sequence
 * rather than a single item. normalize rejects any type declaration, registers the variable and
 * normalizes the bound expression. getStaticType declares the variable in the query context.
 * translateToQgm translates only the bound expression and sets the flag that makes getChildren and
 * replaceChild throw.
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
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryLetBindingExpr extends XTCxqueryAbstractExpression implements
		XTCxqueryExpression {
	
	private String qname;
	private XTCxquerySequenceTypeExpr typeDecl;
	private XTCxqueryExpression exprSingle;
	private XTCxqueryType definedType;

	public XTCxqueryLetBindingExpr(String qname,
			XTCxquerySequenceTypeExpr typeDecl, XTCxqueryExpression exprSignle) {
		this.qname = qname;
		this.exprSingle = exprSignle;
		// A null bound expression is accepted here, but normalize, getStaticType and toString all
		// call methods on it, so it has to be set by then.
		if(exprSignle!=null){
			this.exprSingle.setParent(this);
		}
		this.typeDecl = typeDecl;
		if(typeDecl!=null){
			this.typeDecl.setParent(this);
		}
		this.definedType = null;
	}

	public void setQname(String qname) {
		this.qname = qname;
	}

	public String getQName() {
		return qname;
	}

	
	public XTCxqueryExpression getExprSingle() {
		return this.exprSingle;
	}
	
	public XTCxqueryExpression normalize(XTCxqueryContext qc) throws XTCexception {
		// Any type declaration, whether parsed or already resolved, aborts normalization with an
		// exception.
		if ((this.definedType != null || this.typeDecl != null)) {
			throw new XTCexception(
					"XTCxqueryInBindingExpr [normalize] Type delcarations are not supported yet");
		}
		// The variable is registered, with this binding as its defining node, before its own
		// expression is normalized.
		qc.addVariable(this.qname, this, false);
		this.exprSingle= this.exprSingle.normalize(qc);
		this.exprSingle.setParent(this);
		return this;
	}

	
	public XTCxqueryType getStaticType(XTCxqueryContext qc) throws XTCexception {
		XTCxqueryType varType = exprSingle.getStaticType(qc);
		// No prime() here, unlike the for binding: the let variable is bound to the whole
		// sequence. Its declared type therefore starts equal to the returned type and differs only
		// when a type declaration overrides it.
		XTCxqueryType returnType = varType;
		if (this.typeDecl != null) {
			this.definedType = this.typeDecl.getDefinedType();
			if (!this.definedType.hasSubtype(varType)) {
				// The mismatch is recorded as a static error but does not stop typing; the
				// declared type is still used for the variable.
				XTCdiagMgr.addException(
						25,
						10,
						"Static error: The type of $" + this.qname + " (" + varType.toString()
								+ ") has to be a sybtype of the defined type "
								+ this.definedType.toString() + ".");
			}
			varType = this.definedType;
		}
		qc.declareVariable(this.qname, varType);
		// The inferred type is returned even when a declared type was given to the variable.
		return returnType;
	}
	

	public String toString() {
		String ret = "$" + this.qname;
		if (this.typeDecl != null) {
			// Example: qname "y" with no type declaration and bound expression E gives "$y := E";
			// with a type, "as" is directly followed by the type text.
			ret += " as" + this.typeDecl.toString();
		}
		ret += " := " + this.exprSingle.toString();
		return ret;
	}
	
	public ArrayList<Matchable> getChildren() throws XTCexception{
		if(this.translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName()+" [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> ret = new ArrayList<Matchable>();
		if(this.typeDecl!=null) {
			ret.add(this.typeDecl);
		}
		if(this.exprSingle!=null) {
			ret.add(this.exprSingle);
		}
		return ret;		
	}
	
	public void replaceChild(Matchable source, Matchable target) throws XTCexception{
		if(this.translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName()+" [replaceChild] may not be called on a for clause after QGM translation.");
		}
		if(source!=null){
			target.setParent(this);
			if(source.equals(this.typeDecl)){
				this.typeDecl= (XTCxquerySequenceTypeExpr) target;
			} else if(source.equals(this.exprSingle)){
				this.exprSingle = (XTCxqueryExpression)target;
			} 
		}
	}
	
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator inputOp) throws XTCexception {
		this.translatedToQgm = true;
		// The housing operator is required but not passed on; the bound expression is translated
		// with a null input.
		if (inputOp == null) {
			throw new XTCexception(
					"XTCxqueryInBindingExpr [translateToQgm] An inBindingExpression needs a housing operator");
		}
		if (definedType != null || typeDecl != null) {
			throw new XTCexception(
					"XTCxqueryInBindingExpr [translateToQgm] Type delcarations are not supported yet");
		}
		
		return this.exprSingle.translateToQgm(context, null);
	}
	
	public boolean isEqual(Matchable object) throws XTCexception {
		return super.equals(object);
	}
}
