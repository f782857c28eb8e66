/*
 * Wraps at most one expression and forwards normalization, static typing, printing and QGM
 * translation to it, treating a missing expression as the empty sequence. The wrapped expression
 * is the only child and is reparented to this wrapper on each assignment. It may be swapped
 * through replaceChild until translateToQgm runs; from then on replaceChild throws.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryDummyExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression {
    /**
     * May be null, and every method that dereferences it checks for that first.
     */
    protected XTCxqueryExpression expr;

    public XTCxqueryDummyExpr() {
        this.expr = null;
    }

    /**
     * Null is accepted and stored as is; a non-null expression gets this wrapper as its parent.
     */
    public XTCxqueryDummyExpr(XTCxqueryExpression expr) throws XTCexception {
        if (expr != null) {
            expr.setParent(this);
        }
        this.expr = expr;
    }

    public XTCxqueryExpression getExpression() {
        return this.expr;
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        if (this.expr != null) {
            // normalize may hand back a different object, so the result is stored and reparented
            // rather than assumed to be the old child. For example, a context item normalizes into
            // a new fs:dot reference.
            this.expr = this.expr.normalize(context);
            this.expr.setParent(this);
        }
        
        return this;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
        // Cached, so the first call fixes the type even if expr is replaced later.
        if (this.staticType != null) { return this.staticType; }

        // queries might return nothing
        if (this.expr == null) {
            this.staticType = new XTCxquerySequenceType();
            return this.staticType;
        }

        this.staticType = this.expr.getStaticType(context);
        return this.staticType;
    }

    @Override
    public String toString() {
        if (this.expr != null) { return this.expr.toString(); }
        return "()";
    }
    
    @Override
    public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator consumer) throws XTCexception {
        // After translation replaceChild throws, so the tree cannot change under a built QGM
        // graph. A null expr is translated as the empty sequence "()".
        this.translatedToQgm = true;
        // The flag is set before delegating, so a translation that throws still locks the wrapper
        // against replaceChild.
        if (this.expr == null) { return new XTCxqueryExpr().translateToQgm(context, consumer); }
        return this.expr.translateToQgm(context, consumer);
    }
    
    @Override
    public ArrayList<Matchable> getChildren() throws XTCexception {
        // Returns an empty list when there is no wrapped expression, so the wrapper then has no
        // children.
        ArrayList<Matchable> ret = new ArrayList<Matchable>();
        if (this.expr != null) {
            ret.add(this.expr);
        }

        return ret;
    }
    
    @Override    
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
        if (this.translatedToQgm) {
            throw new XTCexception(this.getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
        }
        // A null oldChild is ignored, and an oldChild that is not equal to the current expr leaves
        // the wrapper unchanged. The new child is reparented before it is stored.
        if (oldChild == null) { return; }

        if (oldChild.equals(this.expr)) {
            newChild.setParent(this);
            this.expr = (XTCxqueryExpression)newChild;
        }
    }    
}
