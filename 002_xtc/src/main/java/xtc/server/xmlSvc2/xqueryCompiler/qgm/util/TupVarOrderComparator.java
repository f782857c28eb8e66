/*
 * Orders FOR tuple variables before any others. Equal quantifiers give 0; otherwise a FOR first
 * argument gives -1, a FOR second argument gives 1, and when neither is FOR the result stays 0.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.Comparator;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class TupVarOrderComparator implements Comparator<QgmTupleVariable>
{
    public int compare(QgmTupleVariable tupleVariable1, QgmTupleVariable tupleVariable2)
    {
        int result = 0;

        if (tupleVariable1.getQuantifier() == tupleVariable2.getQuantifier())
        {
            result =  0;
        }
        else if (tupleVariable1.isFor())
        {
            result =  -1;
        }
        else if (tupleVariable2.isFor())
        {
            result =  1;
        }

        return result;
    }
}
