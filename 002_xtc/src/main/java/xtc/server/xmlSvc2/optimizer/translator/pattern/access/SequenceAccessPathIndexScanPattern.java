/*
 * Turns a sequence access plan node whose chosen implementation is a path index scan into a chain
 * of physical operators and pushes the top of that chain onto the translation context. It resolves
 * the node test to a path, looks up the matching path class references (PCRs) in the path
 * synopsis, and builds a PalPathIndexScan over the plan's index. That scan is then wrapped, in
 * order, by an optional select, an optional projection and an optional DdoCpCs operator. Plans
 * that do not match return without being marked translated, so another pattern can take them.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessPathIndexScanPattern extends AbstractAccessPattern {

    @Override
    protected void translate(Plan plan, TranslationContext ctx,
                             ArrayList<Plan> children) throws TranslationException {
        // Skipping plans that are already translated keeps a plan reached twice from pushing a
        // second operator.
        if (plan.isTranslated()) return;

        Access access = (Access) plan;

        // Returning here without setting the translated flag leaves the plan for another access
        // pattern; attribute sequences are left to other patterns as well.
        if (access.getAccessType() != Access.AccessType.SEQUENCE) return;
        if (access.isAttributeSequenceAccess()) return;

        if (access.getImplementation().getOperatorType() != PhysicalOperator.PathIndexScan) return;

        QgmExpression predicate = null;
        QgmProjectionSpecification projectionSpecification = null;

        if (access.getPredicate() != null)
            predicate = access.getPredicate();

        // No sort operator is built in this chain, so a requested sorting is rejected rather than
        // ignored.
        if (access.getSortingSpecification() != null)
            throw new TranslationException("SequenceAccessEidxScanPattern Sorting not allowed on access operator");

        if (access.getProjectionSpecification() != null)
            projectionSpecification = access.getProjectionSpecification();

        /* check the node test
         */
        String elementName = null;
        NodeTest nt = access.getNodeTest();
        // Only name tests and element tests give a name; any other node test leaves elementName
        // null, which selects the wildcard path below.
        if (nt instanceof XTCxqueryNameTest)
            elementName = ((XTCxqueryNameTest) nt).getName();
        else if (nt instanceof XTCxqueryElementTest)
            elementName = ((XTCxqueryElementTest) nt).getElementName();


        PalPathIndexScan indexScan = null;
        PalAbstractOperator father = null;

        try {
            Locator parent = access.getLocator();
            XTCtransaction ta = ctx.getXQueryContext().getTransaction();
            
            String path = "//" + (elementName==null?"*":Integer.valueOf(parent.getDictionary().getVocabularyController().translate(ta,elementName)));
            // The PCRs are resolved once here and handed to the scan, which uses them to pick the
            // index entries for this path.
            Set<Integer> pcrs = parent.getPathSynopsisMgr().getPCRsForPath(ta,parent,path);
            
            SingleIdxDefinition cidx = access.getImplementation().getIndexDefinition();
            
            PalExpression palPred = null;
            // The predicate is transformed into a PAL expression with no tuple generator and
            // passed into the scan itself; the untransformed predicate is also used for the select
            // operator below.
            if (access.getPredicate() != null)
            	palPred = access.getPredicate().transform(ctx.getXQueryContext(),(PalTupleGenerator) null);
            
            // The last argument is true only when the index definition is clustered by SPLID.
            indexScan = new PalPathIndexScan(ctx.getXQueryContext(),access.getLocator(),cidx.getIDasInt(),"//"+elementName,pcrs,palPred,
            		cidx.getClustering() == IndexBuilder.Clustering.SPLID?true:false);            
            // Registers the scan for this plan in the context, as SetPattern does for its
            // operator.
            TranslatorHelp.hashTupleGenerator(ctx, plan, indexScan);
            father = indexScan;

            // children nodes are to be inserted as parent on top of current father node
            // always exactly only one child (tree!)
            if (predicate != null && father != null)
                father = new PalSelectOperator(ctx.getXQueryContext(), predicate, father, indexScan, true);

            if (projectionSpecification != null) {

                // A projection operator is added only when there are output expressions; each
                // wrapper takes the current father as input and indexScan as its tuple generator.
                if (projectionSpecification.getOutputExpressions().size() > 0)
                    father = new PalProjectOperator(ctx.getXQueryContext(), projectionSpecification, father, indexScan, true);

                // Context size, context position or distinct document order each need the DdoCpCs
                // operator, which also receives the reverse-axis flag of the access.
                if (projectionSpecification.getContextSize() ||
                        projectionSpecification.getContextPosition() ||
                        projectionSpecification.getDistinctDocOrder()) {
                    father = new PalDdoCpCsOperator(ctx.getXQueryContext(), projectionSpecification, father, access.isReverseAxis());
                }
            }
        } catch (XTCexception e) {
            // Failures from the dictionary, the path synopsis or operator construction surface as
            // a TranslationException with the cause kept.
            throw new TranslationException("Error while creating the physical operators", e);
        }

        if (father == null) {
            throw new TranslationException("Could not provide a valid mapping");
        }

        // The outermost operator is pushed so that the parent pattern can pop it as its input.
        ctx.push(father);
        plan.setTranslated(true);
    }
}
