package xtc.server.xmlSvc2.optimizer.implMgr;

import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * The implementation-manager manages different implementations for {@link Plan}
 * -operations.
 * 
 * 
 */
public interface ImplementationManager {

    /**
     * Returns the most suitable {@link Implementation} for the given operation.
     * 
     * {@see Implementation}.
     * 
     * @param plan
     *            representing the operation, an implementation is needed for.
     * @return Implementation for this operation.
     * @throws MissingImplementationException
     *             if no suitable implementation could be found.
     */
    Implementation getImplementation(Plan plan)
            throws MissingImplementationException;

    /**
     * Returns all {@link Implementation}-alternateives to perform a operation.
     * While another estimation algorithm has to be used, this method returns
     * all possible implementations.
     * 
     * {@see Implementation}.
     * 
     * @param plan
     *            representing the operation, an implementation is needed for.
     * @param context
     *            the context of the compilation-process.
     * @return all Implementations for this operation.
     * @throws MissingImplementationException
     *             if no suitable implementation could be found.
     */
    List<Implementation> getAlternatives(Plan plan, XTCxqueryContext context)
            throws MissingImplementationException;

    /**
     * Returns the definition of a path index, if one exists.
     * 
     * @param context
     * @param document
     * @param pathExpression
     * @return
     */
    SingleIdxDefinition indexAvailable(XTCxqueryContext context,
            Locator document, SimplePathExpr pathExpression);

    /**
     * Checks if a value indexDefinition for an element is available.
     * 
     * @param forValue
     *            whether to search for exactMatch-indexes.
     * @return the definition, if yes; null otherwise.
     */
    SingleIdxDefinition isContentIndexAvailable(XTCxqueryContext context,
            Locator document, boolean forValue);

    /**
     * Checks if a CAS-Index is available.
     * 
     * @param context
     * @param document
     * @param forValue
     * @param element
     * @return
     */
    boolean isCasIndexAvailable(XTCxqueryContext context, Locator document,
            boolean forValue, String element);
}
