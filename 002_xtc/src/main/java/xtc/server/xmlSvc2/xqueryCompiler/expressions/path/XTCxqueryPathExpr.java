/*
 * Represents an absolute path expression: a leading / or // with an optional relative path. It
 * exists only before normalization, which rewrites it into core expressions rooted at fn:root
 * applied to a self step with an any-kind test. A leading // adds a descendant-or-self step with
 * an any-kind test between that root call and the relative path.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;

public class XTCxqueryPathExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
	
	public static final int SLASH_OPERATOR = 0;
	public static final int DOUBLE_SLASH_OPERATOR = 1;
	
	/*
	 * member variables
	 */
	private int operator;
	/**
	 * Null stands for a lone / with no following path.
	 */
	private XTCxqueryExpression relativePathExpr;
	
	
	/*
	 * constructor methods
	 */
	public XTCxqueryPathExpr(int operator, XTCxqueryExpression relativePathExpr) {
		this.operator = operator;
		this.relativePathExpr = relativePathExpr;
	}

	/*
	 * XTCxqueryExpression Interface 
	 */
	
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
		XTCxqueryExpression normalizedExpr = null;
		
		// build base tree
		XTCxqueryAnyKindTest selfKindTest = new XTCxqueryAnyKindTest();
		XTCxqueryForwardStep selfStep = new XTCxqueryForwardStep(XTCxqueryAxisStep.SELF_STEP, selfKindTest);
		XTCxqueryFunctionCall rootFCall = new XTCxqueryFunctionCall("fn:root");
		rootFCall.addArgument(selfStep);
		
		if(operator == SLASH_OPERATOR && relativePathExpr == null) {
			normalizedExpr = rootFCall;
		}
		else if(operator == SLASH_OPERATOR) {
			// The root call is added first and the relative path is then passed index 0, so for /a
			// the list holds a ahead of the root call before normalization.
			XTCxqueryRelativePathExpr stepExpr = new XTCxqueryRelativePathExpr();
			stepExpr.addStepExpr(rootFCall);
			stepExpr.addStepExpr(0, relativePathExpr);
			normalizedExpr = stepExpr.normalize(context);
		}
		else if(operator == DOUBLE_SLASH_OPERATOR && relativePathExpr != null) {
			// build base tree and position a descendant-or-self step in the initial expression
			XTCxqueryAnyKindTest descKindTest = new XTCxqueryAnyKindTest();
			// For //a the root call is added, then the descendant-or-self step at index 0, then a
			// at index 0, giving a, descendant-or-self step, root call.
			XTCxqueryForwardStep descStep = new XTCxqueryForwardStep(XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP, descKindTest);
			
			XTCxqueryRelativePathExpr stepExpr = new XTCxqueryRelativePathExpr();
			stepExpr.addStepExpr(rootFCall);
			stepExpr.addStepExpr(0, descStep);
			stepExpr.addStepExpr(0, relativePathExpr);
			normalizedExpr = stepExpr.normalize(context);
		}
		
		// Reached for // without a relative path, or for an operator other than 0 or 1. If the
		// diagnostic returns, null is returned.
		if(normalizedExpr == null) {
			XTCdiagMgr.addException(25, 40,
					"Normalization error: Could not find the prefix operator of a path expression.");
		}
		return normalizedExpr;
	}

	public String toString() {
		String expr = "";
		// Rebuilds the source form: / alone, /rel or //rel.
		if(operator == SLASH_OPERATOR) {
			// lower level
			if(relativePathExpr == null) {
				expr += "/";
			}
			// highest level
			else {
				expr += "/" + relativePathExpr.toString();
			}
		}
		else if(operator == DOUBLE_SLASH_OPERATOR) {
			expr += "//" + relativePathExpr.toString();
		}
		
		return expr;
	}
}
