package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalChildElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalDescendantElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * <b>Translation of element index scan node access.</b>
 * 
 * <b>Transformation requirements</b>
 * 
 * <p>
 * <i>Matching</i> the following criteria:
 * <ul>
 * <li>The access operator is of type <code>Access.AccessType.NODE</code>.</li>
 * </ul>
 */
public class NodeAccessEidxScanPattern extends AbstractAccessPattern {

	/**
	 * Like the document scan pattern, but for plans implemented as an element index scan. The axis
	 * check is shared with NodeAccessDocScanPattern, so both patterns accept the same axis codes.
	 */
	@Override
	protected void translate(final Plan plan, final TranslationContext ctx, final ArrayList<Plan> children)
			throws TranslationException {

		if (plan instanceof Access) {

			/*
			 * Check if plan was matched to this pattern => check if the
			 * access-operator is element index scan and has been matched to a
			 * node access because these requirements specify this
			 * transformation pattern
			 */
			final Access access = (Access) plan;
			// Only element index scans with NODE access and an axis the scan operators support are
			// translated. Anything else is skipped silently and left untranslated.
			if (access.getImplementation().getOperatorType() == PhysicalOperator.ElementIndexScan
					&& access.getAccessType() == Access.AccessType.NODE
					&& NodeAccessDocScanPattern.checkAxis(access.getAxis())) {

				try {

					QgmExpression predicate = null;
					// the projection is read but not applied for node access
					QgmProjectionSpecification projection = null;

					// Get all stuff attached to access
					if (access.getPredicate() != null) {
						predicate = access.getPredicate();
					}

					// A sorting specification on the access is rejected. The resulting exception
					// is turned into a TranslationException below.
					if (access.getSortingSpecification() != null) {
						// sorting not allowed on access
						throw new XTCexception(
								"AccessTransformationPattern " + "[transform] Sorting not allowed on " + "access operator");
					}

					if (access.getProjectionSpecification() != null) {
						projection = access.getProjectionSpecification();
					}

					PalAbstractOperator result = null;

					// Create physical access operator with respect to the axis
					// attribute
					PalAbstractAxisAccessOperator rootAxisOp = null;
					// Each supported axis code maps to one element index scan operator. Codes 3
					// and 4 both use the descendant operator, and the boolean says whether the
					// self node is included.
					switch (access.getAxis()) {
					case XTCxqueryAxisStep.CHILD_STEP: // child
						rootAxisOp = new PalChildElIdxScanOperator(ctx.getXQueryContext(), access.getNodeTest(), null);
						break;
					case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: // descendant-or-self
						rootAxisOp = new PalDescendantElIdxScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null, true);
						break;
					case XTCxqueryAxisStep.DESCENDANT_STEP: // descendant
						rootAxisOp = new PalDescendantElIdxScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null, false);
						break;
					case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: // following-sibling
						rootAxisOp = new PalFollowingSiblingElIdxScanOperator(ctx.getXQueryContext(),
								access.getNodeTest(), null);
						break;
					case XTCxqueryAxisStep.FOLLOWING_STEP: // following
						rootAxisOp = new PalFollowingElIdxScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null);
						break;
					case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: // preceding-sibling
						rootAxisOp = new PalPrecedingSiblingElIdxScanOperator(ctx.getXQueryContext(),
								access.getNodeTest(), null);
						break;
					case XTCxqueryAxisStep.PRECEDING_STEP: // preceding
						rootAxisOp = new PalPrecedingElIdxScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null);
						break;
					// This branch can only be reached by codes 10 and 11. checkAxis lets them
					// through, but no element index scan operator is built for them here.
					default:
						throw new XTCexception(
								"AccessDocScanTranformationPattern [transform] " + "unsupported axis : " + access.getAxis());
					}

					result = rootAxisOp;
					// TODO do we really need this?
					TranslatorHelp.hashTupleGenerator(ctx, plan, rootAxisOp);
					// The bare scan operator is registered, not the select, because the select is
					// added afterwards.
					ctx.addAxisAccessOperator(access.getCorrelatedQgmID(), rootAxisOp);

					// Add select if predicate is attached
					if (predicate != null && result != null) {
						// The predicate is evaluated on top of the scan, and the scan is also
						// passed in as the tuple generator.
						result = new PalSelectOperator(ctx.getXQueryContext(), predicate, result, rootAxisOp, true);
					}

					// Push most outer operator to context if translation was
					// successful
					if (result != null) {
						ctx.push(result);
						// The translated flag is set only after a successful push.
						plan.setTranslated(true);
					} else {
						throw new XTCexception(
								"NodeAccessDocScanTransformation " + "[transform] could not transform access operator");
					}

				} catch (XTCexception e) {
					// The message and the cause of the original XTCexception are dropped here.
					throw new TranslationException("Error while mappig a doc scan node " + "Access");
				}

			}
		}
	}

}
