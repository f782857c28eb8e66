package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAttributeNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This class is responsible for the translation of an access operator
 * that has to access all attributes of the document. 
 * 
 * For example the pattern matches an access operation that computes
 * //@xsi 
 */
public class AttributeSequenceAccessPattern  extends AbstractAccessPattern {
    
    @Override
    protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> currentPlanSolution) throws TranslationException {
        
        // A plan already translated by another pattern is left alone, so at most one PAL operator
        // is pushed per plan.
        if (plan.isTranslated()) {
            return;
        }
 
        // The cast assumes the root node only matches Access plans; any other Plan here would
        // throw ClassCastException.
        Access access = (Access) plan;    
       
        if (access.getAccessType() != Access.AccessType.SEQUENCE) {
            return;
        }

        if (access.isAttributeSequenceAccess() == false) {
            return;
        }

        // Index-backed sequence accesses are left to the index access patterns; this pattern only
        // builds a document scan plus attribute navigation.
        if (PhysicalOperator.ContentIndexScan == access.getImplementation().getOperatorType()) {
            return;
        }

        if (PhysicalOperator.CasIndexScan == access.getImplementation().getOperatorType()) {
            return;
        }
        
        /* TODO add integration of this functionality
        Document Access 
        Root-access 
           DocScan 
        NavigationalSequence access (//title //@xsi ...)
        Tag-Indexscan 
        PathIdxScan, CONTENT-INDEX 
        Cas-Indexscan 
        */
        
      //pattern has been matched

        QgmExpression selPredicate = null;
        
        if (access.getPredicate() != null) {
            selPredicate = access.getPredicate();
        }
        
        // A sorting specification is rejected outright rather than ignored, so a sorted attribute
        // sequence fails translation instead of yielding unsorted output.
        if (access.getSortingSpecification() != null) {
            // done by access operator
            throw new TranslationException("AttributeSequenceAccessPattern Sorting not allowed on access operator");
        }
        
        // A projection specification is accepted but not yet added to the PAL plan.
        if (access.getProjectionSpecification() != null) {
            // done by access operator 
            // TODO add projection to pal plan
        }
                
        // select from access, if not --> create select pal
        NodeTest nodeTest = access.getNodeTest();
        
        // The same node test goes to the document scan and to the attribute navigation, so both
        // filter on the same name.
        PalDocumentPartitionScan palDocument = new PalDocumentPartitionScan(context.getXQueryContext(), access.getLocator(), nodeTest);
        PalAttributeNavigationalOperator attributeAccessOperator = new PalAttributeNavigationalOperator(context.getXQueryContext(), nodeTest, palDocument);
        
        // The tuple generator is registered before any select is stacked on it, so the registered
        // operator stays the attribute navigation, not the select.
        TranslatorHelp.hashTupleGenerator(context, access, attributeAccessOperator);
        
        PalAbstractOperator palPlan = attributeAccessOperator;
        
        try {
            
            // Without a predicate the navigation operator itself is pushed; with one, a select
            // wraps it and the navigation is passed again as its tuple source.
            if (selPredicate!= null && palPlan != null) {
                palPlan = new PalSelectOperator(context.getXQueryContext(), selPredicate, palPlan, attributeAccessOperator, true);    
            }
            
        } catch (XTCexception e) {
            throw new TranslationException(e);
            
        }
        
        context.push(palPlan);
        
        plan.setTranslated(true);
        return;
        
    }  
}
