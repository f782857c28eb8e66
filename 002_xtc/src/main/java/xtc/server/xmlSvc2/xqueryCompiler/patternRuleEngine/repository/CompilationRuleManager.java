/*
 * Declares the factory for the transformers used at each XQuery compilation stage; every getter
 * may throw XTCexception.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.AutoIdxTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public interface CompilationRuleManager
{
	public Transformer getSimplificationTransformer(boolean prepareAlternativeNodeTrees, XTCxqueryContext ctx) throws XTCexception;
	
	public Transformer getRestructuringTransformer(boolean prepareAlternativeNodeTrees, QgmTranslationContext qgmContext) throws XTCexception;
	
	public Transformer getOptimizationTransformer(boolean prepareAlternativeNodeTrees, QgmTranslationContext qgmContext) throws XTCexception;
	
	/**
	 * Takes a defaultEvaluation flag where the other stage getters take
	 * prepareAlternativeNodeTrees.
	 */
	public Transformer getPlanGenerationTransformer(boolean defaultEvaluation, XTCxqueryContext ectx) throws XTCexception;

	/**
	 * Unlike the other getters, this one returns the concrete AutoIdxTransformer type rather than
	 * Transformer.
	 */
	public AutoIdxTransformer getAutoIdxTransformer(AutoIndexEnumerationContext ctx, XTCxqueryContext ectx) throws XTCexception;
}
