package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import xtc.server.XTCexception;

/**
 * PalItems can be singleton PalTuples
 */
public interface PalItem extends PalTuple {

    /**
     * @param item algebra term to compare with
     * @return int 0 for equality, + or - as less than or greater than
     * @exception XTCexception when objects are of different types
     */
    public int compareTo(PalItem item) throws XTCexception;

}
