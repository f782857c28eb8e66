package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocumentAccessOperator;

/**
 * This class is responsible for the translation of a root access
 * of a document or collection.
 */
public class DocumentRootAccessPattern extends AbstractAccessPattern
{

    @Override
    protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> currentPlanSolution)
    {
        // Skip plans another pattern already handled so the document access operator is not pushed
        // twice.
        if (plan.isTranslated())
        {
            return;
        }

        Access access = (Access) plan;

        // The physical operator chosen earlier decides the match; the access type check below only
        // narrows it further.
        if (PhysicalOperator.DocumentRootAccess != access.getImplementation().getOperatorType())
        {
            return;
        }

        /*
         * the pattern implementation covers the following xpath expressions: 
         * /comment(/child::node()) 
         * /children::comment(.)/child::node() 
         * root( /comment/text() )"
         */
        if (access.getAccessType() != Access.AccessType.DOCUMENT && !access.isCollectionAccess())
        {
            return;
        }

        context.push(new PalDocumentAccessOperator(context.getXQueryContext(), access.getEvaluatedName()));
        plan.setTranslated(true);
        return;
    }
}
