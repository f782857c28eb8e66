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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * A Mapping Pattern for PALscans which are based on Accessoperators<br> 
 * These Accessoperators contain GenericIndices at the ElLevel and will
 * be substituted by PALelidxpartitionscan.<br>
 * 
 * Accessoperator stores following information
 * {@link xtc.server.xmlSvc2.optimizer.plans.Access.AccessType}<br>
 * Only the Sequence type is handled:<br>
 * <ul>
 * <li>Sequence<br>
 * 	this pattern maps ElementIndexScan -> PalElidxpartitionscan<br>
 * 	<br>
 * <li>NodeTest {@link NodeTest}<br>
 * 	The element name is taken from an XTCxqueryNameTest or an
 * 	XTCxqueryElementTest
 *  <br>
 * <li>Predicate {@link QgmExpression}<br>
 * 	If present, it is added to the Tree as a selection<br>
 * 	<br>
 * <li>SortingSpecification<br>
 * 	Not allowed on this access operator; an exception is thrown if present<br>
 * 	<br>
 * <li>ProjectionSpecification {@link QgmProjectionSpecification}<br>
 * 	If present, projection and DdoCpCs operators are added
 * 	<br>
 * <li>reverseAxis<br>
 * 	This is passed on to the PalDdoCpCsOperator
 * </ul>
 * 
 * @see Access
 * @see NodeTest
 * @see QgmExpression
 * @see QgmProjectionSpecification
 */
public class SequenceAccessEidxScanPattern extends AbstractAccessPattern{

	@Override
	protected void translate(Plan matchedPlan, TranslationContext context, ArrayList<Plan> alreadyMappedPlans) throws TranslationException {
		// An already translated plan is skipped so its operators are not pushed twice.
		if (matchedPlan.isTranslated())
			return;

		Access accessPlan = (Access)matchedPlan; 

		// Only non-attribute sequence accesses implemented as an ElementIndexScan are handled
		// here.
		if(accessPlan.getAccessType() == Access.AccessType.SEQUENCE && ! accessPlan.isAttributeSequenceAccess()
				&& accessPlan.getImplementation().getOperatorType() == PhysicalOperator.ElementIndexScan) {
			QgmExpression translationExpr = null;
			PalElIdxPartitionScan pTemp = null;
			QgmProjectionSpecification projectionSpec = null;

			if(accessPlan.getPredicate()!=null) 
				translationExpr = accessPlan.getPredicate();
			// Sorting cannot be pushed into the element index scan, so its presence aborts
			// translation.
			if(accessPlan.getSortingSpecification()!=null) 
				throw new TranslationException(
						"SequenceAccessEidxScanPattern Sorting not allowed on access operator");
			if(accessPlan.getProjectionSpecification()!=null)
				projectionSpec = accessPlan.getProjectionSpecification();

			String name = null;

			
			NodeTest nt = accessPlan.getNodeTest();
			// The element name comes from a name test or an element test; any other node test
			// leaves it null, which is passed on unchanged to the scan.
			if(nt instanceof XTCxqueryNameTest)
				name = ((XTCxqueryNameTest)nt).getName();
			else if(nt instanceof XTCxqueryElementTest)
				name = ((XTCxqueryElementTest)nt).getElementName();
			

			Locator path = accessPlan.getLocator();
			pTemp = new PalElIdxPartitionScan(
					context.getXQueryContext(),
					path, 
					name, 
					accessPlan.getImplementation().getIndexDefinition()
			);
			// The scan is registered for this plan before any wrapping operators are added.
			TranslatorHelp.hashTupleGenerator(context, matchedPlan, pTemp);

			PalAbstractOperator palOp = pTemp;
			try{
				// The selection goes directly over the scan, under projection and DdoCpCs, so the
				// predicate is evaluated on scan tuples.
				if ( translationExpr != null && palOp != null )
					palOp = new PalSelectOperator(context.getXQueryContext(),translationExpr, palOp, pTemp, true);

				if(projectionSpec != null){
					if(projectionSpec.getOutputExpressions().size()>0)
						palOp = new PalProjectOperator(context.getXQueryContext(),projectionSpec,palOp,pTemp, true);

					if ( projectionSpec.getContextSize() || projectionSpec.getContextPosition() || projectionSpec.getDistinctDocOrder() )
						palOp = new PalDdoCpCsOperator(context.getXQueryContext(),projectionSpec,palOp,accessPlan.isReverseAxis());
				}
			}catch(XTCexception ex){
				throw new TranslationException("Error while creating the physical operators",ex);
			}
			
			// A null operator is refused so nothing null is pushed and the plan is not marked
			// translated.
			if ( palOp == null ) {
				throw new TranslationException("Could not provide a valid mapping");
			}

			context.push(palOp); 
			matchedPlan.setTranslated(true);	
		}
	}
}
