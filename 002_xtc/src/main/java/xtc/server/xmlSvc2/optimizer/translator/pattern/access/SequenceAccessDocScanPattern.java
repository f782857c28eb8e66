package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * A Mapping Pattern for PALscans which are based on Accessoperators<br> 
 * These Accessoperators contain GenericIndices at the DocLevel and will
 * be substituted by PALdocscan.<br><br>
 * 
 * Accessoperator stores following information
 * {@link xtc.server.xmlSvc2.optimizer.plans.Access.AccessType}<br>
 * For a DocScan only Sequence is valid<br>
 * <ul>
 * <li>Sequence<br>
 * 	this pattern maps DocumentIndexScan -> PalDocumentPartitionScan<br>
 * 	<br>
 * <li>NodeTest {@link NodeTest}<br>
 * 	This is passed on to the PalDocumentPartitionScan<br>
 * 	<br>
 * <li>Predicate {@link QgmExpression}<br>
 * 	If present, it is added to the Tree as a selection<br>
 * 	<br>
 * <li>SortingSpecification<br>
 * 	Not allowed on this access operator; an exception is thrown if present<br>
 *  <br>
 * <li>ProjectionSpecification {@link QgmProjectionSpecification}
 * <li>reverseAxis<br>
 * 	This is passed on to the PalDdoCpCsOperator
 * </ul>
 * 
 * @see Access
 * @see NodeTest
 * @see QgmExpression
 * @see QgmProjectionSpecification
 */
public class SequenceAccessDocScanPattern extends AbstractAccessPattern{

	@Override
	protected void translate(Plan matchedPlan, TranslationContext context, ArrayList<Plan> alreadyMappedPlans) throws TranslationException {
		// An already translated plan is skipped so its operators are not pushed twice.
		if (matchedPlan.isTranslated())
			return;

		Access accessPlan = (Access)matchedPlan; 

		// Only non-attribute sequence accesses implemented as a DocumentIndexScan are handled;
		// anything else leaves the plan untranslated.
		if(accessPlan.getAccessType() == Access.AccessType.SEQUENCE && ! accessPlan.isAttributeSequenceAccess()
				&& matchedPlan.getImplementation().getOperatorType() == PhysicalOperator.DocumentIndexScan) {
			QgmExpression translationExpr = null;
			PalDocumentPartitionScan pTemp = null;
			QgmProjectionSpecification projectionSpec = null;

			if(accessPlan.getPredicate()!=null) 
				translationExpr = accessPlan.getPredicate();
			// The partition scan offers no sort step, so a sorting specification aborts
			// translation instead of being ignored.
			if(accessPlan.getSortingSpecification()!=null) 
				throw new TranslationException(
						"SequenceAccessDocScanPattern Sorting not allowed on access operator");
			if(accessPlan.getProjectionSpecification()!=null)
				projectionSpec = accessPlan.getProjectionSpecification();

			NodeTest nt = accessPlan.getNodeTest();

			Locator path = accessPlan.getLocator();
			pTemp = new PalDocumentPartitionScan(context.getXQueryContext(), path, nt);
			// The scan is registered for this plan before wrapping, so the raw tuple generator is
			// what the hash table maps to.
			TranslatorHelp.hashTupleGenerator(context, matchedPlan, pTemp);

			PalAbstractOperator palOp = pTemp;
			try{
				// The selection sits directly over the scan, below projection and DdoCpCs, so the
				// predicate sees scan tuples rather than projected ones.
				if(translationExpr != null && palOp != null)
					palOp = new PalSelectOperator(context.getXQueryContext(), translationExpr, palOp, pTemp, true);

				if(projectionSpec != null){
					if(projectionSpec.getOutputExpressions().size()>0)
						palOp = new PalProjectOperator(context.getXQueryContext(),projectionSpec,palOp,pTemp, true);

					// Context size, position or distinct document order needs a PalDdoCpCsOperator
					// as the outermost operator, which also takes the axis direction.
					if ( projectionSpec.getContextSize() || projectionSpec.getContextPosition() || projectionSpec.getDistinctDocOrder() )
						palOp = new PalDdoCpCsOperator(context.getXQueryContext(), projectionSpec, palOp, accessPlan.isReverseAxis());
				}
			}catch(XTCexception ex){
				throw new TranslationException(ex);
			}

			context.push(palOp); 
			matchedPlan.setTranslated(true);
		}
	}
}
