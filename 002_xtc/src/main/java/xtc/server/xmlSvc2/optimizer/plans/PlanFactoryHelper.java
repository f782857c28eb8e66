/*
 * Builds helper plans that go around QGM operators. injectSort gives a group-by a Sort over the
 * columns of its nest references. injectProjectDdoSort gives group-by and unnest operators a
 * Project, an optional DistinctDocOrder and an optional Sort, in that list order. Node and
 * qualifying sequence accesses get an optional Project and an optional DistinctDocOrder. Each
 * helper plan asks the implementation manager for its implementation and rethrows a missing one as
 * StateCreationException. Null is returned when the operator kind does not apply.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

public class PlanFactoryHelper {

    public static Sort injectSort(QgmOperator operator) throws XTCexception, StateCreationException {
        // A group by gets a sort over the projection masks of its nest references
        if (operator instanceof QgmGroupByOp) {
            QgmGroupByOp groupBy = (QgmGroupByOp)operator;
            QgmTupleVariable tv = groupBy.getTupleVariables().get(0);

            int tupleSize = tv.getInput().getProjectionSpecification().getTupleSize(true);
            QgmProjectionSpecification projSpec = groupBy.getProjectionSpecification();
            QgmNestingSpecification nestSpec = groupBy.createAndGetNestingSpecification();

            // Array of the columns to sort by
            int[] columnMask = new int[nestSpec.getNestRefs().size()];
            int i = 0;
            for (Iterator<QgmTupleVariableRef> itr = nestSpec.getNestRefs().iterator(); itr.hasNext(); i++) {
                QgmTupleVariableRef tvRef = itr.next();
                columnMask[i] = tvRef.getProjectionMask();
            }

            Sort sort = new Sort(operator.getId(), columnMask);
            try {
                // Unlike PlanFactory, a single implementation is requested directly rather than
                // picking from alternatives.
                sort.setImplementation(ImplementationManagerFactory.newInstance().getImplementation(sort));
            } catch (MissingImplementationException e) {
                throw new StateCreationException(e);
            }
           
            return sort;
        }
        return null;
    }

    /**
     * Injects projection, distinct-doc-order and sort plans if needed.
     */
    public static ArrayList<Plan> injectProjectDdoSort(QgmOperator operator) throws XTCexception, StateCreationException {
        if (operator instanceof QgmGroupByOp) {
            QgmGroupByOp groupByOp = (QgmGroupByOp)operator;
            QgmProjectionSpecification projectionSpecification = groupByOp.getProjectionSpecification();
            int tupleSize = projectionSpecification.getTupleSize(true);
            // A single-column tuple gets an extra true literal added to the group-by's projection
            // specification before the plans are built.
            if (tupleSize == 1) {
                // A single-column tuple gets an additional boolean output expression
                projectionSpecification.addOutputExpression(new BooleanLiteral(true));
            }
            return createPlans(groupByOp, projectionSpecification);

        } else if (operator instanceof QgmUnnestOp){
            QgmUnnestOp unnestOp = (QgmUnnestOp)operator;
            return createPlans(operator, unnestOp.getProjectionSpecification());
       
        } else if (operator instanceof QgmAccessOp) {
            QgmAccessOp accessOp = (QgmAccessOp)operator;
            // A sequence access qualifies only when isSequenceAccess also holds. Document accesses
            // fall through and return null.
            if ((accessOp.getAccessType() == QgmAccessOp.AccessType.SEQUENCE && 
                 accessOp.isSequenceAccess()) || accessOp.getAccessType() == QgmAccessOp.AccessType.NODE) {
                // Only sequence and node accesses get a projection and ddo

                QgmProjectionSpecification projectionSpecification = accessOp.getProjectionSpecification();
               
                // Without a projection specification the method returns null. Otherwise it returns
                // a list, which is empty when neither a projection nor a ddo applies.
                if (projectionSpecification != null) {
                    ArrayList<Plan> planArray = new ArrayList<Plan>();
                   
                    // If output expressions size is greater than zero, create projection
                    if (projectionSpecification.getOutputExpressions().size() > 0) {
                        Project project = createProjection(accessOp, projectionSpecification);
                        if (project != null) {
                            planArray.add(project);
                        }
                    }
                   
                    DistinctDocOrder ddo = createDDO(accessOp, planArray, projectionSpecification);
                    if (ddo != null) {
                        planArray.add(ddo);
                    }
                    return planArray;
                }
            }
        }
        return null;
    }
    
    private static ArrayList<Plan> createPlans(QgmOperator operator, QgmProjectionSpecification projectionSpecification) throws XTCexception, StateCreationException {
        ArrayList<Plan> planArray = new ArrayList<Plan>();

        Project project = createProjection(operator, projectionSpecification);
        // Group-by and unnest always get a projection, placed first in the list.
        planArray.add(project);
       
        // Create ddo operator for filtering
        DistinctDocOrder ddo = createDDO(operator, planArray, projectionSpecification);
        if (ddo != null) {
            planArray.add(ddo);
        }
       
        // Sort only if the projection has an output ordering
        Sort sorter = createSort(operator, planArray, projectionSpecification);
        if (sorter != null) {
            planArray.add(sorter);
        }
       
        return planArray;
    }    
    
    private static Sort createSort(QgmOperator operator,
                                   ArrayList<Plan> planArray, QgmProjectionSpecification projectionSpecification) throws StateCreationException {
        Sort sorter = null;

        // The sort columns come from the projection's output ordering; without one, no sort is
        // built.
        if (projectionSpecification.hasOutputOrdering()) {
            sorter = new Sort(operator.getId(), projectionSpecification.getOutputOrdering());
        }
        if (sorter != null) {
            try {
                sorter.setImplementation(ImplementationManagerFactory.newInstance().getImplementation(sorter));
            } catch (MissingImplementationException e) {
                throw new StateCreationException(e);
            }
        }
        return sorter;
    }

    private static DistinctDocOrder createDDO(final QgmOperator operator,
                                              ArrayList<Plan> planArray,
                                              QgmProjectionSpecification projectionSpecification) throws XTCexception, StateCreationException {
        DistinctDocOrder ddo = null;

        // A ddo is needed when context size, context position or distinct document order is
        // required by the projection.
        if (projectionSpecification.getContextSize() ||
            projectionSpecification.getContextPosition() ||
            projectionSpecification.getDistinctDocOrder()) {
           
            ddo = new DistinctDocOrder(operator.getId(), projectionSpecification);
        }
        if (ddo != null) {
            try {
                ddo.setImplementation(ImplementationManagerFactory.newInstance().getImplementation(ddo));
            } catch (MissingImplementationException e) {
                throw new StateCreationException(e);
            }
        }
        return ddo;
    }

    private static Project createProjection(QgmOperator operator, QgmProjectionSpecification projectionSpecification) throws XTCexception, StateCreationException {
        Project project = new Project(operator.getId(), projectionSpecification);
       
        try {
          project.setImplementation(ImplementationManagerFactory.newInstance().getImplementation(project));
        } catch (MissingImplementationException e) {
            throw new StateCreationException(e);
        }
        return project;
    }
}
