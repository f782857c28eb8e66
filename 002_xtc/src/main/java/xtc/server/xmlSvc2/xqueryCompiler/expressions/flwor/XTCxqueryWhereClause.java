/*
 * Represents a where clause holding a single condition expression. normalize and getStaticType
 * pass through to the condition, and the clause itself gets a fixed item type. translateToQgm
 * attaches the condition's QGM result as the predicate of the current operator, skipping the
 * literal true case. A tuple variable reference used as the predicate is given the EXISTS
 * quantifier. As with the other clause nodes, child access throws after translation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryWhereClause extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
	/**
	 * The only child; normalize and the constructor set its parent to this clause.
	 */
	private XTCxqueryExpression whereExpr;

	public XTCxqueryWhereClause(XTCxqueryExpression whereExpr){
		whereExpr.setParent(this);
		this.whereExpr = whereExpr;
	}

	public XTCxqueryExpression getWhereExpression() {
		return whereExpr;
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception{
		whereExpr = whereExpr.normalize(context);
		whereExpr.setParent(this);
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

		// The result is cached, so the condition is typed only on the first call.
		if(staticType != null) return staticType;

		whereExpr.getStaticType(context);

		staticType = new XTCxqueryItemType(12);
		return staticType;
	}

	public String toString(){
		return "where " + whereExpr.toString() + "\n";
	}

	public ArrayList<Matchable> getChildren() throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		ArrayList<Matchable> childrenList = new ArrayList<Matchable>();
		if(whereExpr != null) childrenList.add(whereExpr);
		return childrenList;
	}
	public void replaceChild(Matchable source, Matchable destination) throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		// A null source is ignored; otherwise the condition is replaced only when it equals the
		// source.
		if(source == null) return;
		else{
			destination.setParent(this);			
			if(source.equals(whereExpr) ) whereExpr = (XTCxqueryExpression)destination;
		}
	}
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator currentOperator) throws XTCexception {
		translatedToQgm = true;
		// The flag is already set when this check throws, so later rewrites stay blocked.
		if (currentOperator == null) throw new XTCexception("XTCxqueryWhereClause [translatetoQgm] needs a housing operator");
		
		// check for implicit case of "where true"
		if ( whereExpr instanceof BooleanLiteral && ((BooleanLiteral)whereExpr).getValue() )
			return currentOperator;
		
		QgmOperator predicate = whereExpr.translateToQgm(context, currentOperator);
		// If translation hands back the current operator itself, no separate predicate is
		// attached.
		if(predicate != currentOperator) {
			currentOperator.setPredicate(predicate);
			// When the predicate is a tuple variable reference, its tuple variable is given the
			// EXISTS quantifier.
			if (predicate instanceof QgmTupleVariableRef) 
				((QgmTupleVariableRef)predicate).getTupleVariable().setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
		}
		// Always returns the current operator, whether or not a predicate was set.
		return currentOperator;
	}
	public boolean isEqual(Matchable next) throws XTCexception {
		return super.equals(next);
	}
}
