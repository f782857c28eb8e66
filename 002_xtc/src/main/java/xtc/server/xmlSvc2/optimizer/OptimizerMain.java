/*
 * Runs a query file through the whole compilation pipeline and then the optimizer, as a standalone
 * driver. main reads the query text and hands it to process. process parses, normalizes and types
 * the XQuery, simplifies it, translates it into a QGM graph, applies restructuring and
 * optimization rules, and finally calls the optimizer on the resulting graph. Along the way it
 * gathers dot renderings and matched rule names in local lists, and it prints only the
 * optimization time.
 */
package xtc.server.xmlSvc2.optimizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DebuggingCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;

public class OptimizerMain 
{
	/**
	 * Read once from the server configuration when the class loads.
	 */
	public final static String QUERY_PATH = Config.getString("xtc.server.xmlSvc.queryOptimizer.queries");
	/**
	 * The configured directory is joined to the file name without a separator, so it must end
	 * with one.
	 */
	private final static String QUERY = QUERY_PATH + "q1.xq";
	
	/**
	 * Builds the query string from the file and processes it under a fresh XTCxqueryContext; no
	 * command-line arguments are read.
	 */
	public static void main(String[] args) 
	{
		OptimizerMain optimizerMain = new OptimizerMain();
		File file = new File(QUERY);

		String result = "";
		String tmpResult;
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			tmpResult = null;
			// readLine strips each line terminator and the loop adds a newline back, so lines "a"
			// and "b" become "a\nb\n".
			while((tmpResult = reader.readLine()) != null)
			{
				result = result + tmpResult + "\n";
			}
			optimizerMain.process(new XTCxqueryContext(),result);
		}
		catch (Exception e) 
		{
			// Any Exception raised while reading or while processing ends up here, which prints
			// the trace and this message and exits with status -1.
			e.printStackTrace();
			System.out.println("could not read file " + file.toString());
			System.exit(-1);
		} 
		catch (XTCexception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The steps depend on each other in order, because each one consumes the tree or graph
	 * produced by the step before it.
	 */
	private void process(XTCxqueryContext context, String query) throws XTCexception, OptimizerException
	{
		final CompilationRuleManager compilationRuleManager = new DebuggingCompilationRuleManager();
		final String INDENT = " ";
		XTCxqueryExpression xqueryParseTree = null;
		long start = 0;
		long stop = 0;
		XTCxqueryExpression normalizedXQueryParseTree = null;
		List<String> dotGraphs = new ArrayList<String>();
		List<String> matchedPatterns = new ArrayList<String>();
		start = System.currentTimeMillis();

		/*
		 * Parse XQuery into a parse tree.
		 */
		try
		{
			XTCxqueryLexer lex = new XTCxqueryLexer(new StringReader(query));
			XTCxqueryParser parser = new XTCxqueryParser(lex, true);
			// A syntax error is only recorded with the diagnostics manager below; the exception is
			// not rethrown.
			xqueryParseTree = parser.expr();
		}
		catch (Exception e)
		{
			XTCdiagMgr.addException(25, 1, "XQuery syntax error: " + e.getMessage());
		}

		/*
		 * Normalize XQuery.
		 */
		start = System.currentTimeMillis();
		normalizedXQueryParseTree = xqueryParseTree.normalize(context);
		stop = System.currentTimeMillis();

		/*
		 * Determine and propagate the static types through a XQuery parse tree.
		 */
		start = System.currentTimeMillis();
		normalizedXQueryParseTree.getStaticType(context);
		stop = System.currentTimeMillis();
		
		// The simplification walker and the QGM translation below treat this wrapper as the root,
		// not the normalized tree itself.
		normalizedXQueryParseTree = new XTCxqueryDummyExpr(normalizedXQueryParseTree);
		/*
		 * In this step some simple retructurings are applied to a XQuery parse tree.
		 */
		TreeWalker treeWalker2 = new TreeWalker();
		treeWalker2.register(compilationRuleManager.getSimplificationTransformer(false, context));
		treeWalker2.traverseBottomUp(normalizedXQueryParseTree);
		stop = System.currentTimeMillis();

		/*
		 * The simplified XQuery expression is translated into a QGM graph.
		 */
		QgmTranslationContext translationContext = new QgmTranslationContext(context.getTransaction(),null);
		// The translation context is created with a null second argument and is later passed to
		// the restructuring and optimization transformer factories, so whatever translation
		// records in it is visible to those rules.
		QgmOperator qgmOperator = normalizedXQueryParseTree.translateToQgm(translationContext,null);
		translationContext.resolveCorrelatedInput();

		/*
		 * Determine the documents referenced by the query.
		 */
		translationContext.inferReferencedDocuments(qgmOperator);

		/*
		 * Wrap the normalized query into a dummy expression operator.
		 */
		qgmOperator = new QgmDummyExpression(qgmOperator, translationContext);

		stop = System.currentTimeMillis();

		/*
		 * Prior to restructuring.
		 */
		DotTranslationContext dotTranslationContext = new DotTranslationContext();
		// Rendered before restructuring, so the list holds a before snapshot and an after snapshot
		// of the graph.
		dotGraphs.add(qgmOperator.toDotString(INDENT, dotTranslationContext));

		/*
		 * Apply restructuring rules.
		 */
		TreeWalker treeWalker = new TreeWalker();
		Transformer compilationTransformer = compilationRuleManager.getRestructuringTransformer(true, translationContext);
		treeWalker.register(compilationTransformer);

		boolean success = true;
		try
		{
			start = System.currentTimeMillis();
			// An XTCexception from restructuring or from tuple-variable inference is caught, so
			// the matched patterns and the after-restructuring graph are still collected; success
			// carries the failure to the check further down.
			treeWalker.traverseBottomUp(qgmOperator);
			stop = System.currentTimeMillis();
			
			// Runs only if the restructuring pass completed without throwing.
			translationContext.inferNonCorrelatedTupleVariables(qgmOperator);
		}
		catch (XTCexception e) {
			e.printStackTrace();
			success = false;
		}
		// The marker is appended after the restructuring rule names whether or not the
		// tuple-variable step succeeded.
		matchedPatterns.addAll(compilationTransformer.getMatchedPatternsAsStringArray());
		matchedPatterns.add("[TupleVariableAnalysis]");
		
		/*
		 * After restructuring.
		 */
		TreeWalker treeWalker3 = new TreeWalker();
		treeWalker3.register(new PrintInitializerObserver());
		// A top-down pass with a PrintInitializerObserver runs over the restructured graph before
		// it is rendered again.
		treeWalker3.traverseTopDown(qgmOperator);
		dotGraphs.add(qgmOperator.toDotString(INDENT, new DotTranslationContext()));

		// The restructuring failure is rethrown only here, after both graphs were rendered; in
		// that case the optimization rules and the optimizer are skipped.
		if (!success)
			throw new XTCexception("Restructuring not successful");

		/*
		 * Apply optimization rules
		 */
		start = System.currentTimeMillis();
		TreeWalker treeWalker4 = new TreeWalker();
		// Uses the same translation context as restructuring, again with the flag set to true.
		compilationTransformer = compilationRuleManager.getOptimizationTransformer(true, translationContext);
		/*
		 * Rule set empty => no dot graph for optimization step.
		 */
		if (!compilationTransformer.isEmpty())
		{
			treeWalker4.register(compilationTransformer);
			treeWalker4.traverseBottomUp(qgmOperator);
			// The cast requires the debugging rule manager to hand out a
			// QgmCollectingRestructuringTransformer for optimization; its collected dot plans are
			// appended after the two earlier graphs.
			dotGraphs.addAll(((QgmCollectingRestructuringTransformer) compilationTransformer).getDotPlans());
			matchedPatterns.addAll(compilationTransformer.getMatchedPatternsAsStringArray());
		}
		stop = System.currentTimeMillis();

		start = System.currentTimeMillis();
		// A new optimizer, which loads its own configuration, is built for this run; the returned
		// plans are not kept, and only the elapsed time is reported.
		OptimizerFactory.newOptimizer(context).optimize(qgmOperator,context);
		stop = System.currentTimeMillis();
		
		// start and stop were last set around the optimizer call, so the earlier phases are not
		// part of this figure.
		System.out.println("Optimization took " + ((stop - start)) + " ms");
	}
}
