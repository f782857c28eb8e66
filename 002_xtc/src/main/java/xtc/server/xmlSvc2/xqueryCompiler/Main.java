/*
 * Drives one XQuery file through the whole compile-and-run pipeline and prints every intermediate
 * form and a timing breakdown. transform parses the query, then normalizes it, infers its static
 * type and simplifies it. It then translates it to a QGM, runs the restructuring rewrites and an
 * HTJ discovery pass, generates plans and builds the physical operator tree. Finally it pulls
 * every result tuple from that tree. The stages share xtcxQueryContext and qgmTranslationContext
 * and must run in this order, since later stages read what earlier ones stored, such as the
 * referenced documents used to load indexes. Dot files and the matched patterns are written under
 * outputPath.
 */
package xtc.server.xmlSvc2.xqueryCompiler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import xtc.server.XTCexception;
import xtc.server.util.Config;
import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc.external.QueryProcessorTimings;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.FirstPlanConstructionObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.QgmConsistencyObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeStructureConsistencyObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.HtjDiscoveryPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DebuggingCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Main class for test purposes.
 */
public class Main {
    /**
     * Built once at class load; the configured directory and file name are concatenated with no
     * separator inserted.
     */
    public static final String queryPath   = Config.getString("xtc.server.xmlSvc.queryOptimizer.queries") + "xmark19.xq";
    /**
     * Used as a plain prefix, so file names such as query_000.dot are appended directly to it.
     */
    public static final String outputPath  = Config.getString("xtc.server.xmlSvc.queryOptimizer.qgmoutput");

    public static void main(String[] args) {
		Main app = new Main();
		File file = new File(queryPath);
		// Each line read gets "\n" appended, including the last, so a two-line file yields
		// "a\nb\n".
		String query = "";
		try {
		    BufferedReader bufferedReader = new BufferedReader(new FileReader(
			    file));
		    String line = null;
	
		    while ((line = bufferedReader.readLine()) != null)
			query = query + line + "\n";
	
		} catch (Exception e) {
		    System.out.println("could not read file " + file.toString());
		    // Any failure to open or read the file ends the process with status -1 before
		    // transform runs.
		    System.exit(-1);
		}
	
		System.out.println(app.transform(query));
    }

    /**
     * Returns the string form of the result tuple sequence, or "\nno result" when any stage
     * throws, since exceptions are only printed and queryResult then stays null.
     */
    public String transform(final String query) {

		XTCxqueryContext xtcxQueryContext = new XTCxqueryContext();
		// The debugging manager supplies the simplification, restructuring and plan generation
		// transformers used below.
		CompilationRuleManager manager = new DebuggingCompilationRuleManager();
		PalTupleSequence queryResult =null;
	
		QueryProcessorTimings timings = null;
		XTCxqueryExpression parseTree = null;
	
		String beforeQuery = null;
		String normalizedQuery = null;
	
		// Wall-clock timestamps in milliseconds; the durations printed at the end are differences
		// between consecutive ones.
		long durationParsing, parsingStart = 0, parsingEnd = 0;
		long typingEnd = 0;
		long normalisationEnd = 0;
		long simlificationEnd = 0;
		long restructuringStart = 0, restructuringEnd = 0;
		long totalEndTime = 0;
	
		// parse the query
		try {
		    parsingStart = System.currentTimeMillis();
		    XTCxqueryParser parser = new XTCxqueryParser(new XTCxqueryLexer(
			    new StringReader(query)), true);
		    // On a parse failure parseTree stays null, and the toString call below throws
		    // NullPointerException into the generic handler, giving "\nno result".
		    parseTree = parser.expr();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// Taken outside the try so parsingEnd is set even when parsing fails.
		parsingEnd = System.currentTimeMillis();
	
		try {

		    beforeQuery = parseTree.toString();
		    System.out.println("\n\nbefore normalization:\n "
			    + beforeQuery);
	
		    // normalize the query
		    XTCxqueryExpression normalizedQueryExpr = parseTree
			    .normalize(xtcxQueryContext);
		    normalisationEnd = System.currentTimeMillis();
		    normalizedQuery = normalizedQueryExpr.toString();
		    System.out.println("\n\nafter normalization:\n "
			    + normalizedQuery);
	
		    // derive type of query expression
		    XTCxqueryType inferedType = normalizedQueryExpr
			    .getStaticType(xtcxQueryContext);
		    typingEnd = System.currentTimeMillis();
		    System.out.println("\nInfered type: "
			    + inferedType.toString() + "\n");
	
		    // All later walks over the expression tree run on this wrapper rather than on
		    // normalizedQueryExpr itself.
		    XTCxqueryExpression queryExpr = new XTCxqueryDummyExpr(
			    normalizedQueryExpr);

		    // initialize tree walker
		    TreeWalker treeWalker = new TreeWalker();
		    PrintObserver printObserver = new PrintObserver();
		    printObserver.setPrintDeweyId(true);
		    treeWalker.register(printObserver);
	
		    // check consistency of parsed and normalized query
		    System.out
			    .println("\n\nChecking tree structure of normalized query ...");
	
		    TreeWalker consistencyTreeWalker = new TreeWalker();
		    TreeStructureConsistencyObserver consistencyChecker = new TreeStructureConsistencyObserver();
		    consistencyTreeWalker
			    .register(consistencyChecker);
		    // The same consistency walker is reused for every later check; reset is called after
		    // each traversal so its observer starts fresh on the next tree.
		    consistencyTreeWalker.traverseTopDown(queryExpr);
		    consistencyChecker.reset();
	
		    System.out
			    .println("Checking tree structure done.");
	
		    // prepare and use simplification transformer
		    TreeWalker simplifyTreeWalker = new TreeWalker();
		    Transformer simplificationTransformer = manager
			    .getSimplificationTransformer(false, xtcxQueryContext);
		    simplifyTreeWalker.register(simplificationTransformer);
		    // Runs the simplification transformer over the wrapped tree; simlificationEnd is taken
		    // after this pass.
		    simplifyTreeWalker.traverseBottomUp(queryExpr);
		    simlificationEnd = System.currentTimeMillis();
	
		    // print simplified query
		    System.out.println("\n\nSimplified expression:\n");
		    System.out.println(queryExpr.toString());
	
		    // check tree structure of simplified query
		    System.out
			    .println("\n\nChecking tree structure of simplified query ...");
		    consistencyTreeWalker.traverseTopDown(queryExpr);
		    consistencyChecker.reset();
		    System.out
			    .println("Checking tree structure of simplified query done.");
	
		    // traverse parse tree and translate query to qgm
		    QgmTranslationContext qgmTranslationContext = new QgmTranslationContext();
		    QgmOperator expr = queryExpr.translateToQgm(
			    qgmTranslationContext, null);
		    // Both calls need the complete QGM; the referenced documents collected here later
		    // drive loadIndexes.
		    qgmTranslationContext.resolveCorrelatedInput();
		    qgmTranslationContext.inferReferencedDocuments(expr);
	
		    // encapsulate expression in a QgmDummyExpression
		    QgmOperator qgmPlanOperator = new QgmDummyExpression(expr,
			    qgmTranslationContext);
	
		    // print qgm in dot format
		    BufferedWriter bufferedWriter = new BufferedWriter(
			    new FileWriter(new File(outputPath + "query_000.dot")));
	
		    // query_000.dot captures the QGM before any rewriting; query_final.dot below captures
		    // it after both rewrite passes.
		    bufferedWriter.write(qgmPlanOperator
			    .toDotString("", new DotTranslationContext()));
		    bufferedWriter.flush();
	
		    System.out
			    .println("\n\nChecking tree structure of qgm ...");
		    consistencyTreeWalker.traverseTopDown(qgmPlanOperator);
		    consistencyChecker.reset();
		    System.out
			    .println("Checking tree structure of qgm done.");
	
		    System.out
			    .println("\n\nChecking consistency of qgm ...");
		    QgmConsistencyObserver qgmConsistencyObserver = new QgmConsistencyObserver();
		    TreeWalker qgmConsistencyTreeWalker = new TreeWalker();
		    qgmConsistencyTreeWalker
			    .register(qgmConsistencyObserver);
		    qgmConsistencyTreeWalker
			    .traverseTopDown(qgmPlanOperator);
		    System.out
			    .println("Checking consistency of qgm done.");
	
		    TreeWalker rewriteTreeWalker;
		    Transformer rewriteTransformer = manager
			    .getRestructuringTransformer(true, qgmTranslationContext);
		    rewriteTreeWalker = new TreeWalker();
		    rewriteTreeWalker.register(rewriteTransformer);
	
		    // REWRITE QGM
		    restructuringStart = System.currentTimeMillis();
		    // Only this traversal is timed by restructuringStart and restructuringEnd; the printed
		    // figure excludes the HTJ pass that follows.
		    rewriteTreeWalker.traverseBottomUp(qgmPlanOperator);
		    restructuringEnd = System.currentTimeMillis();
		    
		    System.out.println("restructuring took " + (restructuringEnd - restructuringStart));
	
		    // Try some pattern to find kinds of HPTs and horizontal
		    // twig joins
	
		    rewriteTransformer.clear();
	
		    // After clear, the same walker runs a second bottom-up pass with HtjDiscoveryPattern
		    // registered on the transformer.
		    rewriteTransformer
			    .registerPattern(new HtjDiscoveryPattern(
				    qgmTranslationContext));
		    rewriteTreeWalker.traverseBottomUp(qgmPlanOperator);
		    
		    // initialize all non-correlated tuple variables
		    qgmTranslationContext.inferNonCorrelatedTupleVariables(qgmPlanOperator);
		    
		    TreeWalker initializerTreeWalker = new TreeWalker();
		    PrintInitializerObserver initializerObserver = new PrintInitializerObserver();
		    initializerTreeWalker.register(initializerObserver);
		    // Runs after inferNonCorrelatedTupleVariables so the observer sees the tuple variables
		    // as initialized.
		    initializerTreeWalker.traverseTopDown(qgmPlanOperator);	
	
		    // print qgm in dot format
		    bufferedWriter = new BufferedWriter(new FileWriter(
			    new File(outputPath + "query_final.dot")));
	
		    bufferedWriter.write(qgmPlanOperator
			    .toDotString("", new DotTranslationContext()));
		    bufferedWriter.flush();
					
		    System.out
		    .println("\n\nChecking tree structure of rewritten query ...");
		    consistencyTreeWalker.traverseTopDown(qgmPlanOperator);
		    consistencyChecker.reset();
		    System.out
			    .println("Checking tree structure of simplified query done.");
	
		    System.out
			    .println("\n\nChecking consistency of qgm ...");
		    // The second QGM check builds a new observer and walker instead of reusing the first
		    // ones.
		    qgmConsistencyObserver = new QgmConsistencyObserver();
		    qgmConsistencyTreeWalker = new TreeWalker();
		    qgmConsistencyTreeWalker
			    .register(qgmConsistencyObserver);
		    qgmConsistencyTreeWalker
			    .traverseTopDown(qgmPlanOperator);
		    System.out
			    .println("Checking consistency of qgm done.");
	
		    System.out
			    .println("\n\nRewritten QgmPlan");
	
		    // print and write the matched patterns
		    System.out
			    .println("\n\nMatched Patterns ========================");
		    System.out
			    .println(rewriteTransformer.getMatchedPatternsAsString());
	
		    bufferedWriter = new BufferedWriter(new FileWriter(
			    new File(outputPath + "matched_patterns.txt")));
		    // The file and the console both hold the matched patterns as they stand after the HTJ
		    // pass.
		    bufferedWriter
			    .write(rewriteTransformer.getMatchedPatternsAsString());
		    bufferedWriter.flush();
		    bufferedWriter.close();
	
		    // generate physical algebra plans
	
		    // fill the context with index information
		    xtcxQueryContext.loadIndexes(qgmTranslationContext
			    .getReferencedDocuments(), false);
	
		    TreeWalker walkThrough = new TreeWalker();
		    // Indexes are loaded into xtcxQueryContext first, because this transformer is built
		    // from that context.
		    Transformer transform = manager.getPlanGenerationTransformer(true, xtcxQueryContext);
		    walkThrough.register(transform);
		    walkThrough.traverseTopDown(qgmPlanOperator);
		    System.out.println("Matched transformation patterns:");
		    System.out.println(transform.getMatchedPatternsAsString());

		    ////////////////////////////////////////
		    // INIT PHYSICAL PLAN
		    ////////////////////////////////////////
	
		    TreeWalker firstPlanConstructionTree = new TreeWalker();
	
		    // initiate first plan tree walker
		    FirstPlanConstructionObserver firstPlanConstructionObserver = new FirstPlanConstructionObserver(
			    xtcxQueryContext);
		    firstPlanConstructionTree.register(firstPlanConstructionObserver);
		    // The observer builds the physical plan while the walker visits the QGM bottom-up;
		    // getPlan then returns the root operator.
		    firstPlanConstructionTree.traverseBottomUp(qgmPlanOperator);
	
		    // initiate plan creation
		    PalOperator rootOperator = firstPlanConstructionObserver.getPlan();
	
		    long palPlanTranslationEnd = System.currentTimeMillis();

		    PalTupleSequence sequence = new PalTupleSequence();
		    new ExternalSequence();
		    
		    ///////////////////////////////////////
		    // GETTING RESULT TUPLES
		    ///////////////////////////////////////
		    rootOperator.open();
		    // Iterator protocol: open, call next until it returns null, then close; an empty
		    // result leaves the sequence empty but still non-null.
		    PalTuple tuple = rootOperator.next();
		    while(tuple!=null) {
			sequence.appendToSequence(tuple);
			tuple  = rootOperator.next();
 		    }
		    
		    long palPlanExecutionEnd = System.currentTimeMillis();
		    // close runs after palPlanExecutionEnd, so its cost falls into the materialization
		    // time, not the execution time.
		    rootOperator.close();
		    queryResult = sequence;
		    totalEndTime = System.currentTimeMillis();
	
		    // Write out the query statistics
		    timings = new QueryProcessorTimings();
	
		    // Normalization is measured from parsingEnd, so it also includes printing the parsed
		    // tree; simplification starts at typingEnd and also covers the first consistency
		    // check.
		    long durationNormalisation = normalisationEnd
			    - parsingEnd;
		    long durationSimplification = simlificationEnd
			    - typingEnd;
		    // Restructuring here spans from simplification's end to the rewrite's end, so it also
		    // includes QGM translation, the dot file write and the consistency checks, and is
		    // larger than the figure printed earlier.
		    long durationRestructuring = restructuringEnd
			    - simlificationEnd;
		    // Physical construction also includes the HTJ pass, the file writes, loadIndexes and
		    // plan generation.
		    long durationPhysicalConstruction = palPlanTranslationEnd
			    - restructuringEnd;
		    long durationPlanExecution = palPlanExecutionEnd
			    - palPlanTranslationEnd;
		    long durationMaterialization = totalEndTime
			    - palPlanExecutionEnd;
		    // Total time is measured from parsingStart, so the listed stages add up to it apart
		    // from the span between parsing and normalisationEnd already counted above.
		    long durationTotal = totalEndTime - parsingStart;
		    durationParsing = parsingEnd - parsingStart;
		    
		    long durationTyping = typingEnd - normalisationEnd;
		    
		    
		    System.out.println("total time:\t\t" + durationTotal);
		    timings.setTotalTimings(durationTotal);
	
		    System.out.print("parser time:\t\t" + durationParsing);
		    // Each share is 100 times the stage duration over the total; for example, 50 ms of
		    // parsing in a 200 ms total prints 25.0 %, and a total of 0 prints NaN rather than
		    // throwing.
		    System.out.println(" ("
			    + (double) (100 * (parsingEnd - parsingStart))
			    / (double)durationTotal + " %)");
	
		    System.out.print("normalization time:\t" + durationNormalisation);
		    System.out.println(" ("
			    + (double) (100 * durationNormalisation)
			    / (double)durationTotal + " %)");
	
		    System.out.print("typing time:\t\t" + (durationTyping));
		    System.out
			    .println(" ("
				    + (double) (100 * durationTyping)
				    / (double)durationTotal + " %)");
	
		    System.out.print("simplification time:\t"
			    + durationSimplification);
		    System.out.println(" ("
			    + (double) (100 * durationSimplification)
			    / (double)durationTotal + " %)");
	
		    System.out.print("restructuring time:\t"
			    + durationRestructuring);
		    System.out.println(" ("
			    + (double) (100 * durationRestructuring)
			    / (double)durationTotal + " %)");
		    
		    System.out.print("translation time:\t"
			    + durationPhysicalConstruction);
		    System.out.println(" ("
			    + (double) (100 * durationPhysicalConstruction)
			    / (double)durationTotal + " %)");
	
		    System.out.print("execution time:\t\t"
			    + durationPlanExecution);
		    System.out.println(" ("
			    + (double) (100 * durationPlanExecution)
			    / (double)durationTotal + " %)");
	
		    System.out.print("materialization time:\t"
			    + durationMaterialization);
		    System.out.println(" ("
			    + (double) (100 * durationMaterialization)
			    / (double)durationTotal + " %)");
	
		    // Only the total and materialization times are recorded in the timings object.
		    timings.setMaterializationTimings(durationMaterialization);	   
		    
		} catch (XTCexception e) {
		    e.printStackTrace();
		}catch (Exception e) {
		    e.printStackTrace();
		}
    
		// queryResult is assigned only after execution finishes, so an exception at any earlier
		// stage leads to the fallback string.
		if (queryResult != null) {
		    return queryResult.toString();
		}
		return "\nno result";
    }
}
