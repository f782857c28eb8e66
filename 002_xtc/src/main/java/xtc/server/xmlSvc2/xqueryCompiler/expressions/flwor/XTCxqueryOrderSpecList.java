/*
 * Holds the ordered keys of an order by clause. normalize replaces each spec in place, so
 * positions are kept. translateToQgm walks the specs in list order, translates each one with
 * order-by semantics switched on in the context, and appends the resulting operator and modifier
 * to the sorting specification that the enclosing clause placed on the housing operator.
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

public class XTCxqueryOrderSpecList extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
	/**
	 * Typed as expressions, but translateToQgm casts every element to XTCxqueryOrderSpec, so any
	 * replacement made through replaceChild must still be an order spec.
	 */
	ArrayList<XTCxqueryExpression> specs;

	public XTCxqueryOrderSpecList(){
		specs = new ArrayList<XTCxqueryExpression>();
	}

	public void addSpec(XTCxqueryOrderSpec orderSpec){
		orderSpec.setParent(this);
		specs.add(orderSpec);
	}

	public void removeSpec(XTCxqueryOrderSpec orderSpec){
		// ArrayList.remove drops only the first element equal to the argument, and the parent is
		// cleared only when something was actually removed.
		if(specs.remove(orderSpec))
			orderSpec.setParent(null);
	}

	public boolean isEmpty(){
		return specs.isEmpty();
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception{

		XTCxqueryExpression spec;
		// An index loop is used so that set can put each normalized result back at the same
		// position.
		for(int i = 0; i < specs.size(); i++){
			spec = specs.get(i);
			spec = spec.normalize(context);
			spec.setParent(this);
			specs.set(i, spec);
		}
		return this;

	}

	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

		if(staticType != null) return staticType;

		for(XTCxqueryExpression spec : specs){
			spec.getStaticType(context);
		}

		staticType = new XTCxqueryItemType(-1);
		return staticType;
	}

	public String toString(){
		String s = "";
		for(XTCxqueryExpression spec : specs){
			// Each spec is followed by a space; an empty list prints as "".
			s += spec.toString() + " ";
		}

		return s;
	}

	public ArrayList<Matchable> getChildren() throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		ArrayList<Matchable> childrenList = new ArrayList<Matchable>();
		// Returns a new list, so changing it does not change specs.
		if(specs != null) childrenList.addAll(specs);
		return childrenList;
	}
	public void replaceChild(Matchable source, Matchable destination) throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		if(source == null || specs == null ) return;
		// indexOf finds the first equal element; removing and re-adding at that index keeps the
		// replacement in the original position.
		if(specs.contains(source)){
			destination.setParent(this);
			int i = specs.indexOf(source);
			specs.remove(i);
			specs.add(i,(XTCxqueryExpression)destination);
		}
	}

	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XTCexception{
		// The flag is set before the null check, so a failed call still blocks later rewrites.
		translatedToQgm = true;
		if(housingOperator == null) throw new XTCexception(
				"XTCxqueryOrderSpec [translateToQgm] a housing operator is required for the translation of an order spec.");

		// Precondition: XTCxqueryOrderByClause.translateToQgm must already have set this
		// specification on the housing operator.
		QgmSortingSpecification sortSpec = housingOperator.getSortingSpecification();

		for (XTCxqueryExpression next : specs) {
			XTCxqueryOrderSpec spec = (XTCxqueryOrderSpec)next;
			// Setting and unsetting around each call limits order-by semantics to that one spec's
			// translation; if the call throws, the semantics stay set.
			context.setOrderBySemantics();
			QgmOperator orderSpecOperator = spec.translateToQgm(context, housingOperator);
			context.unsetOrderBySemantics();
			sortSpec.addSortSpecification(orderSpecOperator, spec.getOrderModifier());
		}
		// Returns the housing operator, not the per-spec operators, which now live in the sorting
		// specification.
		return housingOperator;
	}
	public boolean isEqual(Matchable next) throws XTCexception {
		return super.equals(next);
	}
}
