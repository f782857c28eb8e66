/*
 * Keeps the text of a direct comment constructor as given and returns it unchanged from toString,
 * adding no normalization or typing of its own.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryDirCommentConstructor extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
    private String comment;
    
    public XTCxqueryDirCommentConstructor(String comment) {
        this.comment = comment;        
    }
    
    public String toString() {
        return comment;
    }
}
