/*
 * Turns a logical IndexAccess plan whose chosen implementation is PathIndexScan into a
 * PalPathIndexScan operator. The index access's path expression is rendered for the path synopsis,
 * and that string fetches the PCR set. The optional predicate is converted into a PAL expression,
 * and the index definition supplies the index id and clustering flag. The finished scan is pushed
 * onto the TranslationContext and the plan is marked translated; a plan that fails either check is
 * left untouched.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;

/**
 * This pattern is responsible to translate a logical index access operator to a physical 
 * path index scan operator during the translation phase.
 * <p>
 */
public final class IndexAccessToPathIndexScanPattern extends AbstractIndexAccessPattern {
    
    /**
     * Check whether the pattern matches and transform to a pathIndexScan if possible.
     * 
     * @throws TranslationException
     */
    @Override
    protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> currentPlanSolution) throws TranslationException {
        
        PalTupleGenerator indexScan = null; 
        Set pcrSet = null;
        
        // Both checks must hold (an IndexAccess whose implementation type is PathIndexScan);
        // otherwise nothing is pushed and the plan stays untranslated.
        if (plan instanceof IndexAccess) {
            // check matched pattern
            if(plan.getImplementation().getOperatorType() == PhysicalOperator.PathIndexScan) 
            {
            
                try {
                                    
                    // get necessary elements to check pattern
                    IndexAccess pathAccess = (IndexAccess) plan;
                    SingleIdxDefinition idxDefinition = pathAccess.getSingleIdxDef();
                    Locator locator = pathAccess.getLocator();
                    XTCtransaction ta = context.getXQueryContext().getTransaction();                    
                    
                    DictionaryMgr dictMgr = (context.getXQueryContext()).getMetaDataMgr().getDictionaryMgr();                    
                    // This synopsis form of the path is only used as the key for the PCR lookup
                    // below; the scan constructor later gets the plain toString form of the same
                    // path expression.
                    String xpath = pathAccess.getPathExpr().getPathForPathSynopsis(ta, locator, dictMgr);
                    
                    //availablePcrs - pcrs available for the path defined by idx
                    pcrSet = locator.getPathSynopsisMgr().getPCRsForPath(ta, locator, xpath);
                    
                    // if there is a predicate assign it
                    PalExpression predicate = null;
                    if(pathAccess.getPredicate() != null) {
                        // The predicate is transformed with a null tuple generator, so it is built
                        // without binding to an input operator.
                        predicate = pathAccess.getPredicate().transform(context.getXQueryContext(), (PalTupleGenerator)null);
                    }
                    
                    // The final argument is true only when the index definition's clustering is
                    // SPLID; any other clustering passes false.
                    indexScan = new PalPathIndexScan( 	context.getXQueryContext(),
                    									pathAccess.getLocator(),
                    									idxDefinition.getIDasInt(),
                                                        pathAccess.getPathExpr().toString(),
                    									pcrSet,
                    									predicate,
                    									idxDefinition.getClustering() == IndexBuilder.Clustering.SPLID 
                                                        ? true 
                    											: false);
                    
                    // The new scan is hashed for this plan through TranslatorHelp, as the other
                    // access patterns do before pushing their operator.
                    TranslatorHelp.hashTupleGenerator(context, plan, indexScan);
                    
                    if(indexScan == null) {
                        return;
                    }                    
                    
                    // Pushing the scan comes before marking the plan translated, so a plan marked
                    // translated always has its operator on the context.
                    context.push(indexScan);
                    plan.setTranslated(true);
                    
                } catch (XTCexception e) {
                    // An XTCexception from the metadata lookups, predicate transform or scan
                    // construction is rethrown wrapped, leaving the plan unmarked.
                    throw new TranslationException(e);
                }               
            }
        }
        return;
    }    
}
