/*
 * Orders tuple variables by ascending id. Example: ids 3 and 7 give -1, and equal ids give 0.
 * Comparing instead of subtracting avoids overflow for extreme id values.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.Comparator;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class TupVarIdComparator implements Comparator<QgmTupleVariable>
{
    public int compare(QgmTupleVariable tupleVariable1, QgmTupleVariable tupleVariable2)
    {
        int result = 0;
        
        if (tupleVariable1.getId() == tupleVariable2.getId())
        {
            result =  0;
        }
        else if (tupleVariable1.getId() < tupleVariable2.getId())
        {
            result =  -1;
        }
        else
        {
            result =  1;
        }
        
        return result;
    }

}
