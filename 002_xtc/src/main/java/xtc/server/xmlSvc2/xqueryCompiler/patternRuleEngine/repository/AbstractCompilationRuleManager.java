/*
 * Builds the pattern-registering transformers for each stage of the XQuery compiler:
 * simplification, restructuring, optimization, plan generation and automatic index enumeration.
 * For the first four stages, each getter takes one of two routes. It either fills a new
 * transformer from that stage's list of rule loaders or, when the shared useStandardConfiguration
 * flag is set, registers a fixed built-in set of patterns. A load failure in any stage prints a
 * warning, sets the flag and retries, so every later call to any of the four getters on the same
 * instance uses the built-in sets. The auto-index getter ignores the flag and always builds the
 * same six patterns.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.AccessIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.GroupByIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.MergeIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.SelectIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.StructJoinIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration.TupleVarIdxPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.AndSplitToSeriesPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.BooleanSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DDoRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitDecompositionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetTupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.MultipleCorrExprPullOutPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.RangeQueryDetectionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SelectFusionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SplitSTJPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TextAccessRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.UnnestPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ValueJoinExtractionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.DataFunctionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.DdoFunctionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.ForAtPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.LetPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.OrderByPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.QuantifiedPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.SequenceConstructionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.TypeswitchPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification.WhereLiftingPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.DependentSelectTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.DummyExprTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.GroupByTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.MergeTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.SelectToValueHashJoinTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.SelectToValueMergeJoinTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.SelectTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.SetTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.SplitTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.TupVarRefTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.UnnestTransformationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.DocCollAccessTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.NodeAccessDocScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.NodeAccessElIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.NodeAccessNavigationTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessContentIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessDocScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessElIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessLeafCasIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessSingletonDocScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.SequenceAccessSingletonElIdxScanTransformation;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern.StructJoinToNavTreeDocAccessPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern.StructJoinToNavTreeElementIndexAccessPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern.StructJoinToStackTreePattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.AutoIdxTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.PlanGenerationTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.RestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.SimplificationTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Nothing in this class assigns the four repository lists, so while useStandardConfiguration is
 * false the getters depend on those lists having been set before they are called.
 */
public abstract class AbstractCompilationRuleManager implements CompilationRuleManager
{
	// states whether the standard configuration should be used or a configuration has to be loaded
	// from the rule loaders; switched to true once loading a configured transformer fails
	protected boolean useStandardConfiguration = false;
	
	// rule loaders for the configured transformers
	protected ArrayList<RuleLoader> simplificationRepository;
	/**
	 * Read only by getRestructuringTransformer, whose loaded patterns go into a
	 * RestructuringTransformer.
	 */
	protected ArrayList<RuleLoader> restructuringRepository;
	/**
	 * Read only by getOptimizationTransformer; its loaders also fill a RestructuringTransformer,
	 * so the loaded optimization and restructuring stages differ only in which loaders are listed.
	 */
	protected ArrayList<RuleLoader> optimizationRepository;
	/**
	 * Read only by getPlanGenerationTransformer, whose loaded patterns go into a
	 * PlanGenerationTransformer.
	 */
	protected ArrayList<RuleLoader> transformationRepository;
	
	/**
	 * Registers the pattern from each loader, in list order, on the given transformer and returns
	 * that same object, which is why callers can cast the result back to the type they passed in.
	 * If any load throws, the exception leaves the loop at once and the transformer keeps only the
	 * patterns registered so far; the callers then drop it. An empty repository returns the
	 * transformer with nothing added.
	 */
	public Transformer loadTransformer(Transformer transformer,
			ArrayList<RuleLoader> repository, XTCxqueryContext context) throws XTCexception
	{
		for (RuleLoader loader : repository)
		{
			// Each loader contributes one pattern built from the context passed in, and the
			// loaders are invoked again on every getter call.
			transformer.registerPattern(loader.load(context));
		}
		
		return transformer;
	}
	
	/**
	 * Same as the overload above but hands the QGM translation context to each loader; Java picks
	 * the overload by the static type of the third argument, so restructuring and optimization
	 * come here while simplification and plan generation use the XTCxqueryContext version.
	 */
	public Transformer loadTransformer(Transformer transformer, ArrayList<RuleLoader> repository, QgmTranslationContext qgmContext) throws XTCexception
	{
		for (RuleLoader loader : repository)
		{
			transformer.registerPattern(loader.load(qgmContext));
		}
		
		return transformer;
	}
	
	@Override
	public Transformer getSimplificationTransformer(boolean prepareAlternativeNodeTrees, XTCxqueryContext context) throws XTCexception
	{
		// use standard configuration
		if (this.useStandardConfiguration)
		{
			// Nine patterns are registered in this order; only TypeswitchPattern,
			// DataFunctionPattern and DdoFunctionPattern receive the query context.
			SimplificationTransformer transformer = new SimplificationTransformer(prepareAlternativeNodeTrees);
			transformer.registerPattern(new TypeswitchPattern(context));
			transformer.registerPattern(new SequenceConstructionPattern());
			transformer.registerPattern(new LetPattern());
			transformer.registerPattern(new OrderByPattern());
			transformer.registerPattern(new DataFunctionPattern(context));
			transformer.registerPattern(new DdoFunctionPattern(context));
			transformer.registerPattern(new ForAtPattern());
			transformer.registerPattern(new QuantifiedPattern());
			transformer.registerPattern(new WhereLiftingPattern());
			
			return transformer;
		}
		// use loaded transformer
		else
		{
			// try to load the configuration
			SimplificationTransformer transformer = null;
			
			try
			{
				// The cast cannot fail because loadTransformer returns the very transformer it was
				// given.
				transformer = (SimplificationTransformer) loadTransformer(new SimplificationTransformer(prepareAlternativeNodeTrees), this.simplificationRepository, context);
			}
			catch(XTCexception e)
			{
				XTCdiagMgr.println("Warning: could not load transformer: " + e.toString());
				XTCdiagMgr.println("... using standard configuration");
				// Setting the flag before the recursive call makes that call take the standard
				// branch, so the retry recurses only once; the flag is never cleared in this
				// class, so it also switches the other stage getters to their built-in sets for
				// the life of this instance.
				this.useStandardConfiguration = true;
				return getSimplificationTransformer(prepareAlternativeNodeTrees, context);
			}
			
			return transformer;
		}
	}
	
	@Override
	public Transformer getRestructuringTransformer(boolean prepareAlternativeNodeTrees, QgmTranslationContext qgmContext) throws XTCexception
	{
		// use standard configuration
		if (this.useStandardConfiguration)
		{
			// Sixteen patterns are registered in this order; those built with qgmContext receive
			// the translation context, and the rest take no arguments.
			RestructuringTransformer transformer = new RestructuringTransformer(prepareAlternativeNodeTrees);
			transformer.registerPattern(new TupVarVarRefPattern());
			transformer.registerPattern(new DescOrSelfRemovalPattern());
			transformer.registerPattern(new DDoRemovalPattern());
			transformer.registerPattern(new TextAccessRemovalPattern());
			transformer.registerPattern(new LetTupVarVarRefPattern());
			transformer.registerPattern(new ExpressionPushDownPattern(qgmContext));
			transformer.registerPattern(new SelectFusionPattern());
			transformer.registerPattern(new UnnestPattern(qgmContext));
			transformer.registerPattern(new LetSplitPattern(qgmContext));
			transformer.registerPattern(new BooleanSplitPattern(qgmContext));
			transformer.registerPattern(new MultipleCorrExprPullOutPattern(qgmContext));
			transformer.registerPattern(new SplitSTJPushDownPattern(qgmContext));
			transformer.registerPattern(new RangeQueryDetectionPattern());
			transformer.registerPattern(new ValueJoinExtractionPattern(qgmContext));
			transformer.registerPattern(new AndSplitToSeriesPattern(qgmContext));
			transformer.registerPattern(new LetSplitDecompositionPattern(qgmContext));			
			
			return transformer;
		}
		// use a configuration from rule loaders
		else
		{
			// try to load the configuration
			RestructuringTransformer transformer = null;
			
			try
			{
				transformer = (RestructuringTransformer) loadTransformer(new RestructuringTransformer(prepareAlternativeNodeTrees), this.restructuringRepository, qgmContext);
			}
			catch(XTCexception e)
			{
				XTCdiagMgr.println("Warning: could not load transformer: " + e.toString());
				XTCdiagMgr.println("... using standard configuration");
				this.useStandardConfiguration = true;
				// Example: a loader in restructuringRepository throws, the partly filled
				// transformer is dropped, the flag becomes true, and this call returns the
				// sixteen-pattern set above.
				return getRestructuringTransformer(prepareAlternativeNodeTrees, qgmContext);
			}
			
			return transformer;
		}
	}
	
	/**
	 * In the standard configuration the optimization stage registers nothing, so a fallback here
	 * yields an empty RestructuringTransformer rather than a copy of the restructuring set.
	 */
	@Override
	public Transformer getOptimizationTransformer(boolean prepareAlternativeNodeTrees, QgmTranslationContext qgmContext) throws XTCexception
	{
		// use standard configuration
		if (this.useStandardConfiguration)
		{
			// instantiate a transformer without any patterns
			return new RestructuringTransformer(prepareAlternativeNodeTrees);
		}
		// use a configuration from rule loaders
		else
		{
			// try to load the configuration
			RestructuringTransformer transformer = null;
			
			try
			{
				transformer = (RestructuringTransformer) loadTransformer(new RestructuringTransformer(prepareAlternativeNodeTrees), this.optimizationRepository, qgmContext);
			}
			catch(XTCexception e)
			{
				XTCdiagMgr.println("Warning: could not load transformer: " + e.toString());
				XTCdiagMgr.println("... using standard configuration");
				this.useStandardConfiguration = true;
				return getOptimizationTransformer(prepareAlternativeNodeTrees, qgmContext);
			}
			
			return transformer;
		}
	}

	@Override
	public Transformer getPlanGenerationTransformer(boolean defaultEvaluation, XTCxqueryContext ectx) throws XTCexception
	{
		// use standard configuration
		if (this.useStandardConfiguration)
		{
			PlanGenerationTransformer transformer = null;
			// Both branches construct the transformer with the same two arguments, so the standard
			// and loaded plan generators differ only in their patterns.
			transformer = new PlanGenerationTransformer(defaultEvaluation, true);
			
			Pattern pattern = null;
			
			// Each pattern gets its priority before it is registered; the values run 1 to 3 for
			// the node-access patterns, 1 to 4 for the four select-related ones, 1 to 3 for the
			// structural-join ones, 1 to 6 for the sequence-access ones, and 1 for each pattern
			// standing alone; how priorities are compared is decided inside
			// PlanGenerationTransformer.
			pattern = new NodeAccessElIdxScanTransformation(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern = new NodeAccessDocScanTransformation(ectx);
			pattern.setPriority(2);
			transformer.registerPattern(pattern);
			
			pattern = new NodeAccessNavigationTransformation(ectx);
			pattern.setPriority(3);
			transformer.registerPattern(pattern);
			
			pattern = new DummyExprTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern = new SelectToValueMergeJoinTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern = new SelectToValueHashJoinTransformationPattern(ectx);
			pattern.setPriority(2);
			transformer.registerPattern(pattern);
			
			pattern = new DependentSelectTransformationPattern(ectx);
			pattern.setPriority(3);
			transformer.registerPattern(pattern);
			
			pattern = new SelectTransformationPattern(ectx);
			pattern.setPriority(4);
			transformer.registerPattern(pattern);
			
			pattern =  new TupVarRefTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new StructJoinToStackTreePattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new StructJoinToNavTreeElementIndexAccessPattern(ectx);
			pattern.setPriority(2);
			transformer.registerPattern(pattern);
			
			pattern =  new StructJoinToNavTreeDocAccessPattern(ectx);
			pattern.setPriority(3);
			transformer.registerPattern(pattern);
			
			pattern = new DocCollAccessTransformation(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new SequenceAccessLeafCasIdxScanTransformation(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new SequenceAccessContentIdxScanTransformation(ectx);
			pattern.setPriority(2);
			transformer.registerPattern(pattern);
			
			pattern =  new SequenceAccessSingletonElIdxScanTransformation(ectx);
			pattern.setPriority(3);
			transformer.registerPattern(pattern);
			
			pattern =  new SequenceAccessElIdxScanTransformation(ectx);
			pattern.setPriority(4);
			transformer.registerPattern(pattern);
			
			pattern =  new SequenceAccessSingletonDocScanTransformation(ectx);
			pattern.setPriority(5);
			transformer.registerPattern(pattern);
			
			pattern = new SequenceAccessDocScanTransformation(ectx);
			pattern.setPriority(6);
			transformer.registerPattern(pattern);
			
			pattern =  new GroupByTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new UnnestTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new SplitTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new MergeTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);
			
			pattern =  new SetTransformationPattern(ectx);
			pattern.setPriority(1);
			transformer.registerPattern(pattern);	
			
			return transformer;
		}
		else
		{
			PlanGenerationTransformer transformer = null;
			
			try
			{
				// Loaded patterns keep whatever priority their loader gave them; nothing here
				// calls setPriority on them.
				transformer = (PlanGenerationTransformer) loadTransformer(new PlanGenerationTransformer(defaultEvaluation,true), this.transformationRepository, ectx);
			}
			catch(XTCexception e)
			{
				// Unlike the other three getters, this one also prints the stack trace before
				// falling back to the standard set.
				e.printStackTrace();
				XTCdiagMgr.println("Warning: could not load transformer: " + e.toString());
				XTCdiagMgr.println("... using standard configuration");
				this.useStandardConfiguration = true;
				return getPlanGenerationTransformer(defaultEvaluation, ectx);
			}
			
			return transformer;
		}
	}

	/**
	 * Builds a new transformer with the same six patterns on every call, each given the
	 * enumeration context; it reads neither useStandardConfiguration nor any repository list, so a
	 * load failure in another stage does not change its result.
	 */
	@Override
	public AutoIdxTransformer getAutoIdxTransformer(AutoIndexEnumerationContext ctx, XTCxqueryContext ectx)
			throws XTCexception
	{
		AutoIdxTransformer transformer = new AutoIdxTransformer(true);

		transformer.registerPattern(new AccessIdxPattern(ctx));
		transformer.registerPattern(new SelectIdxPattern(ctx));
		transformer.registerPattern(new StructJoinIdxPattern(ctx));
		transformer.registerPattern(new MergeIdxPattern(ctx));
		transformer.registerPattern(new GroupByIdxPattern(ctx));
		transformer.registerPattern(new TupleVarIdxPattern(ctx));
		
		return transformer;
	}

}
