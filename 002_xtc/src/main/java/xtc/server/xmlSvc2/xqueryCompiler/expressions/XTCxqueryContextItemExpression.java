/*
 * Stands for the context item "." in a query. It prints as a dot and takes no part in the core
 * tree, because normalize replaces it with a new reference to the variable fs:dot.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class XTCxqueryContextItemExpression extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

    public XTCxqueryContextItemExpression() {
    }


    @Override
    public String toString() {
        return ".";
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        return new XTCxqueryVarRef("fs:dot");
    }
}
