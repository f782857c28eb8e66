/*
 * Represents one sort key of an order by clause: an operand expression plus an integer modifier
 * from the constants below. normalize reports the empty-ordering and collation modifiers as not
 * implemented, normalizes the operand and wraps it in fn:data, so the sort key is the operand's
 * atomized value. translateToQgm translates the wrapped operand inside the housing operator. The
 * spec list reads getOrderModifier separately to record the direction next to the resulting
 * operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryOrderSpec extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
	//modifiers
	public static final int ASCENDING_ORDER = 0;
	public static final int DESCENDING_ORDER = 1;
	public static final int ASCENDING_ORDER_EMPTY_GREATEST = 2;
	public static final int DESCENDING_ORDER_EMPTY_GREATEST = 3;
	public static final int ASCENDING_ORDER_EMPTY_LEAST = 4;
	public static final int DESCENDING_ORDER_EMPTY_LEAST = 5;
	/**
	 * This value has no case in getModifierName or toString, so its name prints as "unknown" and
	 * toString adds no suffix.
	 */
	public static final int HAS_COLLATION = 6;

	private XTCxqueryExpression exprSingle;
	/**
	 * Expected to hold one of the constants above; it is passed unchanged to the QGM sorting
	 * specification by the spec list.
	 */
	private int orderModifier;

	public XTCxqueryOrderSpec(XTCxqueryExpression exprSingle, int orderModifier){
		exprSingle.setParent(this);
		this.exprSingle = exprSingle;
		this.orderModifier = orderModifier;
	}
	/**
	 * Supplies the text of the diagnostic in normalize; for example, 3 gives "descending empty
	 * greatest".
	 */
	public static String getModifierName(int modifier) {
		switch(modifier) {
		case ASCENDING_ORDER:	return "ascending"; 	
		case DESCENDING_ORDER:	return "descending"; 	
		case ASCENDING_ORDER_EMPTY_GREATEST:	return "ascending empty greatest"; 	
		case DESCENDING_ORDER_EMPTY_GREATEST:	return "descending empty greatest"; 	
		case ASCENDING_ORDER_EMPTY_LEAST:	return "ascending empty least"; 	
		case DESCENDING_ORDER_EMPTY_LEAST:	return "descending empty least"; 	
		default: return "unknown";
		}	
	}
	
	/**
	 * Checks the operand as it stands now; after normalize, the operand is the fn:data call rather
	 * than the original expression.
	 */
	public boolean isVarRef() {
		return exprSingle instanceof XTCxqueryVarRef;
	}

	public int getOrderModifier() {
		return orderModifier;
	}
	
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception{
		// ordering modes that are not supported yet
		switch(orderModifier) {
		case ASCENDING_ORDER_EMPTY_GREATEST:
		case DESCENDING_ORDER_EMPTY_GREATEST:
		case ASCENDING_ORDER_EMPTY_LEAST:
		case DESCENDING_ORDER_EMPTY_LEAST:
		case HAS_COLLATION:
			// The cases share this one statement and the switch has no default; processing
			// continues after the report, and ASCENDING_ORDER and DESCENDING_ORDER pass without
			// one.
			XTCdiagMgr.addException(25, 5,"Static error: ordering mode " + getModifierName(orderModifier) + " not implemented yet.");
		}
		// The operand is normalized before it is wrapped; a second call to normalize would wrap it
		// again, giving fn:data(fn:data(...)), so this is meant to run once.
		exprSingle = exprSingle.normalize(context);
		// wrap the operand in a call to fn:data
		XTCxqueryFunctionCall funcCall = new XTCxqueryFunctionCall("fn:data");
		funcCall.addArgument(exprSingle);
		exprSingle = funcCall;
		exprSingle.setParent(this);
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {

		// The result is cached; the operand is typed only on the first call, and a fixed item type
		// is returned.
		if(staticType != null) return staticType;

		exprSingle.getStaticType(context);

		//TODO calculate type
		staticType = new XTCxqueryItemType(-1);
		return staticType;
	}

	public String toString(){
		String s = exprSingle.toString();
		// Each branch appends a keyword and a newline; with modifier 4, the result is the
		// operand's text followed by " ascending empty least \n".
		if(orderModifier == ASCENDING_ORDER) s += " ascending \n";
		if(orderModifier == DESCENDING_ORDER) s += " descending \n";
		if(orderModifier == ASCENDING_ORDER_EMPTY_GREATEST) s += " ascending empty greatest \n";
		if(orderModifier == DESCENDING_ORDER_EMPTY_GREATEST) s += " descending empty greatest \n";
		if(orderModifier == ASCENDING_ORDER_EMPTY_LEAST) s += " ascending empty least \n";
		if(orderModifier == DESCENDING_ORDER_EMPTY_LEAST) s += " descending empty least \n";
		return s;
	}

	public ArrayList<Matchable> getChildren() throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		ArrayList<Matchable> childrenList = new ArrayList<Matchable>();
		if(exprSingle != null) childrenList.add(exprSingle);
		return childrenList;
	}
	public void replaceChild(Matchable source, Matchable destination) throws XTCexception{
		if (translatedToQgm) throw new XTCexception(getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		// The source is matched with equals against the single operand; any other source is
		// ignored.
		if(source == null || !source.equals(exprSingle)) return;
		else{
			destination.setParent(this);
			exprSingle = (XTCxqueryExpression)destination;
		}
	}
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XTCexception {
		
		translatedToQgm = true;
		
		// Returns the operator produced for the operand; XTCxqueryOrderSpecList stores it together
		// with this spec's modifier.
		return exprSingle.translateToQgm(context, housingOperator);
	}
	public boolean isEqual(Matchable next) throws XTCexception {
		return super.equals(next);
	}
}
