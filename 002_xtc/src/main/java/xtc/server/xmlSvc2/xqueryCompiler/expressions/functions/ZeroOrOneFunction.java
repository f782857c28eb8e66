package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p>
 * This class represents the built in function fn:zero-or-one of XQuery.</p>
 * <p>
 * A function call can have one argument, that evaluates to  PalTupleSequence. The other arguments than the first one are discarded.
 * The signature is
 *  <pre>
 *  fn:zero-or-one($arg as item()* ) as item()?
 *	</pre>
 * </p>
 * 
 */
public class ZeroOrOneFunction extends AbstractBuiltInFunction implements
		Function {

	XTCxqueryType returnType;
	
	public ZeroOrOneFunction() {
		functionName = "fn:zero-or-one";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		// Extra arguments are only reported to the diagnostics manager; checking continues with
		// the first one.
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(
					25,
					14,
					"Static error: Call to function "
							+ functionName
							+ " with wrong number of arguments ("
							+ argumentTypes.length + ")");
		}
		// With no argument the type falls back to a generic sequence type instead of reporting an
		// error.
		if (argumentTypes.length == 0) {
			// no exception, because we derive the type
			returnType = new XTCxquerySequenceType();
			return returnType;
		} else {
			// The static type passes the argument's type through unchanged, without narrowing it
			// to zero-or-one.
			return argumentTypes[0];
		}
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XTCexception {
		PalItem argument = palArguments[0];
		// Only a tuple sequence is checked for size; any other item, or null, is returned as is,
		// and a sequence of 0 or 1 items passes through unchanged.
		if (argument != null && argument instanceof PalTupleSequence) {
			if (((PalTupleSequence) argument).sequenceSize() > 1) {
				throw new XTCexception("ZeroOrOneFunction [evaluate] sequence has more than one item");
			}
		}
		return argument;
	}

}
