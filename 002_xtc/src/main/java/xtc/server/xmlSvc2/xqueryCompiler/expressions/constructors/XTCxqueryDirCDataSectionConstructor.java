/*
 * Represents a direct CDATA section in a query. The constructor keeps only the text between the
 * delimiters, normalize runs that text through the XML string converter, and the static type is a
 * fixed item type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

public class XTCxqueryDirCDataSectionConstructor extends XTCxqueryAbstractNonCoreExpression implements
        XTCxqueryExpression {
    private String cdata;

    /**
     * The argument must include both delimiters and be at least twelve characters long, or the
     * substring call throws StringIndexOutOfBoundsException.
     */
    public XTCxqueryDirCDataSectionConstructor(String cdata) {
        this.cdata = cdata;
        // strip the leading "<![CDATA[" and the trailing "]]>"
        this.cdata = this.cdata.substring(9, cdata.length() - 3);
    }

    public XTCxqueryExpression normalize(XTCxqueryContext context)
            throws XTCexception {
        // The stored text is replaced by its converted form, so a second call converts the already
        // converted text again.
        cdata = XTCxqueryXMLStringConverter.convert(cdata);
        return this;
    }

    public XTCxqueryType getStaticType(XTCxqueryContext context) {
        return new XTCxqueryItemType(10);
    }

    public String toString() {
        return "<![CDATA[\n" + cdata + "\n]]>\n";
    }
}
