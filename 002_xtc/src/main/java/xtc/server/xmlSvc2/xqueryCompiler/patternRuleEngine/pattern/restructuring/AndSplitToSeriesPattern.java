/*
 * Rewrites an AND split operator and its closing merge into a series: the split's input feeds the
 * first branch, each branch feeds the next one, and the last branch takes the merge's place. The
 * constructor matches only AND-mode QgmSplitOp nodes. Transform detaches the split input and every
 * merge input, pairs the split's containing tuple variables with the merge inputs by index, and
 * relinks them. It then reports the change and marks the variable that ranged over the merge for
 * retraversal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

public class AndSplitToSeriesPattern extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}
	
	/**
	 * Matches an and split operator
	 * 
	 * @param ctx
	 */
	public AndSplitToSeriesPattern(final QgmTranslationContext ctx) {
		super(ctx);
		
		ProgrammedMatcher splitChecker = new ProgrammedMatcher () {
			public boolean match(PatternNodeHit hit) {
				QgmSplitOp split = (QgmSplitOp)hit.getHitMatchable();
				// Only the AND mode is chained here; OR splits are rejected.
				if (split.getSplitMode() != QgmSplitOp.SplitMode.AND ) {
					return false;
				} else {
					return true;
				}
			}		
		};
		patternRoot = new PatternNode("QgmSplitOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, splitChecker);
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		QgmSplitOp split = (QgmSplitOp) root.getHit().getHitMatchable();

		// First find the input operator
		QgmTupleVariable inputVar = split.getTupleVariables()
				.get(0);
		QgmOperator splitInput = inputVar.getInput();
		// detach the input
		splitInput.detachFrom(inputVar, true);

		// get a list of the box's ranges
		ArrayList containVars = split.getContainingTupleVariables();
		QgmSetOp mergeOp = (QgmSetOp)split.getClosingMergeOperator();
		// Collects the branch operators in the order of the merge's tuple variables; this order
		// must match the order of the split's containing tuple variables for the pairing below.
		ArrayList mergeBoxes = new ArrayList(mergeOp.getTupleVariables().size());

		Iterator i = mergeOp.getTupleVariables().iterator();
		while (i.hasNext()) {
			QgmTupleVariable mergeInputVar = (QgmTupleVariable) i.next();
			QgmOperator mergeInput = mergeInputVar.getInput();

			// detach the input
			mergeInput.detachFrom(mergeInputVar, true);

			mergeBoxes.add(mergeInput);
		}

		// Each merge input needs exactly one tuple variable over the split, otherwise the index
		// pairing below would not line up.
		if (mergeBoxes.size() != containVars.size())
			throw new XTCexception("Number of branches and tuple variables differs");

		// now link the input to the first predicate and the last predicate to the
		// join
		QgmOperator intermediate = splitInput;
		// With three branches B0, B1, B2, the first containing variable gets the split input, the
		// second gets B0 and the third gets B1, leaving B2 as the end of the chain.
		for (int ii = 0; ii < mergeBoxes.size(); ii++) {
			QgmOperator currentMergeBox = (QgmOperator) mergeBoxes.get(ii);
			// relink the branch's tuple variable
			((QgmTupleVariable) containVars.get(ii))
					.replaceChild(split, intermediate);
			// setting new reference
			intermediate = currentMergeBox;
		}

		// Take the last branch and let the merge's containing tuple variable point to it
		QgmOperator retOp = (QgmOperator) mergeBoxes.get(mergeBoxes.size() - 1);
		QgmTupleVariable mergeTupleVariable = mergeOp.getContainingTupleVariable();
		
		// The merge is bypassed, so whatever ranged over it now reads the last branch's output
		// directly.
		mergeTupleVariable.replaceChild(mergeOp, retOp);
		this.notifyModification(root.getHit());
		mergeTupleVariable.setRetraverse(true);
	}
}
