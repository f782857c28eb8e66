/*
 * Collects the attributes of a direct element constructor as index-aligned name and value lists in
 * source order. normalize turns each pair into a normalized XTCxqueryCompAttrConstructor. Callers
 * then walk those constructors with initIteration, hasMoreExpr and next, which share the cursor i.
 * next reads normalizedAttributes, so normalize must run before iterating.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * -----------------------------------------------------------------
 * This is just used to buffer the names and values of attributes
 * in a direct element constructor. From the normalization step on
 * it is represented as a sequence of attribute constructors.
 * -----------------------------------------------------------------
 */

public class XTCxqueryDirAttributeList extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
	
	/**
	 * names and values stay index-aligned; normalizedAttributes is null until normalize runs.
	 */
	private ArrayList<String> names;
	private ArrayList<XTCxqueryAttributeValue> values;
	private ArrayList<XTCxqueryExpression> normalizedAttributes;
	
	/**
	 * Cursor for next: -1 before the first item; e.g. with two attributes hasMoreExpr holds for i
	 * = -1 and 0, and next returns index 0 then 1.
	 */
	int i;
	
	public XTCxqueryDirAttributeList(){
		i = -1;
		this.names = new ArrayList<String>();
		this.values = new ArrayList<XTCxqueryAttributeValue>();
		this.normalizedAttributes = null;
	}
	
	public void addAttribute(String name, XTCxqueryAttributeValue value) {
		if(value != null) {
			value.setParent(this);
		}
		this.names.add(name);
		this.values.add(value);
	}
	
	public void initIteration() {
		i = -1;
	}
	
	public boolean hasMoreExpr() {
		return i < names.size()-1;
	}
	
	
	
	public XTCxqueryExpression next() {
		i++;
		return normalizedAttributes.get(i);
	}
	
	
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext xqc) throws XTCexception {
		//turn each attribute into a normalized attribute constructor
		this.normalizedAttributes = new ArrayList<XTCxqueryExpression>();
		XTCxqueryCompAttrConstructor attCons = null;
		// Each call builds a fresh list, so normalizing again replaces the earlier constructors;
		// the value is passed as the attribute constructor's content expression.
		for(int i = 0; i < names.size(); i++) {
			attCons = new XTCxqueryCompAttrConstructor(names.get(i), (XTCxqueryExpression) values.get(i));
			attCons = (XTCxqueryCompAttrConstructor) attCons.normalize(xqc);
			attCons.setParent(this);
			normalizedAttributes.add(attCons);
		}
		return this;
	}

	
	@Override
	public String toString() {
		String result = "";
		for(int i = 0; i < names.size(); i++) {
			result += " " + names.get(i) + "=\"" + values.get(i).toString() + "\" ";
		}
		return result;
	}
	
	
}
