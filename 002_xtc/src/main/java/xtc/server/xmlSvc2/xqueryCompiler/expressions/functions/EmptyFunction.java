/*
 * Implements fn:empty as a boolean expression: evaluate returns true for a null or empty argument
 * and false for anything else, without looking inside values that are not empty, while
 * getStaticType only checks arity and returns a fixed item type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class EmptyFunction extends AbstractBuiltInFunction implements Function {
	XTCxqueryType returnType;

	public EmptyFunction() {
		super();
		functionName = "fn:empty";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc) throws XTCexception {
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}
		return new XTCxqueryItemType(12);
	}
	
	@Override
	public boolean isBooleanExpression() {
		return true;
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg = palArguments[0];
		// A null slot counts as empty and is checked first, so isEmptySequence is never called on
		// null.
		if(arg == null) {
			return new PalBoolean(true);
		}
		if(arg.isEmptySequence()) {
			return new PalBoolean(true);
		} 
		// Any argument that is not empty, including a single atomic item, gives false.
		return new PalBoolean(false);
	}
	
}
