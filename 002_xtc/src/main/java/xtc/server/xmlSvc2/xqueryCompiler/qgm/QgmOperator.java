package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * Common contract for query graph operators: tuple variables they own, attached projection,
 * sorting and predicate specifications, correlation, plan generation and rewrite hooks.
 */
public interface QgmOperator extends QgmVertex {

    public abstract int getId();

    /**
     * Sets the tuple variable that contains this operator, as distinct from the tuple variables
     * the operator owns.
     */
    public abstract void setContainingTupleVariable(QgmTupleVariable aTupVar)
            throws XTCexception;

    public abstract void addTupleVar(QgmTupleVariable aNewTupVar)
            throws XTCexception;

    public abstract void removeTupleVar(QgmTupleVariable aExcludeTupVar)
            throws XTCexception;

    public abstract QgmTupleVariable getContainingTupleVariable()
            throws XTCexception;

    public abstract QgmTupleVariable getLastTupleVariable() throws XTCexception;

    public abstract QgmTupleVariable getFirstTupleVariable()
            throws XTCexception;

    /**
     * Index i selects among the operator's own tuple variables, in the order returned by
     * getTupleVariables.
     */
    public abstract QgmTupleVariable getTupleVariable(int i)
            throws XTCexception;

    public abstract ArrayList<QgmTupleVariable> getTupleVariables()
            throws XTCexception;

    /**
     * Counts the operator's own tuple variables.
     */
    public abstract int getNoOfTupleVariables() throws XTCexception;

    public abstract void setProjectionSpecification(
            QgmProjectionSpecification aProjSpec) throws XTCexception;

    /**
     * Unlike getProjectionSpecification, this form names creation, so callers may use it where
     * none has been attached yet.
     */
    public abstract QgmProjectionSpecification createAndGetProjectionSpecification()
            throws XTCexception;

    public abstract QgmProjectionSpecification getProjectionSpecification()
            throws XTCexception;

    public abstract void setSortingSpecification(
            QgmSortingSpecification aSortSpec) throws XTCexception;

    public abstract QgmSortingSpecification getSortingSpecification()
            throws XTCexception;

    /**
     * The setter takes a QgmOperator while the getter returns a QgmExpression, so callers cannot
     * assume the same type round-trips.
     */
    public abstract void setPredicate(QgmOperator aPredicate)
            throws XTCexception;

    public abstract QgmExpression getPredicate() throws XTCexception;

    public abstract void setCorrelatedInput(QgmTupleVariable aSourceTv)
            throws XTCexception;

    /**
     * The second form also records which correlation term of the source tuple variable is used.
     */
    public abstract void setCorrelatedInput(QgmTupleVariable aSourceTv,
                                            int aCorrTermId) throws XTCexception;

    public abstract QgmTupleVariable getCorrelatedInput() throws XTCexception;

    /**
     * Projection mask of the correlated input, in the same mask space used by the tuple variable
     * references.
     */
    public abstract int getCorrelatedInputMask() throws XTCexception;

    // a convenience function to encapsulate handling of detached couplings
    public abstract void detachFrom(QgmTupleVariable aTupVar,
                                    boolean swapChildId) throws XTCexception;

    /**
     * Tells whether seqToItemConversion applies to this operator.
     */
    public abstract boolean isSeqToItemConvertible();

    public abstract boolean isBooleanExpression();

    // some QgmOperators may only deal with generating a single item while they
    // are embedded into a tuple variable expecting a sequence; this method 
    // wraps the necessary functionality to perform the conversion
    public abstract QgmOperator seqToItemConversion();

    // reorganize the representaion of the query 
    // this eliminates cast operators and fuses tuple variables that
    // are marked for this.
    public abstract void reorganizeTupleVariables() throws XTCexception;

    /**
     * Once true, getPlans may return an empty list for this operator.
     */
    public abstract boolean wasTransformed();

    /***************************************************************************
     * Query Plan related functionality.
     **************************************************************************/

    // returns a list of PAL operators that are best suited for performing the
    // functionality of this QgmOperator within a query execution plan
    // an empty list may be returned here if this Operator was transformed
    public abstract ArrayList<PalOperator> getPlans() throws XTCexception;

    /**
     * Supplies the PAL tuple generators this operator contributes to the plan.
     */
    public abstract ArrayList<PalTupleGenerator> getTupleGenerators()
            throws XTCexception;

    /***************************************************************************
     * Rewrite related functionality.
     **************************************************************************/

    // returns the first sub-plan opening split operator encounterd when
    // traversing down this QGM operator's consumers; if the termination
    // condition of reaching the closing merge operator has been met this
    // consumer is skipped;
    // this function is used to wrap several operators into a properly paraleled
    // query plan
    public abstract QgmSplitOp getOpeningSplitOperator() throws XTCexception;

    /**
     * Records the split operator that opens the sub-plan containing this operator.
     */
    public abstract void setOpeningSplitOperator(QgmSplitOp aSplitOp)
            throws XTCexception;

    /**
     * Marks the point where getOpeningSplitOperator stops descending.
     */
    public abstract boolean isClosingMergeOperator() throws XTCexception;

    /**
     * Flag kept per operator; rewrites read and set it through these two methods.
     */
    public abstract boolean isHtjConsumed();

    public abstract void setHtjConsumed(boolean newValue);

    /***************************************************************************
     * Dot related functionality for generating a graph representation of the
     * query.
     **************************************************************************/

    public abstract String toDotString(String indent, DotTranslationContext ctx);

    /***************************************************************************
     * Equivalence support.
     **************************************************************************/

    @Override
    public abstract boolean isEqual(Matchable aDest) throws XTCexception;

}
