package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p>
 * This class represents the built in function fn:false of XQuery.
 * </p>
 * <p>
 * The signature is
 * 
 * <pre>
 * fn:false () as xs:boolean
 * </pre>
 * 
 * </p>
 * 
 */
public class FalseFunction extends AbstractBuiltInFunction implements Function {

	/**
	 * Takes no arguments, so the type is fixed at 12 without checking argumentTypes.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		return new XTCxqueryItemType(12);
	}
}
