/*
 * Represents a let clause together with its where, order by and return clauses. Built from the
 * parser, it gathers several bindings in a list. normalize rewrites such a clause into a chain of
 * single-binding clauses, each returning the next, so that getStaticType, getVarName and
 * translateToQgm work only on the single binding. translateToQgm turns the binding into a LET
 * tuple variable of a select operator. It pushes the variable into the translation context while
 * the other clauses translate, then pops it and restores the saved context. Once translated, the
 * clause's children can no longer be listed or replaced.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryLetClause extends XTCxqueryAbstractExpression implements
		XTCxqueryForLetClause {

	/**
	 * Used by the no-argument constructor to collect bindings; null for single-binding clauses,
	 * and set to null by normalize once it is down to one binding.
	 */
	ArrayList<XTCxqueryExpression> bindings;

	/**
	 * The single binding that normalization leaves behind; the single-binding paths use only this
	 * field.
	 */
	XTCxqueryLetBindingExpr letBindingExpr;

	XTCxqueryWhereClause whereClause;

	XTCxqueryOrderByClause orderByClause;

	/**
	 * setReturnClause always stores an XTCxqueryReturnClause here, which getReturnClauseVarRefName
	 * depends on for its cast.
	 */
	XTCxqueryExpression returnClause;

	public XTCxqueryLetClause() {
		this.bindings = new ArrayList<XTCxqueryExpression>();
		this.letBindingExpr = null;
		this.returnClause = null;
	}

	public void addBindingExpr(XTCxqueryLetBindingExpr bindExpr) {
		bindExpr.setParent(this);
		this.bindings.add(bindExpr);
	}

	/**
	 * With bindings set to null, toString and normalize take their single-binding paths for this
	 * clause.
	 */
	public XTCxqueryLetClause(XTCxqueryLetBindingExpr letBindingExpr) throws XTCexception {
		this.bindings = null;
		this.letBindingExpr = letBindingExpr;
		if (letBindingExpr != null) {
			this.letBindingExpr.setParent(this);
		}
		this.returnClause = null;
	}

	public ArrayList<XTCxqueryExpression> getBindings() {
		return bindings;
	}

	public XTCxqueryLetBindingExpr getLetBindingExpr() {
		return letBindingExpr;
	}

	public XTCxqueryExpression getReturnClause() {
		return this.returnClause;
	}

	public String getVarName() {
		// Needs letBindingExpr; on a list-built clause with more than one binding it is null until
		// normalize has run.
		return this.letBindingExpr.getQName();
	}

	public void removeWhereClause() {
		if (this.whereClause != null) {
			this.whereClause = null;
		}
		return;
	}

	public void setReturnClause(XTCxqueryExpression returnClause) throws XTCexception {
		// A plain expression is wrapped in a return clause; normalize relies on this when it
		// passes a nested let clause as the return of its outer clause.
		if (returnClause instanceof XTCxqueryReturnClause) {
			this.returnClause = returnClause;
		} else {
			this.returnClause = new XTCxqueryReturnClause(returnClause);
		}
		this.returnClause.setParent(this);
		return;
	}

	public void setLetBindingExpr(XTCxqueryLetBindingExpr letBindingExpr) throws XTCexception {
		this.letBindingExpr = letBindingExpr;
		this.letBindingExpr.setParent(this);
	}

	public XTCxqueryOrderByClause getOrderByClause() {
		return orderByClause;
	}

	public void setOrderByClause(XTCxqueryOrderByClause orderByClause) throws XTCexception {
		// The argument must not be null, since it is reparented unconditionally; the same holds
		// for setWhereClause and setLetBindingExpr.
		this.orderByClause = orderByClause;
		this.orderByClause.setParent(this);
	}

	public void removeOrderByClause() {
		if (this.orderByClause != null) {
			this.orderByClause.setParent(null);
		}
		this.orderByClause = null;
	}

	public XTCxqueryWhereClause getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(XTCxqueryWhereClause whereClause) throws XTCexception {
		this.whereClause = whereClause;
		this.whereClause.setParent(this);
	}

	/**
	 * Let-Clauses:
	 * 
	 * A single let binding with a return clause is normalized in place: the
	 * binding, the where, order by and return clauses are normalized.
	 * 
	 * In case of multiple let-bindings, nest the queries, one let clause per
	 * binding: the innermost clause takes the last binding, the where clause
	 * and the return clause; the outermost clause takes the first binding and
	 * the order by clause.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext qc) throws XTCexception {
		// A one-element list is moved into letBindingExpr so the in-place branch below handles it.
		if (this.bindings != null && this.bindings.size() == 1) {
			this.letBindingExpr = (XTCxqueryLetBindingExpr) this.bindings.get(0);
			this.letBindingExpr.setParent(this);
			this.bindings = null;
		}
		// The binding is normalized first, so its variable is registered in qc before the where,
		// order by and return clauses are normalized.
		if (this.letBindingExpr != null && this.returnClause != null) { // single let binding
			this.letBindingExpr = (XTCxqueryLetBindingExpr) this.letBindingExpr.normalize(qc);
			this.letBindingExpr.setParent(this);

			if (this.whereClause != null) {
				this.whereClause = (XTCxqueryWhereClause) this.whereClause.normalize(qc);
				this.whereClause.setParent(this);
			}
			if (this.orderByClause != null) {
				this.orderByClause = (XTCxqueryOrderByClause) this.orderByClause.normalize(qc);
				this.orderByClause.setParent(this);
			}
			this.returnClause = this.returnClause.normalize(qc);
			this.returnClause.setParent(this);
			return this;
		}

		// multiple let bindings: nest one let clause per binding
		XTCxqueryLetClause retQuery = new XTCxqueryLetClause((XTCxqueryLetBindingExpr) this.bindings
				.get(this.bindings.size() - 1));
		if (this.whereClause != null) {
			retQuery.setWhereClause(this.whereClause);
		}
		retQuery.setReturnClause(this.returnClause);
		XTCxqueryLetClause retQueryNext = null;
		for (int i = this.bindings.size() - 2; i >= 0; i--) {
			retQueryNext = new XTCxqueryLetClause((XTCxqueryLetBindingExpr) this.bindings.get(i));
			retQueryNext.setReturnClause(retQuery);
			retQuery = retQueryNext;
		}
		if (this.orderByClause != null) {
			retQuery.setOrderByClause(this.orderByClause);
		}
		// The outermost clause has one binding and a return clause, so it takes the in-place
		// branch; the inner clauses sit inside its return clause.
		return (XTCxqueryLetClause) retQuery.normalize(qc);
	}

	public XTCxqueryType getStaticType(XTCxqueryContext qc) throws XTCexception {
		// The binding is typed first so its variable is declared before the return, where and
		// order by clauses are typed; the clause's type is the return clause's type.
		this.letBindingExpr.getStaticType(qc);
		XTCxqueryType ret = this.returnClause.getStaticType(qc);
		if (this.whereClause != null) {
			this.whereClause.getStaticType(qc);
		}
		if (this.orderByClause != null) {
			this.orderByClause.getStaticType(qc);
		}
		return ret;
	}

	public String toString() {
		String ret = "let ";
		// A clause that still holds a binding list prints only its bindings, one per line, and
		// none of its other clauses.
		if (this.bindings != null) {
			for (XTCxqueryExpression expr : this.bindings) {
				ret += expr.toString() + "\n";
			}
		} else {
			ret += this.letBindingExpr.toString() + "\n";
			if (this.whereClause != null) {
				ret += this.whereClause.toString();
			}
			if (this.orderByClause != null) {
				ret += this.orderByClause.toString();
			}
			if (this.returnClause != null) {
				ret += " return " + this.returnClause.toString();
			}
		}
		return ret;
	}

	public ArrayList<Matchable> getChildren() throws XTCexception {
		if (this.translatedToQgm) {
			throw new XTCexception(
					this.getClass().getSimpleName()
							+ " [getChildren] may not be called on a for clause after QGM translation.");
		}

		ArrayList<Matchable> ret = new ArrayList<Matchable>();
		// Children are listed in the order binding, where, order by, return, skipping those that
		// are null.
		if (this.letBindingExpr != null) {
			ret.add(this.letBindingExpr);
		}
		if (this.whereClause != null) {
			ret.add(this.whereClause);
		}
		if (this.orderByClause != null) {
			ret.add(this.orderByClause);
		}
		if (this.returnClause != null) {
			ret.add(this.returnClause);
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
			target.setParent(this);
			if (source.equals(this.letBindingExpr)) {
				this.letBindingExpr = (XTCxqueryLetBindingExpr) target;
			} else if (source.equals(this.whereClause)) {
				this.whereClause = (XTCxqueryWhereClause) target;
			} else if (source.equals(this.orderByClause)) {
				this.orderByClause = (XTCxqueryOrderByClause) target;
			} else if (source.equals(this.returnClause)) {
				this.returnClause = (XTCxqueryExpression) target;
			}
		}
	}

	/**
	 * Without a housing operator, the clause is translated into a new select
	 * operator: the let binding becomes a LET tuple variable, then the where,
	 * order by and return clauses are translated on top of it. If the return
	 * clause only references the let variable, it is translated before the
	 * where and order by clauses.
	 * 
	 * With a housing operator, the clause is translated on its own and bound
	 * to the housing operator as a tuple variable, whose reference is returned.
	 */
	public QgmOperator translateToQgm(QgmTranslationContext c, QgmOperator inputOp)
			throws XTCexception {
		this.translatedToQgm = true;

		// Without a housing operator the clause builds a complete select operator of its own.
		if (inputOp == null) {
			inputOp = new QgmSelectOp(c);

			QgmProjectionSpecification prjSpec = inputOp.createAndGetProjectionSpecification();
			// The context state is saved here and reinstated after the variable reference is
			// popped, before the new operator is returned.
			QgmTranslationContextMemento memento = c.getMemento();
			// The select operator is passed only because the let binding demands a non-null
			// housing operator; the binding's result becomes the input of the LET tuple variable.
			QgmOperator letBindingOp = this.letBindingExpr.translateToQgm(c, inputOp);
			QgmTupleVariable tempTupVar = new QgmTupleVariable(c.getTupVarId(),
					this.letBindingExpr.getQName(), inputOp, letBindingOp, QgmTupleVariable.Quantifier.LET);
			inputOp.addTupleVar(tempTupVar);
			// Pushing the reference makes the let variable resolvable while the return, where and
			// order by clauses translate; it is popped below before the context is restored.
			c.pushVarRef(this.letBindingExpr.getQName(), tempTupVar);
			// Example: for `let $x := E return $x` the return names "x", which equals the binding
			// name. The return clause is then translated first, directly on the select operator,
			// and before the where and order by clauses.
			boolean dependentFlag = ((this.getReturnClauseVarRefName() != null) && (this.letBindingExpr
					.getQName().equals(this.getReturnClauseVarRefName())));
			if (dependentFlag) {
				inputOp = this.returnClause.translateToQgm(c, inputOp);
				// The tuple variable is recorded as correlated input under the let variable's name
				// once the return clause is translated, in both branches.
				c.memoizeCorrelatedInput(this.letBindingExpr.getQName(), tempTupVar);
			}
			if (this.whereClause != null) {
				inputOp = this.whereClause.translateToQgm(c, inputOp);
			}
			if (this.orderByClause != null) {
				inputOp = this.orderByClause.translateToQgm(c, inputOp);
			}
			if (!dependentFlag) {
				inputOp = this.returnClause.translateToQgm(c, inputOp);
				c.memoizeCorrelatedInput(this.letBindingExpr.getQName(), tempTupVar);
				// When the return clause is a lone reference to a variable other than the let
				// variable, the projection is set to take its result from the correlated input.
				if (getReturnClauseVarRefName() != null) {
					prjSpec.setReturnFromCorrelatedInput();
				}
			}

			c.popVarRef(this.letBindingExpr.getQName());
			c.setMemento(memento);
			return inputOp;
		} else {
			// translate the clause on its own and bind it to the housing operator
			QgmOperator mapOp = this.translateToQgm(c, null);
			QgmTupleVariable.Quantifier q = c.calculateQuantifier();
			QgmTupleVariable tupVar = new QgmTupleVariable(c.getTupVarId(), this.letBindingExpr
					.getQName(), inputOp, mapOp, q);
			inputOp.addTupleVar(tupVar);
			return new QgmTupleVariableRef(tupVar);
		}
	}

	/**
	 * Returns the name of the variable the return clause refers to, iff the
	 * return clause consists of a single variable reference; null otherwise.
	 */
	private String getReturnClauseVarRefName() throws XTCexception {
		try {
			// If the return clause was replaced through replaceChild with something other than a
			// return clause, this cast fails and is reported as an XTCexception.
			XTCxqueryReturnClause retCl = (XTCxqueryReturnClause) this.returnClause;
			if (!(retCl.getExpression() instanceof XTCxqueryVarRef)) {
				return null;
			}

			XTCxqueryVarRef ref = (XTCxqueryVarRef) retCl.getExpression();
			return ref.getQName();
		} catch (ClassCastException e) {
			throw new XTCexception(
					"XTCxqueryForClause [getReturnClauseVarRefName] Could not cast return clause");
		}
	}

	public boolean isEqual(Matchable object) throws XTCexception {
		return super.equals(object);
	}

}
