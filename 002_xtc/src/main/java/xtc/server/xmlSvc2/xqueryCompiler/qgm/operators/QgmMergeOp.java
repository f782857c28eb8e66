/*
 * Implements a select-derived query graph operator of type "merge" that gathers tuple variable
 * references into groups held by a merge specification. The merge specification is exposed as an
 * extra child for pattern matching and rewriting. References arrive one at a time through
 * addNewMergeTupVarRef, and a group closes once it holds as many references as the operator has
 * tuple variables, so the tuple variables must be in place before references are added.
 * isTrueSelectOp answers false, which lets callers tell it apart from a plain select.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class QgmMergeOp extends QgmSelectOp implements QgmOperator {

    private QgmMergeSpecification mergeSpec;
    /**
     * Pending group being filled; it is null between groups and is recreated by the next
     * reference.
     */
    private ArrayList<QgmTupleVariableRef> incompleteMergeRefs;

    public QgmMergeOp(QgmTranslationContext ctx) {
        super(ctx);
        super.type = "merge";

    }

    /**
     * Merge groups do not make the operator complex; only a complex projection, a predicate or a
     * sorting spec does.
     */
    public boolean isComplexMergeOperator() {
        return projectionSpec.isComplexProjSpec() || predicate != null || sortingSpec != null;
    }

    // collects refs until there is one per tuple variable, then adds them as a merge group
    public void addNewMergeTupVarRef(QgmTupleVariableRef tupVarRef) throws XTCexception {
        if (incompleteMergeRefs == null) {
            incompleteMergeRefs = new ArrayList<QgmTupleVariableRef>();
        }
        incompleteMergeRefs.add(tupVarRef);
        // With two tuple variables, the first call leaves one pending reference and the second
        // reaches size 2 and hands the list over as a group. With no tuple variables the size
        // after an add is at least 1, so no group ever closes.
        if (incompleteMergeRefs.size() == tupleVariables.size()) {
            if (mergeSpec == null) {
                mergeSpec = createAndGetMergeSpecification();
            }
            mergeSpec.addMergeGroup(incompleteMergeRefs);
            incompleteMergeRefs = null;
        }
    }

    public QgmMergeSpecification getMergeSpecification() {
        return mergeSpec;
    }

    public QgmMergeSpecification createAndGetMergeSpecification() {
        if (mergeSpec == null) {
            mergeSpec = new QgmMergeSpecification(this);
        }
        return mergeSpec;
    }

    @Override
    public ArrayList<Matchable> getChildren() throws XTCexception {
        ArrayList<Matchable> opList = super.getChildren();
        if (mergeSpec != null) {
            // The merge spec goes after the select's own children, so the positions of the
            // superclass children keep their order.
            opList.add(mergeSpec);
        }
        return opList;
    }

    @Override
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
        // Identity comparison. The new child is cast, so a replacement for the merge spec must
        // itself be a QgmMergeSpecification.
        if (mergeSpec != null && oldChild == mergeSpec) {
            mergeSpec = (QgmMergeSpecification) newChild;
            newChild.setParent(this);
        } else {
            super.replaceChild(oldChild, newChild);
        }
    }

    @Override
    public boolean isTrueSelectOp() {
        return false;
    }

}
