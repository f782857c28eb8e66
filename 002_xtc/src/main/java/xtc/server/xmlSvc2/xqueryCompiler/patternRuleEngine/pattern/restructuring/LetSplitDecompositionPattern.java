package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/*
 * <p>A helper pattern which replaces a LET split whose input is a document or
 * collection access by a clone of that access operator in each tuple variable
 * containing the split.</p>
 */
public class LetSplitDecompositionPattern extends AbstractPattern 
implements Pattern {
    /**
     * Returning false means the pattern is dropped once it has been applied, so it never rewrites
     * the same split twice.
     */
    public boolean keepInMesh() {
        // do not leave this pattern in the mesh
        return false;
    }
    public LetSplitDecompositionPattern(QgmTranslationContext tc) {
        super(tc);           
        // create pattern as a matching tree
        // root node is the split operator
        ProgrammedMatcher pm = new ProgrammedMatcher() {
            public boolean match(PatternNodeHit pnh) {
                // The cast holds because the pattern root is declared on "QgmSplitOp" nodes only.
                QgmSplitOp split = (QgmSplitOp) pnh.getHitMatchable();
                // LET split?
                if (split.getSplitMode() != QgmSplitOp.SplitMode.LET) {
                    return false;
                }
                // is a document or collection access the input of the tuple
                // variable?
                QgmOperator o = split.getTupleVariables().get(0).getInput();
                if (!(o instanceof QgmAccessOp)) {
                    return false;
                }
                QgmAccessOp access = (QgmAccessOp) o;
                if (!(access.isDocumentAccess() || access.isCollectionAccess())) {
                    return false;
                }
                // everything ok
                return true;
            }
        };
        // Root-only pattern: one node matching exactly one QgmSplitOp, decided entirely by the
        // programmed matcher.
        patternRoot = new PatternNode("QgmSplitOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
        patternNodes = exposePatternNodes();
    }

    /**
     * Relies on the matcher having already established that the first input is a document or
     * collection access, so the cast below cannot fail.
     */
    public void transform(Match m) throws XTCexception {
    	MatchNode mn = m.getMatchNode();
    	QgmSplitOp split = (QgmSplitOp) mn.getHit().getHitMatchable();
    	QgmAccessOp access =
    		(QgmAccessOp) split.getTupleVariables().get(0).getInput();
    	// replace the split in each containing tuple variable by a clone of
    	// the access operator
    	for (QgmTupleVariable var : split.getContainingTupleVariables()) {
    		// A fresh cloning context per containing variable keeps the clones independent, so no
    		// two parents share an access operator.
    		CloningContext cloningContext = new CloningContext();
            // The original access operator is not reused; every containing variable gets its own
            // copy.
            var.replaceChild(split,
            		(QgmAccessOp) access.clone(cloningContext, true)); 
    	}
    	notifyModification(mn.getHit());
    }
}
