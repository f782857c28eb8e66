package xtc.server.xmlSvc2.optimizer.implMgr;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * The implementation of an operator to perform this operation.
 * 
 */
public final class ImplementationImpl implements Implementation {

    /**
     * The details about which physical operator(s) perform the operation.
     */
    private PhysicalOperator operator;

    /**
     * The details about what sort of implementation this is.
     */
    private Type type;

    /**
     * The details about the index.
     */
    private SingleIdxDefinition indexDefinition = null;

    /**
     * Creates a new implementation.
     * 
     * @param opDetails
     *            the Physical Operators which perform the Operation.
     * @param implDetails
     *            The details about what sort of implementation this is.
     */
    ImplementationImpl(PhysicalOperator opDetails, Type implDetails) {
        // The index definition stays null for this constructor. Only the three-argument form sets
        // it.
        super();
        this.operator = opDetails;
        this.type = implDetails;
    }

    /**
     * Creates a index-implementation
     * 
     * @param opDetails
     * @param implDetails
     * @param indexDefinition
     */
    public ImplementationImpl(PhysicalOperator opDetails, Type implDetails,
            SingleIdxDefinition indexDefinition) {
        // Delegates so that the operator and the type are set in one place, then records the index
        // used by this implementation.
        this(opDetails, implDetails);
        this.indexDefinition = indexDefinition;
    }

    public String getName() {
        // The name is derived from the operator's string form, so two implementations with the
        // same operator share a name.
        return this.operator.toString();
    }

    public PhysicalOperator getOperatorType() {
        return this.operator;
    }

    /**
     * @return Returns the implementationDetails.
     */
    public Implementation.Type getType() {
        return this.type;
    }

    /**
     * @return Returns the index-definition.
     */
    public SingleIdxDefinition getIndexDefinition() {
        return this.indexDefinition;
    }
}
