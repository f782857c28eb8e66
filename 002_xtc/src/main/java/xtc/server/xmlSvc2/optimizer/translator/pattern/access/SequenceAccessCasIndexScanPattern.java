/*
 * Translates a sequence access plan node, implemented as a CAS index scan, into a tree of PAL
 * operators and pushes that tree onto the translation context. The access predicate decides the
 * shape of the scan. A between expression gives a bounded range. A comparison gives either a point
 * lookup or a range whose open side is read from the index itself. Anything else scans the whole
 * value range. inferType converts bound values to the index key type, inferDataType evaluates
 * constructor calls such as xs:integer, and getIntervalBound reads the first or last key of the
 * index; the scan is then wrapped in projection, DDO, an optional select and a final sort on
 * column 0.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.OperatorStatus;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * <b>Translation of relative CAS index access.</b>
 */
public class SequenceAccessCasIndexScanPattern extends AbstractAccessPattern {

	/**
	 * Acts only on Access plans of sequence type whose chosen implementation is a CAS index scan;
	 * any other plan returns without pushing anything or being marked translated. On success it
	 * pushes one operator tree and marks the plan translated.
	 */
	@Override
	protected void translate(final Plan plan, final TranslationContext ctx, final ArrayList<Plan> children)
			throws TranslationException {

		try {
			if (plan instanceof Access) {
				final Access access = (Access) plan;
				if (access.getAccessType() == Access.AccessType.SEQUENCE
						&& plan.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan) {

					// Set by the branches below whenever the index range alone can return entries
					// the predicate would reject, so the predicate is applied again by a select.
					boolean selectNeeded = false;
					final XTCxqueryContext xqueryCtx = ctx.getXQueryContext();
					final XTCtransaction trx = xqueryCtx.getTransaction();
					final QgmExpression predicate = access.getPredicate();

					final QgmProjectionSpecification projectionSpec = access.getProjectionSpecification();
					QgmProjectionSpecification cpCsDdoSpecification = null;
					if (projectionSpec != null) {
						cpCsDdoSpecification = access.getProjectionSpecification();
					}
					final Locator loc = access.getLocator();

					final NodeTest nt = access.getNodeTest();
					// Only name tests and element tests yield a name; any other node test leaves
					// qName null when it reaches the vocabulary lookup.
					String qName = null;
					boolean isAttributeAccess = false;

					if (nt instanceof XTCxqueryNameTest) {
						qName = ((XTCxqueryNameTest) nt).getName();
					} else if (nt instanceof XTCxqueryElementTest) {
						qName = ((XTCxqueryElementTest) nt).getElementName();
					}
					// axis 1 is the attribute axis
					isAttributeAccess = access.isAttributeSequenceAccess() || access.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP ? true : false;

					final SingleIdxDefinition indexDefinition = plan.getImplementation().getIndexDefinition();

					// Range lookup
					PalTupleGenerator indexOp = null;
					QgmOperator rangeExpression = null;
					if (predicate != null) {
						rangeExpression = predicate.getExpression();
					}
					PalItem minValue = null;
					PalItem maxValue = null;

					/*
					 * The index path uses the internal vocabulary mapping (aka
					 * dictionary).
					 */
					final int localName = loc.getDictionary().getVocabularyID(trx, qName);

					// Retrieve PCRs
					final String fullPath = isAttributeAccess ? "//@" + localName : "//" + localName;
					// The path built from the vocabulary ID selects PCRs from the path synopsis,
					// while this readable path is handed to the scan operator; for an attribute
					// access to price it is "//@price".
					final String fullNamePath = isAttributeAccess ? "//@" + qName : "//" + qName;
					// These PCRs restrict both the scan and every bound lookup in getIntervalBound
					// to nodes on this path.
					final Set<Integer> pcrs = loc.getPathSynopsisMgr().getPCRsForPath(trx, loc, fullPath);

					// Gather minValue/maxValue for index operator
					if (rangeExpression instanceof XTCxqueryBetweenExpr) {
						final XTCxqueryBetweenExpr betweenExpr = (XTCxqueryBetweenExpr) rangeExpression;
						// Both keys are converted to the index key type and the inclusiveness
						// comes from the between expression; selectNeeded stays false, so the
						// range alone does the filtering.
						minValue = inferType(betweenExpr.getLowerKey(), indexDefinition);
						maxValue = inferType(betweenExpr.getUpperKey(), indexDefinition);
						indexOp = new PalCasIndexScan(xqueryCtx, loc, indexDefinition.getIDasInt(), loc.getID(), fullNamePath, pcrs, null,
								minValue, maxValue, betweenExpr.isMinInclusive(), betweenExpr.isMaxInclusive(), indexDefinition
										.getClustering() == IndexBuilder.Clustering.SPLID);
					} else if (rangeExpression instanceof XTCxqueryComparisonExpr) {
						final XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr) rangeExpression;
						// The status supplies the literal, if there is one, and the isLeft flag;
						// rightEQ starts from that flag and leftEQ starts as true, and the range
						// branch below overrides them.
						final OperatorStatus checkCmpExpr = IndexMatchingUtil.checkCmpExpr(cmpExpr);
						final Literal literalType = checkCmpExpr.getLiteral();
						boolean rightEQ = checkCmpExpr.isLeft();
						boolean leftEQ = true;
						PalItem minOverRun = null;
						PalItem maxOverRun = null;

						if (literalType != null) {
							minValue = inferType(literalType.evaluate(xqueryCtx, null), indexDefinition);
						} else if (cmpExpr.getOperands().get(1) instanceof XTCxqueryFunctionCall) {
							// Without a literal, a second operand that is a constructor call such
							// as xs:integer gives a value converted to the key type like a
							// literal. Any other function name or operand leaves minValue null,
							// which is handled like inequality.
							minValue = inferDataType((XTCxqueryFunctionCall) cmpExpr.getOperands().get(1));
							minValue = minValue == null ? null : inferType(minValue, indexDefinition);
						}

						// comparison methods 10 and 4: equality
						if (minValue != null && (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON
								|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
							// For equality the value goes in the slot that the range scans leave
							// null, with both bounds null and inclusive; the select still
							// re-checks the predicate.
							indexOp = new PalCasIndexScan(xqueryCtx, loc, indexDefinition.getIDasInt(), loc.getID(), fullNamePath,
									pcrs, minValue, null, null, true, true, indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID);
							selectNeeded = true;
						// comparison methods 11 and 5: inequality, or no value
						} else if (minValue == null || cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON
								|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_VALUE_COMPARISON) {
							// scan the whole value range and filter with a select
							minOverRun = getIntervalBound(null, ctx, pcrs, loc, indexDefinition, SearchMode.FIRST);
							// Both ends are read from the index, so the scan covers every key on
							// these PCRs; for a not-equal test the select then drops the matching
							// values.
							maxOverRun = getIntervalBound(null, ctx, pcrs, loc, indexDefinition, SearchMode.LAST);

							final
							// range scan
							PalCasIndexScan index = new PalCasIndexScan(ctx.getXQueryContext(), loc, indexDefinition.getIDasInt(),
									loc.getID(), fullNamePath, pcrs, null, minOverRun, maxOverRun, true, true, indexDefinition
											.getClustering() == IndexBuilder.Clustering.SPLID);

							// The scan output is sorted on column 0 before any wrapper is added.
							indexOp = new PalTupleSortOperator(ctx.getXQueryContext(), index, new int[] { 0 });

							selectNeeded = true;
						} else {
							// With isLeft true, a less comparison turns the value into the upper
							// bound; with isLeft false, a less comparison keeps it as the lower
							// bound. Trace: isLeft false, strict less, value 5 gives min 5 with
							// leftEQ false, and the max is then read from the index with rightEQ
							// true.
							if (checkCmpExpr.isLeft()) {
								if (cmpExpr.isLessCmp()) {
									rightEQ = cmpExpr.isInclusiveComparison();
									maxValue = minValue;
									minValue = null;
								} else {
									leftEQ = cmpExpr.isInclusiveComparison();
								}
							} else {
								if (cmpExpr.isLessCmp()) {
									leftEQ = cmpExpr.isInclusiveComparison();
								} else {
									rightEQ = cmpExpr.isInclusiveComparison();
									maxValue = minValue;
									minValue = null;
								}
							}
							// open bounds are taken from the index; an empty index gives null, which
							// leaves that side of the scan open
							if (minValue == null) {
								minValue = getIntervalBound(cmpExpr, ctx, pcrs, loc, indexDefinition, SearchMode.FIRST);
								// A bound read from the index is an existing key, so that side of
								// the scan is made inclusive.
								leftEQ = true;
							}
							if (maxValue == null) {
								maxValue = getIntervalBound(cmpExpr, ctx, pcrs, loc, indexDefinition, SearchMode.LAST);
								rightEQ = true;
							}

							// Because && binds tighter than ||, a select is added either when both
							// bounds print the same text or for any strict less or greater
							// comparison, whatever the bounds are.
							if (minValue != null && maxValue != null && minValue.toString().equals(maxValue.toString())
									|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON
									|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON
									|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
									|| cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON) {
								selectNeeded = true;
							}

							// The range case passes null in the slot that the equality case uses
							// for its value.
							indexOp = new PalCasIndexScan(xqueryCtx, loc, indexDefinition.getIDasInt(), loc.getID(), fullNamePath,
									pcrs, null, minValue, maxValue,
									leftEQ, rightEQ, indexDefinition.getClustering() == IndexBuilder.Clustering.SPLID);
						}

					} else {
						// full scan
						minValue = getIntervalBound(null, ctx, pcrs, loc, indexDefinition, SearchMode.FIRST);
						// With no range predicate, the index's own first and last keys span the
						// entire scan.
						maxValue = getIntervalBound(null, ctx, pcrs, loc, indexDefinition, SearchMode.LAST);

						final
						// range scan
						PalCasIndexScan index = new PalCasIndexScan(ctx.getXQueryContext(), loc, indexDefinition.getIDasInt(),
								loc.getID(), fullNamePath, pcrs, null, minValue, maxValue, true, true, indexDefinition
										.getClustering() == IndexBuilder.Clustering.SPLID);

						indexOp = new PalTupleSortOperator(ctx.getXQueryContext(), index, new int[] { 0 });
						// a predicate that gives no range (an and, a function) is applied by a select
						selectNeeded = predicate != null;
					}

					PalAbstractOperator currentOps = (PalAbstractOperator) indexOp;

					if (cpCsDdoSpecification != null) {
						if (cpCsDdoSpecification.getOutputExpressions().size() > 0) {
							// A projection is added only when the specification has output
							// expressions; indexOp is passed along as the tuple source.
							currentOps = new PalProjectOperator(xqueryCtx, cpCsDdoSpecification, currentOps, indexOp, true);
						}

						// The DDO, context-size and context-position operator is added when any of
						// these three flags is set, and the reverse-axis flag of the access is
						// forwarded to it.
						if (cpCsDdoSpecification.getContextSize() || cpCsDdoSpecification.getContextPosition()
								|| cpCsDdoSpecification.getDistinctDocOrder()) {
							currentOps = new PalDdoCpCsOperator(xqueryCtx, cpCsDdoSpecification, currentOps,
									access.isReverseAxis());
						}
					}

					/*
					 * add Select if an equality test must be applied,
					 * otherwise continue with the index operator and its wrappers
					 */
					if (currentOps != null) {
						// A select, when needed, applies the predicate over the projection and DDO
						// wrappers built above.
						if (selectNeeded) {
							// The select wraps the projection and DDO operators, so the predicate
							// is evaluated above them, with indexOp given as its tuple generator.
							currentOps = new PalSelectOperator(xqueryCtx, predicate, currentOps, indexOp, true);
						}

						// A final sort on column 0 is applied in every case, including the
						// full-range branches that were already sorted once.
						currentOps = new PalTupleSortOperator(xqueryCtx, currentOps, new int[]{0});

						ctx.push(currentOps);
						plan.setTranslated(true);
					}
				}

			}

		} catch (final XTCexception e) {
			// An XTCexception from the vocabulary lookup, from PCR retrieval or from building an
			// operator becomes a TranslationException that keeps it as the cause.
			throw new TranslationException("Could not translate simple CAS index access", e);
		}

	}

	/**
	 * Converts a value by way of its text to the index key type: INTEGER gives PalInteger, DOUBLE
	 * gives PalDouble, and any other type gives PalString. For example, an item "42" on an INTEGER
	 * index yields PalInteger 42. If the conversion throws XTCexception, it prints the trace and
	 * returns null.
	 */
	private PalItem inferType(final PalItem item, final SingleIdxDefinition idxDef) {
		PalAtomic value = null;
		try {
			if (idxDef.getKeyType() == FieldType.INTEGER) {
				value = new PalInteger(item.toString());
			} else if (idxDef.getKeyType() == FieldType.DOUBLE) {
				value = new PalDouble(item.toString());
			} else {
				value = new PalString(item.toString());
			}
		} catch (final XTCexception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Evaluates a constructor call from the text of its first argument, which must be a Literal.
	 * xs:integer gives PalInteger, while xs:double and xs:decimal both give PalDouble. xs:boolean
	 * is false only when that text is "0". Any other function name, or an XTCexception, returns
	 * null.
	 */
	private PalItem inferDataType(final XTCxqueryFunctionCall literal) {
		final String type = literal.getFunctionName();
		try {
			if (type.equals("xs:integer")) {
				return new PalInteger(((Literal) literal.getQgmArguments().get(0)).toString());
			} else if (type.equals("xs:double")) {
				return new PalDouble(((Literal) literal.getQgmArguments().get(0)).toString());
			} else if (type.equals("xs:decimal")) {
				return new PalDouble(((Literal) literal.getQgmArguments().get(0)).toString());
			} else if (type.equals("xs:boolean")) {
				return new PalBoolean(!((Literal) literal.getQgmArguments().get(0)).toString().equals("0"));
			}
		} catch (final XTCexception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads one boundary key of the index: SearchMode.FIRST gives the first key and
	 * SearchMode.LAST gives the last, restricted to the given PCRs and converted by key type in
	 * the same way as inferType.
	 */
	private PalItem getIntervalBound(final XTCxqueryComparisonExpr cmpExpr, final TranslationContext ctx,
			final Set<Integer> pcrs, final Locator loc, final SingleIdxDefinition indexDefinition, SearchMode mode) {
		PalItem val = null;
		try {
			// The stream is opened with no value bounds and both sides inclusive, so the first
			// item it yields is the boundary key for the requested mode.
			Stream casItr = ctx.getXQueryContext().getIndexManager().getIndexController().openCASIndex(ctx.getXQueryContext().getTransaction(), loc,
					indexDefinition.getIDasInt(), pcrs, null, null, true, true, mode);
			if (indexDefinition.getKeyType() == FieldType.INTEGER) {
				val = new PalInteger(((XTCnode) casItr.next()).getValue());
			} else if (indexDefinition.getKeyType() == FieldType.DOUBLE) {
				val = new PalDouble(((XTCnode) casItr.next()).getValue());
			} else {
				val = new PalString(((XTCnode) casItr.next()).getValue());
			}
			// The stream is closed only after a value has been read; a DocumentException or
			// XTCexception goes to the handlers below, which return null.
			casItr.close();
			return val;
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
		return null;
	}
}
