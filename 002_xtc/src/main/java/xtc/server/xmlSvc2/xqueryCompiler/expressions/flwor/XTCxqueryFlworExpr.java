/*
 * Collects the parts of a FLWOR expression as the parser finds them: for and let clauses in order
 * in one list, plus optional where, order by and return parts. Normalization does not keep this
 * object. It threads the parts into a chain in which each for or let clause returns the next one,
 * and hands back the normalized outermost clause.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryFlworExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {
    private ArrayList<XTCxqueryExpression> forLetClauses = new ArrayList<XTCxqueryExpression>();
    private XTCxqueryWhereClause whereClause = null;
    private XTCxqueryOrderByClause orderByClause = null;
    private XTCxqueryExpression returnClause = null;

    public XTCxqueryFlworExpr() {
    }

    public void addForClause(XTCxqueryForClause forClause) {
        forLetClauses.add(forClause);
    }

    public void addLetClause(XTCxqueryLetClause letClause) {
        forLetClauses.add(letClause);
    }

    public void setWhereClause(XTCxqueryWhereClause whereClause) {
        this.whereClause = whereClause;
    }

    public void setOrderByClause(XTCxqueryOrderByClause orderByClause) {
        this.orderByClause = orderByClause;
    }

    public void setReturnClause(XTCxqueryExpression returnClause) {
        this.returnClause = returnClause;
    }

    public void setForLetClauses(ArrayList<XTCxqueryExpression> forLetClauses) {
        this.forLetClauses = forLetClauses;
    }

    public ArrayList<XTCxqueryExpression> getForLetClauses() {
        return this.forLetClauses;
    }

    public XTCxqueryExpression getReturnClause() {
        return this.returnClause;
    }

    public XTCxqueryExpression normalize(XTCxqueryContext context)
            throws XTCexception {

        // The list must be non-empty and hold only XTCxqueryForLetClause objects, or the get or
        // the cast throws.
        XTCxqueryForLetClause mostInside = (XTCxqueryForLetClause) forLetClauses
                .get(forLetClauses.size() - 1);
        if (whereClause != null) {
            mostInside.setWhereClause(whereClause);
        }
        mostInside.setReturnClause(returnClause);

        XTCxqueryForLetClause next = null;
        // Walking backwards, each earlier clause takes the later one as its return. For 'for $a in
        // A let $b := B where W order by O return R', the let clause gets W and R, the for clause
        // returns the let clause, and O goes on the for clause.
        for (int i = forLetClauses.size() - 2; i >= 0; i--) {
            next = (XTCxqueryForLetClause) forLetClauses.get(i);
            next.setReturnClause(mostInside);
            mostInside = next;
        }
        if (orderByClause != null) {
            mostInside.setOrderByClause(orderByClause);
        }
        // The caller receives the normalized outermost clause in place of this object.
        return (XTCxqueryForLetClause) mostInside.normalize(context);
    }

    /**
     * Prints the parts in source order without normalizing them.
     */
    public String toString() {
        String s = "";
        for (XTCxqueryExpression clause : forLetClauses) {
            s += clause.toString();
        }
        if (whereClause != null) {
            s += whereClause.toString();
        }
        if (orderByClause != null) {
            s += orderByClause.toString();
        }
        if (returnClause != null) {
            s += "return " + returnClause.toString();
        }
        return s;
    }
}
