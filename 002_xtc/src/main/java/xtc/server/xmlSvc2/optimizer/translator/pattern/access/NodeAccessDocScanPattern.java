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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalChildDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Translates a NODE access that was implemented as a document scan into the matching physical axis
 * operator, with a select on top when the access carries a predicate.
 */
public class NodeAccessDocScanPattern extends AbstractAccessPattern {

	@Override
	protected void translate(final Plan plan, final TranslationContext ctx,
			final ArrayList<Plan> children) throws TranslationException {

		if (plan instanceof Access) {

			/*
			 * Check if plan was matched to this pattern => check if the
			 * access-operator is document scan and has been matched to a node
			 * access because these requirements specify this transformation
			 * pattern
			 */
			final Access access = (Access) plan;
			// Every condition must hold. Any other access is left untouched and not marked
			// translated, so another pattern can take it.
			if (access.getImplementation().getOperatorType() == PhysicalOperator.DocumentIndexScan
					&& access.getAccessType() == Access.AccessType.NODE && checkAxis(access.getAxis())) {

				try {

					QgmExpression predicate = null;
					// the projection is read but not applied for node access
					QgmProjectionSpecification projection = null;

					// Get all stuff attached to access
					if (access.getPredicate() != null) {
						predicate = access.getPredicate();
					}

					// A sorting specification on the access makes translation fail rather than
					// being ignored.
					if (access.getSortingSpecification() != null) {
						// sorting not allowed on access
						throw new XTCexception(
								"AccessTransformationPattern " + "[transform] Sorting not allowed on "
										+ "access operator");
					}

					if (access.getProjectionSpecification() != null) {
						projection = access.getProjectionSpecification();
					}

					PalAbstractOperator result = null;

					// Create physical access operator with respect to the axis
					// attribute
					PalAbstractAxisAccessOperator rootAxisOp = null;
					// The axis codes handled here match the codes that checkAxis accepts, apart
					// from 10 and 11. Any code without a case, including those, reaches the
					// default branch and throws.
					switch (access.getAxis()) {
					case XTCxqueryAxisStep.CHILD_STEP: // child
						rootAxisOp = new PalChildDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(), null);
						break;
					// Codes 3 and 4 share one operator class. The boolean chooses whether the
					// context node itself is included.
					case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: // descendant-or-self
						rootAxisOp = new PalDescendantDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null, true);
						break;
					case XTCxqueryAxisStep.DESCENDANT_STEP: // descendant
						rootAxisOp = new PalDescendantDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null, false);
						break;
					case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: // following-sibling
						rootAxisOp = new PalFollowingSiblingDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null);
						break;
					case XTCxqueryAxisStep.FOLLOWING_STEP: // following
						rootAxisOp = new PalFollowingDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(), null);
						break;
					case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: // preceding-sibling
						rootAxisOp = new PalPrecedingSiblingDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(),
								null);
						break;
					case XTCxqueryAxisStep.PRECEDING_STEP: // preceding
						rootAxisOp = new PalPrecedingDocScanOperator(ctx.getXQueryContext(), access.getNodeTest(), null);
						break;
					default:
						throw new XTCexception(
								"AccessDocScanTranformationPattern [transform] " + "unsupported axis : " + access.getAxis());
					}

					result = rootAxisOp;
					// TODO do we really need this?
					TranslatorHelp.hashTupleGenerator(ctx, plan, rootAxisOp);
					ctx.addAxisAccessOperator(access.getCorrelatedQgmID(), rootAxisOp);

					// Add select if predicate is attached
					if (predicate != null && result != null) {
						// The select gets both the current operator and the scan, so the predicate
						// is checked against the scan's tuples.
						result = new PalSelectOperator(ctx.getXQueryContext(), predicate, result, rootAxisOp, true);
					}

					// Push most outer operator to context if translation was
					// successful
					if (result != null) {
						ctx.push(result);
						// The plan is only marked translated after the outer operator has been
						// pushed onto the context.
						plan.setTranslated(true);
					} else {
						throw new XTCexception(
								"NodeAccessDocScanTransformation " + "[transform] could not transform access operator");
					}

				} catch (XTCexception e) {
					// Every XTCexception, including the sorting and axis errors above, ends up as
					// this one TranslationException without its cause.
					throw new TranslationException("Error while mappig a doc scan node " + "Access");
				}

			}
		}
	}

	/**
	 * Checks whether the given axis is supported by the scan operators.
	 * 
	 * @param axis
	 *            the axis code
	 * @return true if the axis is supported
	 */
	public static boolean checkAxis(final int axis) {
		// Axes 1, 2, 7, 10 and 11 give false. Every other code, negative or unknown ones included,
		// gives true.
		boolean flag = true;

		switch (axis) {
		// Cases 10 and 11 both end with flag set to false, so the missing break changes nothing in
		// the result.
		case XTCxqueryAxisStep.ATTRIBUTE_STEP: { // attribute
			flag = false;
			break;
		}
		case XTCxqueryAxisStep.SELF_STEP: {
			flag = false;
			break;
		}
		case XTCxqueryAxisStep.PARENT_STEP: {
			flag = false;
			break;
		}
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP: {
			flag = false;
		}
		case XTCxqueryAxisStep.ANCESTOR_STEP: {
			flag = false;
		}
		}

		return flag;
	}

}
