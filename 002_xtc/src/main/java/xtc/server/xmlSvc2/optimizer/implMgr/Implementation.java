package xtc.server.xmlSvc2.optimizer.implMgr;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * An implementation describes the {@link PhysicalOperator} which performs an
 * operation.
 * 
 * 
 */
public interface Implementation {

    /**
     * Return the operator-type of this implementation.
     * 
     * @return the operator-type.
     */
    PhysicalOperator getOperatorType();

    /**
     * Return this implementation's name.
     * 
     * @return the name.
     */
    String getName();

    /**
     * Returns if this implementation is a join/access implementation.
     * 
     * @see BinaryJoin
     * @see Access
     * 
     * @return the type of this implementation.
     */
    Implementation.Type getType();

    /**
     * Returns the real Index-Definition for the Implementation.
     * 
     * @see BinaryJoin
     * @see Access
     * 
     * @return the index definition.
     */
    SingleIdxDefinition getIndexDefinition();

    /**
     * Defines the implementationDetail.
     */
    enum Type {
        /**
         * Every implementation is tagged with exactly one of these kinds, which ImplementationImpl
         * stores unchanged.
         */
        ST_JOIN, HT_JOIN, NAVIGATION, SELECT, ACCESS, INDEX_SCAN, GROUP_BY,
        SORT, PROJECT, MERGE, QUANTIFIED, REFERENCE, SPLIT, UNNEST, SET, DDO
    }

}
