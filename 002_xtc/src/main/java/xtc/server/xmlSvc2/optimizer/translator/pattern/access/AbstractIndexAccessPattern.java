package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

/**
 * Abstract super class for all pattern that deal with index access operators. 
 *
 */
abstract class AbstractIndexAccessPattern extends AbstractPattern {
    
    /**
     * Sets the root to an IndexAccess pattern node, so only index access plans reach the
     * subclasses' translate methods.
     */
    public AbstractIndexAccessPattern() {
        super.setParentNode(new PatternNode(IndexAccess.class));
    }
}
