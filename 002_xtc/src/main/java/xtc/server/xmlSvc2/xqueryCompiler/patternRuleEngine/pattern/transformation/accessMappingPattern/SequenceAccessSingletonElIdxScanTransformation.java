package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalElIdxScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Pattern for sequence access with a singleton element index access.
 * 
 * <p><b>The pattern applies under the following premises:</b>
 * <ul><li> the access operator is a sequence access
 *      <li> the access operator is not an attribute sequence
 * </p>
 * 
 * <p><b>Dynamic checks performed:</b>
 * <ul><li> check for element index
 * </p>
 * 
 * <p><b>Mapping:</b>
 * <ul><li> create element index partition scan with split operator, unless a split operator
 *          for the same name and document already exists
 *     <li> add a filter operator on the split operator
 *     <li> if a predicate is given, attach select operator
 *     <li> if the projection specification has output expressions, attach project operator
 *     <li> if the projection specification contains context size, context position or
 *          distinct doc order, attach ddo operator
 * </p>
 * 
 * @see QgmAccessOp
 */
public class SequenceAccessSingletonElIdxScanTransformation extends AbstractPattern implements Pattern {

    /** context object */
    private XTCxqueryContext context;
    
    /**
     * Constructor. 
     * @param context context object
     */
    public SequenceAccessSingletonElIdxScanTransformation(XTCxqueryContext context) {
        this.context = context;
        
        // Static check only; whether an element index actually exists is decided later in
        // matchDynamically, so this matcher must stay cheap and free of context lookups.
        ProgrammedMatcher axisAccessSeqElIdxMatcher = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                
                QgmAccessOp accessOp = (QgmAccessOp)hit.getHitMatchable();
                if (accessOp.isSequenceAccess() == false) {    // only sequence access
                    return false;
                }
                
                if (accessOp.isAttrSequence()) {    // no attribute sequence
                    return false;
                }
                
                return true;
            }
        };
        
        // The pattern is a single QgmAccessOp node with no children, so any sequence access that
        // is not an attribute sequence matches here.
        patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, axisAccessSeqElIdxMatcher);
        patternNodes = exposePatternNodes();
    }
    
    /**
     * check for index
     * @throws XTCexception any exception raised from context
     */
    @Override
    public boolean matchDynamically(Match m) throws XTCexception {
        QgmAccessOp accessOp = (QgmAccessOp)m.getMatchNode().getHit().getHitMatchable();
        // Uses the same access operator the static matcher accepted, so transform can rely on an
        // element index being present for it.
        return IndexMatchingUtil.checkForElementIndex(context, accessOp);
    }

    /**
     * transform
     * @throws XTCexception any exception raised from context
     */        
    @Override
    public void transform(Match m) throws XTCexception {
        QgmAccessOp accessOp = (QgmAccessOp)m.getMatchNode().getHit().getHitMatchable();
        PalAbstractOperator topOp = null;
        
        // create statement for select operator
        QgmExpression selectStmt = null;
        if (accessOp.hasPredicate()) {
            selectStmt = accessOp.getPredicate();
        }
        
        // check for existing projection specification
        QgmProjectionSpecification projSpec = null;
        // A sorting specification is rejected outright rather than ignored, so an access op with
        // one fails the whole transformation instead of producing an unsorted plan.
        if (accessOp.hasSortingSpecification()) {
            //we have to think about what to do here
            throw new XTCexception("NodeAccessElIdxScanTransformation [transform] Sorting not allowed on access operator");
        } else {
            if (accessOp.hasProjectionSpecification()) {
                projSpec = accessOp.createAndGetProjectionSpecification();
            }
        }
        
        // create physical operators; check for split operator
        String qName = IndexMatchingUtil.getQnameFromNodeTest(accessOp.getNodeTest(), true);
        
        Locator locator = accessOp.getLocator();
        // The locator is part of the split key and the scan input, so a missing document cannot be
        // mapped.
        if (locator == null) {
            throw new XTCexception("No document for access operator given");
        }

        // The key combines name and document, so two accesses to the same name in different
        // documents get separate scans, while repeated accesses to the same name and document
        // share one scan and split operator.
        String qNameSplitOpKey = qName + "@" +  locator;
        
        PalSplitOperator splitOp = context.getElIdxScanSplitOperator(qNameSplitOpKey);
        
        // Only the first access for a key creates the partition scan; later ones reuse the cached
        // split operator and just add their own filter below.
        if (splitOp == null) { // create scan and split operator
            PalElIdxPartitionScan elIdxPartitionScan = new PalElIdxPartitionScan(context, locator, qName, null);
            splitOp = new PalSplitOperator(context);
            splitOp.setInputOperator(null, elIdxPartitionScan);
            context.setElIdxScanSplitOperator(qNameSplitOpKey, splitOp);
        } 
        // Each access gets its own adapter over the shared split operator, so consumers read the
        // split output independently.
        PalSplitAdapter su = new PalSplitAdapter(splitOp);

        // create and add new filter operator
        PalElIdxScanFilter elIdxFilterOp = new PalElIdxScanFilter(context, qName, locator, su);
        // The filter is registered with the split operator in the context; without this the shared
        // split operator does not know about this consumer.
        context.addElIdxScanFilter(splitOp, elIdxFilterOp);
        
        topOp = elIdxFilterOp;
        
        if (selectStmt != null && topOp != null) {
            // The filter is passed both as input and as a separate reference, so the select can
            // evaluate against the filter's items.
            topOp = new PalSelectOperator(context, selectStmt, topOp, elIdxFilterOp, true);
        }
        
        // create new projection and/or ddo operator
        if (projSpec != null) {
            if (projSpec.getOutputExpressions().size() > 0) {
                topOp = new PalProjectOperator(context, projSpec, topOp, elIdxFilterOp, true);
            }
            // Runs after any projection so the ddo operator sees projected tuples; reverse axes
            // are passed so positions follow the axis direction.
            if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder()) {
                topOp = new PalDdoCpCsOperator(context, projSpec, topOp, accessOp.isReverseAxis());
            }
        }
        
        // wrap up plan
        if (topOp != null) {
            accessOp.addPlan(topOp, this.getClass().getSimpleName());
        } else {
            // Reached only if topOp is null, which the shown code never produces because the
            // filter is always assigned first.
            throw new XTCexception("could not transform access operator");
        }
    }
}
