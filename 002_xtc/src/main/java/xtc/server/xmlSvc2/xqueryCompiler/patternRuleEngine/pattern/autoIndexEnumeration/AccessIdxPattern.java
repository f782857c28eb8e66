package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexStat;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Pattern that turns a single QgmAccessOp into index candidates for the auto-index enumeration,
 * and feeds its path into the running path so later operators can consume it.
 */
public class AccessIdxPattern extends AbstractPattern implements Pattern {

	private AutoIndexEnumerationContext context;

	public AccessIdxPattern(AutoIndexEnumerationContext context) {
		this.context = context;

		/*
		 * Create profile
		 */
		ProgrammedMatcher matcher = new ProgrammedMatcher() {

			@Override
			public boolean match(PatternNodeHit hit) {
				// The pattern root is declared for "QgmAccessOp" only, which is what makes this
				// cast hold.
				QgmAccessOp hitMatchable = (QgmAccessOp) hit.getHitMatchable();
				
				/* document access */
				if (hitMatchable.isDocumentAccess())
					return true;

				/* dummy access */
				if (hitMatchable.isDummyAccessOp())
					return false;

				// Document accesses are accepted before this point, so only element or attribute
				// steps reach the node test check.
				NodeTest nodeTest = hitMatchable.getNodeTest();

				/* name test and any kind test */
				if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryAnyKindTest))
					return false;

				return true;
			}

		};

		/* Create pattern tree */
		patternRoot = new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
		// Must run after patternRoot is set, since it collects the nodes of that tree.
		patternNodes = exposePatternNodes();
	}

	/** Check the document reference and the vocabulary */
	@Override
	public boolean matchDynamically(Match match) throws XTCexception {

		// Document accesses pass without a locator or vocabulary check, matching the early accept
		// in the matcher.
		QgmAccessOp hitMatchable = (QgmAccessOp) match.getMatchNode().getHit().getHitMatchable();

		if (hitMatchable.isDocumentAccess())
			return true;

		XTCxqueryContext xqueryContext = context.getXqueryContext();

		/*
		 * Check first, if the referenced document exists. If not, the
		 * execution must be stopped here.
		 */
		/* get locator (document name info) */
		if (hitMatchable.getLocator() == null) {
			// A missing locator aborts the whole enumeration with an exception instead of just
			// rejecting this match.
			throw new XTCexception("AccessElIdx [matchDynamically] no reference to document found");
		}

		/* In case of a name test, check the vocabulary */
		String name;

		// A null name means an any kind test, which needs no vocabulary entry and always passes.
		name = hitMatchable.getNameFromNameTest();
		if (name != null) {
			return xqueryContext.getMetaDataMgr().getDictionaryMgr().getVocabularyController().exists(name);
		} else
			return true;

	}

	@Override
	public void transform(Match match) throws XTCexception {

		QgmAccessOp hitMatchable = (QgmAccessOp) match.getMatchNode().getHit().getHitMatchable();
		XTCxqueryContext xqueryContext = context.getXqueryContext();

		Locator locator = hitMatchable.getLocator();

		/*
		 * Without a locator no indexes are suggested
		 */
		if (locator == null)
			return;

		LightID lightID = match.getMatchNode().getHit().getHitDeweyId();

		/*
		 * in case of a document access return it just in a running path
		 */
		if (hitMatchable.isDocumentAccess()) {
			// Document accesses get an ELEMENT path with axis -1, empty name and vocabulary id -1,
			// and no candidate index of their own.
			context.getRunningPath().add(lightID, -1, -1, new AutoIndexPath(IndexBuilder.TYPE.ELEMENT, locator, -1, "", -1));
			return;
		}

		/*
		 * In case of a name test
		 */
		String name = hitMatchable.getNameFromNameTest();
		// Stays -1 for an any kind test, and the ELEMENT, CAS and PATH suggestions below are all
		// skipped then.
		int vocabularyId = -1;

		if (name != null) {
			// The name was checked against the vocabulary in matchDynamically, so an id is
			// expected here.
			vocabularyId = locator.getDictionary().getVocabularyID(xqueryContext.getTransaction(), name);
		} else
			name = "*";

		/*
		 * Get the index type. It can be either PATH or CAS
		 */
		IndexBuilder.TYPE type = IndexBuilder.TYPE.PATH;

		// Axis value 1 is counted as an attribute step, the same as an attribute sequence.
		boolean isAttr = (hitMatchable.isAttrSequence() || (hitMatchable.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) ? true : false);
		boolean isSequence = (hitMatchable.getAccessType() == QgmAccessOp.AccessType.SEQUENCE) ? true : false;

		/*
		 * in case if value comparison
		 */
		if (hitMatchable.hasPredicate()) {
			// An axis predicate keeps the PATH type; any other predicate switches to CAS.
			QgmOperator predicate = hitMatchable.getPredicate().getExpression();

			/*
			 * if this is an axis predicate then
			 */
			if (predicate instanceof QgmAxisPredicate)
				type = IndexBuilder.TYPE.PATH;
			else {
				/*
				 * Check for point of range predicate simple enough to use a
				 * CONTENT index.
				 */
				if (IndexMatchingUtil.checkPointOrRangePredicate(predicate)) {
					// The CONTENT candidate is added right away and never enters the running path.
					IndexBuilder.TYPE contentType = IndexBuilder.TYPE.CONTENT;
					AutoIndexPath contentPath = new AutoIndexPath(contentType, locator, hitMatchable.getAxis(), name, vocabularyId);
					contentPath.setPathStat(new AutoIndexStat(1, isSequence));
					context.addCandidateIndex(contentPath);
				}
				// CAS is set even when a CONTENT index was proposed as well.
				type = IndexBuilder.TYPE.CAS;

			}

		}

		/*
		 * In case of a simple name test add corresponding ELEMENT index
		 */
		if (!isAttr && vocabularyId != -1) {
			// Attributes get no ELEMENT index, only the CAS or PATH path below.
			AutoIndexPath path = new AutoIndexPath(IndexBuilder.TYPE.ELEMENT, locator, hitMatchable.getAxis(), name, vocabularyId);
			path.setPathStat(new AutoIndexStat(1, isSequence));
			context.addCandidateIndex(path);
		}

		/*
		 * Create CAS or PATH index suggestion
		 */
		if (type != IndexBuilder.TYPE.CONTENT && vocabularyId != -1) {
			// type is only PATH or CAS here, so the CONTENT check always holds and only the
			// vocabulary id decides.
			AutoIndexPath path = new AutoIndexPath(type, locator, hitMatchable.getAxis(), name, vocabularyId);
			path.setPathStat(new AutoIndexStat(1, isSequence));
			int joinInputID = -1;
			if (hitMatchable.getCorrelatedInput() != null)
				joinInputID = hitMatchable.getCorrelatedInput().getId();
			// The correlated input id lets a consuming join or group-by poll this path later; -1
			// means none.
			context.getRunningPath().add(lightID, joinInputID, -1, path);

		}

	}
}
