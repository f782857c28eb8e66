/*
 * Holds the expression written inside braces. It prints that expression wrapped in {...}, and
 * normalize returns the inner expression's normalized form, so the braces vanish from the core
 * tree.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class XTCxqueryEnclosedExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
    private XTCxqueryExpression enclosedExpr;

    public XTCxqueryEnclosedExpr(XTCxqueryExpression enclosedExpr) {
        if (enclosedExpr != null) {
            enclosedExpr.setParent(this);
        }

        this.enclosedExpr = enclosedExpr;
    }
    
    public boolean containsSequenceExpr() {
        return this.enclosedExpr instanceof XTCxqueryExpr;
    }
    
    /**
     * Valid only when containsSequenceExpr is true; for any other enclosed expression the cast
     * throws ClassCastException.
     */
    public Iterator getIteratorForEnclosedSequenceExpr() {
        return ((XTCxqueryExpr)this.enclosedExpr).iterator();
    }

    @Override
    public String toString() {
        // Expects a non-null enclosed expression.
        return "{" + this.enclosedExpr.toString() + "}";
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        return this.enclosedExpr.normalize(context);
    }
}
