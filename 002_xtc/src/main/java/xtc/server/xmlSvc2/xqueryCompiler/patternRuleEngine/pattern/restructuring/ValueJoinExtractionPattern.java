/*
 * Moves a value-join comparison out of a select operator into a new nested select, and leaves an
 * fn:exists test in its place. The matcher accepts a comparison only if it has exactly two
 * operands, each reducible to a tuple-variable reference. The first reference's variable must live
 * in a select with at least three tuple variables. One variable must be a let over a
 * tuple-variable reference and the other a for. transform then builds a second select that holds
 * the comparison as its predicate and binds both original inputs. It adds one FOR variable over
 * that select to the outer select and rewires every outer reference, correlation, output and sort
 * expression to it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.ExistsFunction;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class ValueJoinExtractionPattern extends AbstractPattern implements Pattern {
	public ValueJoinExtractionPattern(QgmTranslationContext trContext) {
		super(trContext);
		ProgrammedMatcher m = new ProgrammedMatcher() {
			// Each operand must yield a tuple-variable reference through
			// RangeQueryDetectionPattern.checkFnDataFunction, otherwise the whole match fails at
			// once.
			@Override
			public boolean match(PatternNodeHit rootHit) throws XTCexception {
				XTCxqueryComparisonExpr condExpr = (XTCxqueryComparisonExpr) rootHit
						.getHitMatchable();

				ArrayList<QgmTupleVariableRef> tupVarRefList = new ArrayList<QgmTupleVariableRef>();

				for (QgmOperator child : condExpr.getQgmOperands()) {
					QgmTupleVariableRef tupVarRef;
					if ((tupVarRef = RangeQueryDetectionPattern.checkFnDataFunction(child)) != null) {
						tupVarRefList.add(tupVarRef);
					} else {
						return false;
					}
				}

				// assert list.size == 2
				if (tupVarRefList.size() != 2) {
					return false;
				}

				// Only the first reference's housing operator is checked, and it must be a select.
				QgmOperator selectOp = tupVarRefList.get(0)
						.getTupleVariable().getHousingOperator();
				if (!(selectOp instanceof QgmSelectOp)) {
					return false;
				}

				// Fewer than three tuple variables in the select rejects the match.
				if (selectOp.getTupleVariables().size() <= 2) {
					return false;
				}

				boolean found = false;
				int i = 0;
				// i is the position of ref in the two-element list, so 1 - i indexes the other
				// reference; for i = 0 the partner is element 1.
				for (QgmTupleVariableRef ref : tupVarRefList) {
					QgmTupleVariable var = ref.getTupleVariable();
					if (var.isLet() && var.getInput() instanceof QgmTupleVariableRef) {
						// A qualifying let variable with more than one local reference rejects the
						// whole match, even when the other pair already set found.
						if (var.getLocalReferences().size() > 1)
							return false;
						else if (tupVarRefList.get(1 - i).getTupleVariable()
								.isFor()) {
							found = true;
						}
					}
					i++;
				}

				return found;
			}
		};
		// Matches a comparison expression at any depth below the current node, tested by the
		// programmed matcher above.
		patternRoot = new PatternNode("XTCxqueryComparisonExpr", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				m);
		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Relies on the matcher having accepted this hit: it re-derives the two references without
	 * null checks and casts the housing operator to a select.
	 */
	@Override
	public void transform(Match m) throws XTCexception {
		PatternNodeHit rootHit = m.getMatchNode().getHit();

		XTCxqueryComparisonExpr condExpr = (XTCxqueryComparisonExpr) rootHit
				.getHitMatchable();

		// get tuple refs again
		ArrayList<QgmTupleVariableRef> tupRefList = new ArrayList<QgmTupleVariableRef>();

		for (QgmOperator child : condExpr.getQgmOperands())
			tupRefList.add(RangeQueryDetectionPattern
					.checkFnDataFunction(child));

		// a1 becomes the reference whose tuple variable is a for variable
		QgmTupleVariableRef a1Ref = null;
		QgmTupleVariableRef a2Ref = null;

		QgmTupleVariable a1Var = null;
		QgmTupleVariable a2Var = null;

		// a1Ref is the reference whose variable is a for. With operands (let-ref, for-ref), index
		// 0 fails isFor, so a1Ref takes index 1 and a2Ref index 0.
		if (tupRefList.get(0).getTupleVariable().isFor()) {
			a1Ref = tupRefList.get(0);
			a2Ref = tupRefList.get(1);
		} else {
			a1Ref = tupRefList.get(1);
			a2Ref = tupRefList.get(0);
		}

		// The names cross here: a1Var holds a2Ref's variable and a2Var holds a1Ref's (for)
		// variable, so sel1Op is the select housing a2Ref's variable.
		a1Var = a2Ref.getTupleVariable();
		a2Var = a1Ref.getTupleVariable();

		QgmSelectOp sel1Op = (QgmSelectOp) a1Var.getHousingOperator();
		QgmSelectOp sel2Op = new QgmSelectOp(translationContext);

		QgmOperator sel2InputOp1 = a2Var.getInput();
		QgmOperator sel2InputOp2 = a1Var.getInput();

		// Both inputs are detached from their old variables before they are bound under new
		// variables in sel2Op.
		sel2InputOp1.detachFrom(a2Var, true);
		sel2InputOp2.detachFrom(a1Var, true);

		// sel2A1 is a FOR over the input taken from a1Ref's for variable, and sel2A2 is a LET over
		// the input from a2Ref's variable.
		QgmTupleVariable sel2A1 = new QgmTupleVariable(
				translationContext.getTupVarId(), "fs:dot", sel2Op, sel2InputOp1,
				QgmTupleVariable.Quantifier.FOR);

		QgmTupleVariable sel2A2 = new QgmTupleVariable(
				translationContext.getTupVarId(), "fs:dot", sel2Op, sel2InputOp2,
				QgmTupleVariable.Quantifier.LET);

		// This FOR variable places sel2Op inside sel1Op; the exists argument refers to it with
		// projection mask 0.
		QgmTupleVariable sel1SomeForExpr = new QgmTupleVariable(
				translationContext.getTupVarId(), "fs:dot", sel1Op, sel2Op,
				QgmTupleVariable.Quantifier.FOR);

		QgmTupleVariableRef existsArg = new QgmTupleVariableRef(
				sel1SomeForExpr, 0);

		ArrayList<QgmOperator> existsArgList = new ArrayList<QgmOperator>(1);
		existsArgList.add(existsArg);

		XTCxqueryFunctionCall someExpr = new XTCxqueryFunctionCall(
				"fn:exists", new ExistsFunction(), existsArgList);

		// When the comparison's parent is not a QgmExpression, the exists call takes the
		// comparison's place and sel1Op's predicate re-resolves its references. Otherwise sel1Op's
		// predicate is dropped. This must happen before condExpr becomes sel2Op's predicate.
		if (!(condExpr.getParent() instanceof QgmExpression)) {
			condExpr.getParent().replaceChild(condExpr, someExpr);
			sel1Op.getPredicate().reorganizeTupVarRefs();
		} else {
			sel1Op.removePredicate();
		}

		sel2Op.addTupleVar(sel2A1);
		sel2Op.addTupleVar(sel2A2);

		// The new references keep the original projection masks but point at sel2Op's variables,
		// so the comparison now reads from the inner select.
		QgmTupleVariableRef pullRef1 = new QgmTupleVariableRef(sel2A1,
				a1Ref.getProjectionMask());
		QgmTupleVariableRef pullRef2 = new QgmTupleVariableRef(sel2A2,
				a2Ref.getProjectionMask());

		a1Ref.getParent().replaceChild(a1Ref, pullRef1);
		a2Ref.getParent().replaceChild(a2Ref, pullRef2);

		// correlation and local references...

		ArrayList<QgmOperator> correlatedOperators = a2Var
				.getCorrelatedOperators();
		// Local references and correlated operators of the for variable are saved here, because
		// they must be redirected once it leaves sel1Op.
		ArrayList<QgmTupleVariableRef> localReferences = a2Var
				.getLocalReferences();

		// add the predicate
		sel2Op.setPredicate(condExpr);

		// Fill the projection specification
		TreeSet<Integer> projMaskSet = new TreeSet<Integer>();
		// The comparison operand a1Ref is skipped because it now belongs to sel2Op. The TreeSet
		// sorts the masks ascending and drops duplicates.
		if (localReferences != null) {
			for (QgmTupleVariableRef tupRef : localReferences) {
				if (tupRef == a1Ref)
					continue;
				else
					projMaskSet.add(tupRef.getProjectionMask());
			}
		}
		if (correlatedOperators != null) {
			for (QgmOperator correlated : correlatedOperators) {
				projMaskSet.add(correlated.getCorrelatedInputMask());
			}
		}

		// prepare the mapping
		HashMap<Integer, Integer> projOrderingMap = new HashMap<Integer, Integer>();

		QgmProjectionSpecification projSpec = new QgmProjectionSpecification();
		int k = 0;

		// Each distinct mask becomes an output column of sel2Op and maps to its position; masks
		// {3, 0, 3} give the set {0, 3} and the mapping 0→0, 3→1.
		for (int projIndex : projMaskSet) {
			projSpec.addOutputExpression(new QgmTupleVariableRef(sel2A1,
					projIndex));
			projOrderingMap.put(projIndex, k++); // add to the orderingMap
			// table
		}

		// set the projection specification
		sel2Op.setProjectionSpecification(projSpec);

		// modified selectOp

		sel1Op.removeTupleVar(a2Var);
		// Both original variables leave sel1Op, and the single FOR variable over sel2Op replaces
		// them.
		sel1Op.removeTupleVar(a1Var);
		sel1Op.addTupleVar(sel1SomeForExpr);

		// correct local references...

		if (localReferences != null) {
			// Each remaining local reference is rebuilt on the new FOR variable, keeping its
			// context mode. Its mask is translated through the mapping, so a reference with mask 3
			// above reads column 1.
			for (QgmTupleVariableRef tupRef : localReferences) {
				if (tupRef == a1Ref)
					continue;

				QgmTupleVariableRef newTupRef = new QgmTupleVariableRef(
						sel1SomeForExpr, tupRef.getContextMode(),
						projOrderingMap.get(tupRef.getProjectionMask()));
				tupRef.getParent().replaceChild(tupRef, newTupRef);
			}
		}

		// correlated operators?

		if (correlatedOperators != null) {
			// Correlated operators now take their input from the new variable at the remapped
			// column, and that variable records them as correlated.
			for (QgmOperator correlated : correlatedOperators) {
				correlated.setCorrelatedInput(sel1SomeForExpr,
						projOrderingMap.get(correlated
								.getCorrelatedInputMask()));
				sel1SomeForExpr.addCorrelatedOperator(correlated);
			}
		}

		// fix output expressions...

		for (QgmExpression expr : sel1Op.getProjectionSpecification()
				.getOutputExpressions())
			expr.reorganizeTupVarRefs();

		// fix sorting expressions
		QgmSortingSpecification sortSpec = sel1Op.getSortingSpecification();

		// A select may have no sorting specification, so this step is skipped when it is null.
		if (sortSpec != null) {
			for (QgmExpression expr : sortSpec.getSortExpressions())
				expr.reorganizeTupVarRefs();
		}

		// The engine is notified first, then sel1Op is flagged so it is traversed again with its
		// new structure.
		notifyModification(rootHit);

		// Mark the selectOp for retraversal
		sel1Op.setRetraverse(true);

	}

}
