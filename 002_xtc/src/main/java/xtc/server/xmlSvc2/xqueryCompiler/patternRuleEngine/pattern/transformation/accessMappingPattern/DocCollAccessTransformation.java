/*
 * Maps an access operator that reads a whole document or collection to a single document-access
 * plan operator. The matcher rejects any access operator that carries a predicate, a sorting
 * specification or a projection specification. Because of that, transform only needs the one
 * operator and builds no select, project or sort steps. Exceptions thrown while the matcher
 * inspects the operator count as no match.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocumentAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class DocCollAccessTransformation extends AbstractPattern implements
		Pattern {
	private XTCxqueryContext context;

	public DocCollAccessTransformation(XTCxqueryContext context) {
		this.context = context;
		ProgrammedMatcher matcher = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				try {
					QgmAccessOp accessOp = (QgmAccessOp) hit.getHitMatchable();
					// Each of these three checks rejects access operators that would need plan
					// operators this pattern never builds.
					if (accessOp.getPredicate() != null) {
						return false;
					}
					if (accessOp.getSortingSpecification() != null) {
						return false;
					}
					if (accessOp.getProjectionSpecification() != null) {
						return false;
					}
					// Any access that is neither a document nor a collection access, such as a
					// node access, is left to other patterns.
					return accessOp.isDocumentAccess()
							|| accessOp.isCollectionAccess();
				} catch (XTCexception e) {
					return false;
				}
			}
		};
		this.patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match m) throws XTCexception {
		MatchNode pn = m.getMatchNode();
		PatternNodeHit hit = pn.getHit();

		QgmAccessOp accessOp = (QgmAccessOp) hit.getHitMatchable();

		PalAbstractOperator root = null;

		// The whole access operator is handed over, and the document access operator alone becomes
		// the plan.
		PalDocumentAccessOperator docAcsOp = new PalDocumentAccessOperator(
				context, accessOp);
		root = docAcsOp;

		accessOp.addPlan(root, this.getClass().getSimpleName());
	}
}
