/*
 * Represents an XQuery order by clause in the expression tree: a list of order specs plus a stable
 * flag. normalize and getStaticType pass through to the spec list. translateToQgm puts a fresh
 * sorting specification on the housing operator first, and then the spec list fills that
 * specification in. Once translation has run, getChildren and replaceChild throw, so any rewriting
 * of the tree must happen before that.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryOrderByClause extends XTCxqueryAbstractExpression 
implements XTCxqueryExpression{
	/**
	 * The clause's only child; every assignment to it also sets its parent to this clause.
	 */
	private XTCxqueryOrderSpecList orderSpecList;
	/**
	 * Copied into the QGM sorting specification during translation and printed as "stable " by
	 * toString.
	 */
	private boolean stableFlag;

	public XTCxqueryOrderByClause(XTCxqueryOrderSpecList orderSpecList, boolean stable){
		orderSpecList.setParent(this);
		this.orderSpecList = orderSpecList;
		stableFlag = stable;
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception{		
		orderSpecList = (XTCxqueryOrderSpecList)orderSpecList.normalize(context);
		// The parent is set again because normalize may return a replacement node.
		orderSpecList.setParent(this);
		return this;	
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

		// The static type is cached in the inherited field, so the spec list is typed only on the
		// first call; its result is discarded and the clause gets a fixed item type.
		if(staticType != null) return staticType;

		orderSpecList.getStaticType(context);

		staticType = new XTCxqueryItemType(-1);
		return staticType;
	}

	public String toString(){
		String s = "";
		if( stableFlag ) s += "stable ";
		return s += "order by " + orderSpecList.toString();
	}

	public ArrayList<Matchable> getChildren() throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		ArrayList<Matchable> childrenList = new ArrayList<Matchable>();
		if(orderSpecList != null) childrenList.add(orderSpecList);
		return childrenList;
	}
	public void replaceChild(Matchable source, Matchable destination) throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		// The source is matched with equals; a source that is not the current list is ignored
		// without error.
		if(source == null || !source.equals(orderSpecList)) return;
		else{
			destination.setParent(this);
			orderSpecList = (XTCxqueryOrderSpecList)destination;
		}
	}

	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XTCexception{
		// The flag is set before the null check, so even a failed translation blocks later
		// getChildren and replaceChild calls.
		translatedToQgm = true;
		if(housingOperator == null) throw new XTCexception(
				"XTCxqueryOrderByClause [translateToQgm] a housing operator is required for the translation of the order by clause");
		QgmSortingSpecification qgmSortingSpec = new QgmSortingSpecification();
		qgmSortingSpec.setStable(stableFlag);

		// This must come before the list is translated, because
		// XTCxqueryOrderSpecList.translateToQgm reads this specification from the housing operator
		// and appends to it.
		housingOperator.setSortingSpecification(qgmSortingSpec);

		// Returns whatever the list returns, which is the housing operator itself.
		return orderSpecList.translateToQgm(context,housingOperator);
	}
	public boolean isEqual(Matchable next) throws XTCexception {
		return super.equals(next);
	}
}
