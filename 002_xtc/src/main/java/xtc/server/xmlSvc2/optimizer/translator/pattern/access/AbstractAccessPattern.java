package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

/**
 * This is the abstract super class of all pattern that deal
 * with an access operator in their parent node.
 * <p>
 * If you derive from this pattern class, you do not need to define "toString" and "getRootNode()"
 * since these functions are implemented for all classes in the access package.
 */
public abstract class AbstractAccessPattern  extends AbstractPattern {

    /**
     * Beware, this constructor sets the parentNode so the "getRootNode()" function
     * of the AbstractPattern will return the AbstractAccess operator as root of the pattern.
     */
    public AbstractAccessPattern() {
        
        // Uses the Access class itself as the pattern node, so the pattern root matches any Access
        // plan operator regardless of which concrete translate method later accepts or rejects it.
        super.setParentNode(new PatternNode(Access.class));        
    }           
}
