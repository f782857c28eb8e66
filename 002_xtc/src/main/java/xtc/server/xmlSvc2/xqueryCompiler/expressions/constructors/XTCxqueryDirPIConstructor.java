/*
 * Keeps the text of a direct processing-instruction constructor as given and returns it unchanged
 * from toString, adding no normalization or typing.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryDirPIConstructor extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
    private String pi;

    public XTCxqueryDirPIConstructor(String pi) {
        this.pi = pi;
    }

    public String toString() {
        return pi;
    }
}
