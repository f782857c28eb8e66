/*
 * Base class for patterns matching StructuralJoin plan nodes: its constructor registers a
 * PatternNode for StructuralJoin as the pattern's parent node.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public abstract class AbstractStructJoinPattern extends AbstractPattern {
    public AbstractStructJoinPattern() {
        super.setParentNode(new PatternNode(StructuralJoin.class));
    }
}
