package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * This interface represents a step expression
 *
 */
public interface XTCxqueryStepExpression extends XTCxqueryExpression {

}
