/*
 * Translates an attribute sequence access that runs on a content index into a PAL operator tree
 * and pushes that tree onto the translation context. translate reads the access predicate and
 * derives the index scan from it: a between expression sets both bounds, an equality sets a single
 * key, and other comparisons set one bound with the other taken from the index. A missing
 * predicate, a not-equal, or any other expression scans from the first to the last key. Range
 * scans are sorted on column 0, then projection, DdoCpCs and a selection that re-applies the
 * predicate may be stacked on top. inferType, inferDataType and getIntervalBound turn literals,
 * constructor calls and index boundary keys into values of the index key type.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalContentIndexScan;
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

/** This class describes the mapping of a sequence access with predicate on a content index operator 
 *  to a PAL-content index operator
 *  
 */

public class SequenceAccessContentIdxScanPattern extends AbstractAccessPattern {

	/**
	 * Public default-constructor
	 */
	public SequenceAccessContentIdxScanPattern() {
	}

	/**
	 * Method to describe the translation from a sequence access (if operator is available)
	 * to a PAL-tree with a PAL-indexscan
	 * @throws TranslationException
	 */
	@Override
	protected void translate(Plan matchedPlan, TranslationContext context, ArrayList<Plan> alreadyMappedPlans) throws TranslationException {

		// Any XTCexception raised while building the operators is rethrown as a
		// TranslationException, so the plan is then neither pushed nor marked translated.
		try {

			// All three conditions must hold; otherwise nothing is pushed and the plan stays
			// untranslated.
			if ((matchedPlan instanceof Access) && (matchedPlan.getImplementation().getOperatorType() == PhysicalOperator.ContentIndexScan) && ((Access)matchedPlan).isAttributeSequenceAccess()) {

				Access accessPlan = (Access)matchedPlan;  


				QgmExpression predicate = (accessPlan).getPredicate();
				QgmProjectionSpecification projectionSpec = null;
				if ( accessPlan.getProjectionSpecification()!= null ) {
					projectionSpec = accessPlan.getProjectionSpecification();
				} 
				boolean isAttributeAccess = (accessPlan).isAttributeSequenceAccess();

				boolean needsSelect = false;
				
				Locator path = accessPlan.getLocator();
				NodeTest nodeTest = accessPlan.getNodeTest();

				SingleIdxDefinition idxDefinition;
				//TODO more then one index may operate on the same node
				idxDefinition = ImplementationManagerFactory.newInstance().isContentIndexAvailable(context.getXQueryContext(), accessPlan.getLocator(), true);

				if ( idxDefinition != null && idxDefinition.isAutoGen() ) {
					idxDefinition.getAutoStat().incrementPalUsage();
				}

				PalTupleGenerator tupleGenerator = null;

				QgmOperator op = null;
				// Without a predicate, op stays null, so neither the between nor the comparison
				// branch matches and the full-range branch below is taken.
				if ( predicate != null ) {
					op = predicate.getExpression();
				}

				// Both between keys are converted to the index key type, and their inclusiveness
				// is copied from the expression. No selection is added here, because the scan
				// range is the whole predicate.
				if ( op instanceof XTCxqueryBetweenExpr ) {
					XTCxqueryBetweenExpr betweenExpr = (XTCxqueryBetweenExpr)op;

					// index begin and end variables
					PalContentIndexScan scan = new PalContentIndexScan(
							context.getXQueryContext(),
							path, 
							idxDefinition.getIDasInt(), 
							nodeTest,
							null,
							inferType(betweenExpr.getLowerKey(),idxDefinition), 
							inferType(betweenExpr.getUpperKey(),idxDefinition), 
							betweenExpr.isMinInclusive(), 
							betweenExpr.isMaxInclusive(),
							isAttributeAccess
					);
					// The scan output is sorted on tuple column 0 before it is handed on.
					tupleGenerator = new PalTupleSortOperator(
							context.getXQueryContext(), 
							scan,
							new int[]{0}
					);	
				} else 	if(op instanceof XTCxqueryComparisonExpr) {
					XTCxqueryComparisonExpr comparisonExpr = (XTCxqueryComparisonExpr)op;
					// checkCmpExpr supplies the literal operand, if there is one, and the side
					// flag that decides below which scan bound the value fills.
					OperatorStatus result = IndexMatchingUtil.checkCmpExpr(comparisonExpr);

					Literal literal = result.getLiteral();
					boolean isLeftLiteral = result.isLeft();

					PalItem value = null;
					// With no literal, a second operand that is a constructor call such as
					// xs:integer(...) gives a value converted to the key type like a literal; any
					// other operand or an unsupported function yields a null value, which is
					// handled like not-equal.
					if (literal != null) {
						value = inferType(literal.evaluate(context.getXQueryContext(), null), idxDefinition);
					} else if (comparisonExpr.getOperands().get(1) instanceof XTCxqueryFunctionCall) {
						value = inferDataType((XTCxqueryFunctionCall)comparisonExpr.getOperands().get(1));
						value = value == null ? null : inferType(value, idxDefinition);
					}

					// An equality with a known value becomes a point lookup: the value is passed
					// as the exact key, both range bounds are null, and no sort is wrapped around
					// it.
					if ( value != null && ( comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON ) ) {

						tupleGenerator = new PalContentIndexScan(
								context.getXQueryContext(),
								path, 
								idxDefinition.getIDasInt(), 
								nodeTest,
								value,
								null,
								null,
								false, 
								false,
								isAttributeAccess
						);	
						// The original predicate is still re-applied on top of the point lookup by
						// a selection.
						needsSelect = true;

						// equality lookup needs no sorting
					} else if ( value == null || comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON || comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.NE_VALUE_COMPARISON ) {
						// not-equal or no value: scan the whole index range, sorted on column 0 as
						// index order is key order, and filter with a selection
						PalItem valLeft = getIntervalBound(null,context,path,idxDefinition,SearchMode.FIRST);
						PalItem valRight = getIntervalBound(null,context,path,idxDefinition,SearchMode.LAST);

						tupleGenerator = new PalTupleSortOperator(context.getXQueryContext(), new PalContentIndexScan(
								context.getXQueryContext(),
								path, 
								idxDefinition.getIDasInt(), 
								nodeTest,
								null,
								valLeft, 
								valRight, 
								true, 
								true,
								isAttributeAccess
						), new int[]{0});
						needsSelect = true;
					} else {

						// Each bound starts open and exclusive; exactly one side is filled from
						// the comparison value, and the other side is closed below.
						PalItem valRight = null;
						PalItem valLeft = null;
						boolean leftInclusive = false;
						boolean rightInclusive = false;

						// Traced mechanically: with isLeft() true and a less comparison such as <=
						// 5, valRight becomes 5 and rightInclusive becomes true. With isLeft()
						// false, the same comparison fills valLeft instead.
						if ( isLeftLiteral ) {
							if ( comparisonExpr.isLessCmp() ) {
								rightInclusive = comparisonExpr.isInclusiveComparison();
								valRight  = value;
							} else {
								leftInclusive = comparisonExpr.isInclusiveComparison();
								valLeft  = value;
							}
						} else {
							if ( comparisonExpr.isLessCmp() ) {
								leftInclusive = comparisonExpr.isInclusiveComparison();
								valLeft  = value;
							} else {
								rightInclusive = comparisonExpr.isInclusiveComparison();
								valRight  = value;
							}
						}

						// An open side is closed with the smallest or largest key actually present
						// in the index, made inclusive so no entry is lost; an empty index leaves
						// getIntervalBound returning null, and that side of the scan open.
						if ( valLeft == null ) {
							valLeft = getIntervalBound(comparisonExpr,context,path,idxDefinition,SearchMode.FIRST);
							leftInclusive = true;
						}

						if ( valRight == null ) {						
							valRight = getIntervalBound(comparisonExpr,context,path,idxDefinition,SearchMode.LAST);
							rightInclusive = true;
						}

						// single valued interval or one of these comparison methods: filter with a selection
						if ( valLeft != null && valRight != null && valLeft.toString().equals(valRight.toString()) 
								|| comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON 
								|| comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.LT_VALUE_COMPARISON 
								|| comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON
								|| comparisonExpr.getComparisonMethod()==XTCxqueryComparisonExpr.GT_VALUE_COMPARISON ) {
							// The bounds are compared by their string form, so a lower bound 5 and
							// an upper bound 5 count as one value. Strict less-than and
							// greater-than comparisons also set the selection.
							needsSelect = true;
						}

						PalContentIndexScan scan = new PalContentIndexScan(
								context.getXQueryContext(),
								path, 
								idxDefinition.getIDasInt(), 
								nodeTest,
								null,
								valLeft,
								valRight, 
								leftInclusive, 
								rightInclusive,
								isAttributeAccess
						);	

						tupleGenerator = new PalTupleSortOperator(
								context.getXQueryContext(), 
								scan,
								new int[]{0}
						);
					}
				} else {

					// Used when there is no predicate or it is neither a between nor a comparison:
					// the scan covers the first to the last key found in the index, inclusive on
					// both ends.
					PalItem valLeft = getIntervalBound(null,context,path,idxDefinition,SearchMode.FIRST);
					PalItem valRight = getIntervalBound(null,context,path,idxDefinition,SearchMode.LAST);

					PalContentIndexScan scan = new PalContentIndexScan(
							context.getXQueryContext(),
							path, 
							idxDefinition.getIDasInt(), 
							nodeTest,
							null,
							valLeft, 
							valRight, 
							true, 
							true,
							isAttributeAccess
					);	

					tupleGenerator = new PalTupleSortOperator(
							context.getXQueryContext(), 
							scan,
							new int[]{0}
					);	
					// a predicate that gives no range (an and, a function) is applied by a selection
					needsSelect = predicate != null;
				}

				// Every branch leaves tupleGenerator set to either a scan or a sort. It serves as
				// the base of the tree and is also passed separately to the projection and
				// selection as their tuple source.
				PalAbstractOperator palOp = (PalAbstractOperator)tupleGenerator;
				// do projection if necessary
				if ( projectionSpec!= null ) {
					if ( projectionSpec.getOutputExpressions().size()>0 ) {
						palOp = new PalProjectOperator(
								context.getXQueryContext(), 
								projectionSpec, 
								palOp,
								tupleGenerator, 
								true
						);
					}

					// The DdoCpCs operator is added only when context size, context position or
					// distinct document order is requested. It receives the access's reverse-axis
					// flag.
					if ( projectionSpec.getContextSize() || projectionSpec.getContextPosition() || projectionSpec.getDistinctDocOrder() ) {
						palOp = new PalDdoCpCsOperator(context.getXQueryContext(), projectionSpec, palOp, accessPlan.isReverseAxis());
					}
				}				

				// set this Plan to translated
				if ( palOp != null ) {

					// The selection is placed above the projection and DdoCpCs operators, so the
					// predicate is evaluated on their output rather than on the raw scan.
					if ( needsSelect ) {
						context.push(new PalSelectOperator(
								context.getXQueryContext(), 
								predicate, 
								palOp,
								tupleGenerator, 
								true
						));
					} else {
						context.push(palOp);
					}
					// The plan is marked translated only after its operator tree has been pushed.
					matchedPlan.setTranslated(true);
				}
			} 
		} catch (XTCexception e) {
			// The original XTCexception is kept as the cause.
			throw new TranslationException("Error while translating a content index access", e);
		}
	}

	/**
	 * Converts an item to the index key type by way of its string form: INTEGER gives PalInteger,
	 * DOUBLE gives PalDouble, and any other key type gives PalString. If the conversion throws,
	 * the stack trace is printed and null is returned. For a comparison literal, that null then
	 * takes the not-equal path, which is a full scan plus a selection.
	 */
	private PalItem inferType(PalItem item, SingleIdxDefinition idxDef) {

		PalAtomic res= null;

		try {
			if ( idxDef.getKeyType() == FieldType.INTEGER ) {
				res = new PalInteger(item.toString());
			} else if ( idxDef.getKeyType() == FieldType.DOUBLE) {
				res = new PalDouble(item.toString());
			} else {
				res = new PalString(item.toString());
			}
		} catch ( XTCexception ex ) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Reads one boundary key of the content index. It opens the index with inclusive flags in the
	 * given search mode (FIRST or LAST), takes the value of the first node the stream returns, and
	 * wraps that value in the Pal type matching the key type.
	 */
	private PalItem getIntervalBound(XTCxqueryComparisonExpr comparisonExpr, TranslationContext context, Locator path, SingleIdxDefinition idxDef, SearchMode searchMode) {

		Stream result = null;
		try {
			PalAtomic bound;
			if ( idxDef.getKeyType() == FieldType.INTEGER ) {
				result = context.getXQueryContext().getIndexManager().getIndexController().openContentIndex(
					context.getXQueryContext().getTransaction(), 
					path, 
					idxDef.getIDasInt(), 
					-1, 
					-1, 
					true,
					true,
					searchMode
			);
				// The bound is built from the value of the single node the stream returns first.
				bound = new PalInteger(((XTCnode)result.next()).getValue());
			} else if (idxDef.getKeyType() == FieldType.DOUBLE) {
				result = context.getXQueryContext().getIndexManager().getIndexController().openContentIndex(
					context.getXQueryContext().getTransaction(), 
					path, 
					idxDef.getIDasInt(), 
					-1d, 
					-1d, 
					true,
					true,
					searchMode
			);
				bound = new PalDouble(((XTCnode)result.next()).getValue());
			} else {
				result = context.getXQueryContext().getIndexManager().getIndexController().openContentIndex(
					context.getXQueryContext().getTransaction(), 
					path, 
					idxDef.getIDasInt(), 
					null, 
					null, 
					true,
					true,
					searchMode
			);

				bound = new PalString(((XTCnode)result.next()).getValue());
			}
			// The stream is closed after its one entry is read and before the bound is returned.
			result.close();
			return bound;
		} catch ( DocumentException ex ) {
			// On either exception the stack trace is printed and null is returned, and the caller
			// passes that null on as a scan bound.
			ex.printStackTrace();
		} catch ( XTCexception ex ) {
			ex.printStackTrace();
		}

		return null;
	}


	/**
	 * Evaluates a constructor call whose first argument must be a Literal. xs:integer gives
	 * PalInteger; xs:double and xs:decimal both give PalDouble. Any other function name, or a
	 * conversion failure, returns null.
	 */
	private PalItem inferDataType(XTCxqueryFunctionCall function) {
		String funcName = function.getFunctionName();

		try {
			if ( funcName.equals("xs:integer") ) {
				return new PalInteger((((Literal)function.getQgmArguments().get(0)).toString()));
			} else if ( funcName.equals("xs:double") ) {
				return new PalDouble((((Literal)function.getQgmArguments().get(0)).toString()));
			} else if ( funcName.equals("xs:decimal") ) {
				return new PalDouble((((Literal)function.getQgmArguments().get(0)).toString()));
			} else if (funcName.equals("xs:boolean")){
				// A boolean is false only when the literal's string form is exactly "0"; for
				// example, xs:boolean(0) gives false, and any other literal gives true.
				return new PalBoolean(!(((Literal)function.getQgmArguments().get(0)).toString().equals("0")));
			}
		} catch (XTCexception e) {
			e.printStackTrace();				
		}
		return null;
	}
}
