/*
 * Collects the children of a direct element constructor in document order, turning raw text into
 * string literals and keeping expressions as given. A cursor, reset by initIteration and advanced
 * by next, lets the element constructor copy the items out after normalize has replaced each item
 * with its normalized form.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

public class XTCxqueryDirElemContent extends XTCxqueryAbstractNonCoreExpression
        implements XTCxqueryExpression {
    ArrayList<XTCxqueryExpression> elemContent = new ArrayList<XTCxqueryExpression>();

    /**
     * Cursor position: -1 means before the first item, and next advances it before reading.
     */
    int index = -1;

    public XTCxqueryDirElemContent() {
    }

    public void addContent(Object content) {
        if (content instanceof String) {
            String s = XTCxqueryXMLStringConverter.convert((String) content);
            // Text that converts to an empty string adds no item.
            if (!s.equals("")) {
                StringLiteral lit = new StringLiteral(s);
                elemContent.add(lit);
            }
        } else if (content instanceof XTCxqueryExpression) {
            elemContent.add((XTCxqueryExpression) content);
        } else {
            // Content of any other type is only logged and is not stored.
            XTCdiagMgr
                    .println("XTCxqueryDirElemContent [addContent] Could not recognize the following content: " + content.toString());
        }
    }

    public void initIteration() {
        index = -1;
    }

    public boolean hasMoreExpr() {
        // With two items this is true at -1, and after two calls to next the index is 1 and it is
        // false.
        return index < elemContent.size() - 1;
    }

    public XTCxqueryExpression next() {
        index++;
        // Calling next without a true hasMoreExpr first runs past the end and makes get throw
        // IndexOutOfBoundsException.
        return elemContent.get(index);
    }

    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        // Each item is replaced by whatever its normalize returns, which may be a different
        // object. The parent links are therefore set on the new list, after it has replaced the
        // old one.
        ArrayList<XTCxqueryExpression> tmp = new ArrayList<XTCxqueryExpression>(
                elemContent.size());
        for (XTCxqueryExpression expr : elemContent) {
            tmp.add(expr.normalize(context));
        }
        elemContent = tmp;
        for (XTCxqueryExpression expr : elemContent) {
        	expr.setParent(this);
        }
        return this;
    }

    public boolean isEmpty() {
        return elemContent.isEmpty();
    }

    public String toString() {
        String s = "";
        for (XTCxqueryExpression expr : elemContent) {
            s += expr.toString();
        }
        return s;
    }
}
