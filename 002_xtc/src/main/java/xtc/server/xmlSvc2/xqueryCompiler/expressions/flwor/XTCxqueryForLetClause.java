/*
 * Declares what FLWOR normalization needs from a for or let clause: setting, reading and removing
 * its where and order-by clauses, setting its return expression and naming its bound variable.
 * With these, clauses can be nested as each other's return.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public interface XTCxqueryForLetClause extends XTCxqueryExpression {
    public void setWhereClause(XTCxqueryWhereClause whereClause) throws XTCexception;

    public XTCxqueryWhereClause getWhereClause();

    public void setOrderByClause(XTCxqueryOrderByClause orderByClause) throws XTCexception;

    public void removeOrderByClause();
    
    public void removeWhereClause();

    public void setReturnClause(XTCxqueryExpression returnClause) throws XTCexception;

    public XTCxqueryOrderByClause getOrderByClause() throws XTCexception;
    
    public String getVarName();
}
