package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocumentAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * Pattern to translate an access element that accesses a document or a collection. 
 *
 */
public class DocCollAccessPattern extends AbstractAccessPattern {
    
    @Override
    protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> currentPlanSolution) throws TranslationException {
        
        PalString uri = null;
        // Unlike the other access patterns this one checks the type instead of casting, and does
        // not skip plans that are already translated.
        if (!(plan instanceof Access)) {
            return;
        }
        
        // check matched pattern
        Access access = (Access)plan;       
        // Only a bare collection access matches; any predicate, sort or projection leaves the plan
        // for other patterns.
        if (!isCollectionAccess(access)) {
            return;
        }
        
        // create document access operator
        uri = access.getEvaluatedName();
        // Only the evaluated name reaches the operator, so this is correct only because
        // isCollectionAccess rejected predicates, sorting and projection.
        context.push(new PalDocumentAccessOperator(context.getXQueryContext(), uri));
        
        plan.setTranslated(true);
        return; 
    }
    
    /**
     * @param access Access operator to check for properties of a collection access.
     * 
     * @return Returns true if the access element only accesses a collection.
     */
    private boolean isCollectionAccess(Access access) {
        
        if(access.getPredicate() != null) {
            return false;
        }
        if(access.getSortingSpecification() != null) {
            return false;
        }
        if(access.getProjectionSpecification() != null) {
            return false;
        }
        
        return access.isCollectionAccess();
    }
    
}
