/*
 * Iterates over the nodes of the subtree given by a DeweyID, using the node manager's scanner, and
 * yields only those that pass an optional NodeTest. With a test, hasNext does the work: it
 * advances the underlying scanner to the next match and caches it in next, so hasNext must be
 * called exactly once before each call to next. Without a test, both calls forward straight to the
 * scanner. After close, hasNext returns false and next returns null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

public class FilteredSubtreeScanner {

    private XTCnodeMgr nodeMgr; 
    private XTCtransaction transaction;
    private Locator locator;
    private NodeTest nodeTest;
    private SubtreeScanner scanner;
    
    /**
     * Match cached by hasNext for the following next call; it is used only when a NodeTest is set.
     */
    private XTCnode next = null;
    private boolean closed = false;
    
    public FilteredSubtreeScanner(XTCtransaction transaction,
            XTCnodeMgr nodeMgr, Locator locator, XTCdeweyID deweyID,
            NodeTest nodeTest)
    throws XTCexception {
        this.nodeMgr = nodeMgr;
        this.transaction = transaction;
        this.locator = locator;
        this.nodeTest = nodeTest;
        scanner = this.nodeMgr.getScanner(transaction, locator, deweyID);
    }
    
    public void close() throws XTCexception {
        // The flag makes repeated close calls close the scanner only once.
        if (!closed) {
            scanner.close();
            closed = true;
        }
    }
    
    public boolean hasNext() throws XTCexception {
        if (closed) return false;
        if (nodeTest==null) return scanner.hasNext();
        if (scanner.hasNext()) {
            next = scanner.next();
            // Non-matching nodes are skipped; reaching the end of the scan without a match reports
            // no further node.
            while (!nodeTest.evaluate(next)) {
                if (scanner.hasNext()) {
                    next = scanner.next();
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    public XTCnode next() throws XTCexception {
        if (closed) return null;
        if (nodeTest==null) return scanner.next();
        return next;
    }

}
