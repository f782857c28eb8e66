/*
 * Represents a direct element constructor with a name, an optional attribute list and optional
 * content. Normalization turns it into a computed element constructor whose content is one
 * expression list: first the normalized attributes, then the normalized content items. Later
 * phases therefore see only the computed form, while toString prints the direct tag syntax back.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryDirElemConstructor extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {   
    private String qname;
    private XTCxqueryDirAttributeList attrList;
    private XTCxqueryDirElemContent content;

    public XTCxqueryDirElemConstructor(String qname, XTCxqueryDirElemContent content) {
        this.qname = qname;
        this.attrList = null;
        this.content = content;
    }

    public XTCxqueryDirElemConstructor(String qname, XTCxqueryDirAttributeList attrList, XTCxqueryDirElemContent content) {
        this.qname = qname;
        this.attrList = attrList;
        this.content = content;
    }

    /**
     * Returns a new XTCxqueryCompElemConstructor rather than this object; with no attributes and
     * no content the expression list stays empty.
     */
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        XTCxqueryExpr expr = new XTCxqueryExpr();

        if (attrList != null) {
            attrList = (XTCxqueryDirAttributeList) attrList.normalize(context);

            // The cursor is reset before reading so every item is copied, even if the list was
            // iterated before.
            attrList.initIteration();
            while (attrList.hasMoreExpr()) {
                expr.addExprSingle(attrList.next());
            }
        }

        if (content != null) {
            content = (XTCxqueryDirElemContent) content.normalize(context);

            content.initIteration();
            while (content.hasMoreExpr()) {
                expr.addExprSingle(content.next());
            }
        }
        return new XTCxqueryCompElemConstructor(qname, (XTCxqueryExpression) expr);
    }

    public String toString() {
        String s = "<" + qname;
        if (attrList != null) {
            s += attrList.toString();
        }

        // A null content prints a self-closing tag, while an empty content object still prints a
        // start tag and an end tag.
        if (content == null) {
            s += "/>";
        } else {
            s += ">\n";
            s += content.toString();
            s += "</" + qname + ">";
        }
        return s + "\n";
    }
}
