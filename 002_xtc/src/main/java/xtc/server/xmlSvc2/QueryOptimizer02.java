/*
 * Compiles an XQuery string through parsing, normalization, type inference, rule-based rewriting,
 * translation into a QGM operator tree, restructuring and optional QGM optimization, then asks the
 * optimizer for candidate plans, turns each into a PAL operator and runs every one after clearing
 * buffers. Instead of query output it returns a statistics-only XQueryResult holding one
 * ExecutionTimings entry per plan. The public process builds a fresh context per call and
 * delegates to the private pipeline, and execute drains one operator. When collectPlans is set,
 * dot renderings and labels of intermediate QGM trees are gathered alongside. Any XTCexception
 * after parsing makes process return null.
 */
package xtc.server.xmlSvc2;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc.external.ExecutionTimings;
import xtc.server.xmlSvc.procedure.buffer.ClearBuffers;
import xtc.server.xmlSvc2.XQueryResult.ResultType;
import xtc.server.xmlSvc2.optimizer.OptimizerException;
import xtc.server.xmlSvc2.optimizer.OptimizerFactory;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.Translator;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorFactory;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DynamicCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.StaticCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;

/**
 * The managers passed in are kept for the life of the processor; each query gets its own rule
 * manager and context as locals, so no per-query state is held in fields between calls.
 */
public class QueryOptimizer02  implements XTCxqueryProcessor {
	public final static int partitionSize = 10000;
	public final static boolean checkTwigStructure = true;
	private XTCnodeMgr xtcNodeMgr = null;
	private MetaDataMgr metaDataMgr;
	private CompilationRuleManager compilationRuleManager = new StaticCompilationRuleManager();
	private IndexManager indexMgr;				// The index manager
	private AutoIndexManager autoIndexMgr;		// The autoindex manager
	//Debug ===============================================================================
	private static final boolean DEBUG = false;
	public static final boolean DEBUG_AI = false;
	private Random random;
	public static final boolean exposeStatistics = true;
	//End Debug ===========================================================================
	public QueryOptimizer02(MetaDataMgr metaDataMgr, XTCnodeMgr xtcNodeMgr, IndexManager indexMgr,
			AutoIndexManager autoIndexManager) 
	{
		this.xtcNodeMgr = xtcNodeMgr;
		this.metaDataMgr = metaDataMgr;
		this.indexMgr = indexMgr;										// save the index manager
		this.autoIndexMgr = autoIndexManager;		// save the autoindex manager
		
		this.random = new Random();
	}
	
	@Override
	public XQueryResult process(XTCtransaction transaction, String query, ResultType type, boolean collectPlans) throws XTCexception {
		// Each call gets a new XTCxqueryContext binding the transaction to the node, index and
		// metadata managers; note the argument order differs between the two process signatures
		// (collectPlans comes before type in the private one).
		return process(new XTCxqueryContext(xtcNodeMgr,indexMgr,metaDataMgr,transaction), query, collectPlans, type);		
	}	

	/**
	 * Runs the stages in a fixed order, each consuming the previous stage's tree: parse,
	 * normalize, infer types, rewrite, translate to QGM, restructure, optimize, generate plans,
	 * execute. Restructuring must succeed before optimization starts; otherwise an XTCexception is
	 * thrown and, like every XTCexception in the main try block, turns into a null return.
	 */
	private XQueryResult process(XTCxqueryContext context, String query, boolean collectPlans, ResultType type) throws XTCexception
	{		
		// Verwendet fuer dynamisches Zusammenstellen von Optimierungsregeln
		CompilationRuleManager myCompilationRuleManager = new DynamicCompilationRuleManager();
		
		/*****************************************************************************************
		 * 
		 * Parsing 
		 * 
		 *****************************************************************************************/
		
		XTCxqueryExpression expr = null;
		// Both lists stay null unless collectPlans is true, and every later use of them is guarded
		// by that flag.
		ArrayList<String> dotPlanList = null;
		ArrayList<String> planNames = null;
		
		if (collectPlans==true) {
			// The rule manager is replaced by a new DynamicCompilationRuleManager, discarding the
			// one created just above.
			myCompilationRuleManager = new DynamicCompilationRuleManager(); // TODO warum wieder hier
			dotPlanList = new ArrayList<String>();
			planNames = new ArrayList<String>();
		}		
		
		// start and end are shifted after each stage, but only the pair reset around plan
		// generation and the pairs around each plan run are printed or recorded.
		long start = System.currentTimeMillis();
		long end = 0;
		
		if (DEBUG) {
			System.out.println("Parsing");
		}
		
		try {
			Reader r = new StringReader(query);
			XTCxqueryLexer lexer = new XTCxqueryLexer(r);
			expr = new XTCxqueryParser(lexer, true).expr();				
		}
		catch (Exception xce) {
			// Lexer or parser failures of any kind are reported to the diagnostics manager as an
			// XQuery syntax error carrying the exception message.
			XTCdiagMgr.addException(
					25,
					1, 
					"XQuery syntax error: " + xce.getMessage());
		}
		start = end;
		end = System.currentTimeMillis();
		
		try {
			/*****************************************************************************************
			 * 
			 * Normalization
			 * 
			 *****************************************************************************************/	
			
			if (DEBUG) {
				System.out.println("Normalization");
			}
			
			XTCxqueryExpression normalizedExpression = expr.normalize(context);			
			start = end;
			end = System.currentTimeMillis();
			
			/*****************************************************************************************
			 * 
			 * Typeinference for expressions
			 * 
			 *****************************************************************************************/
			if (DEBUG) {
				System.out.println("Typeinference");
			}
			
			// Type inference runs after normalization and before rewriting; the returned type
			// itself is not kept.
			normalizedExpression.getStaticType(context);
			start = end;
			end = System.currentTimeMillis();
			/*****************************************************************************************
			 * 
			 * Rewriting expressions
			 * 
			 *****************************************************************************************/
			if (DEBUG) {
				System.out.println("Rewriting");				
			}
			
			// The normalized tree is wrapped in a dummy root before the bottom-up rewrite, and all
			// later steps work from this wrapper rather than from normalizedExpression.
			XTCxqueryExpression tmpExpr = new XTCxqueryDummyExpr(normalizedExpression);		
			TreeWalker treeWalker = new TreeWalker();
			// Simplification rules come from the per-query rule manager; false is passed here,
			// while the restructuring and optimization transformers receive collectPlans.
			treeWalker.register(myCompilationRuleManager.getSimplificationTransformer(false, context));
			treeWalker.traverseBottomUp(tmpExpr);	
			start = end;
			end = System.currentTimeMillis();
			
			/*****************************************************************************************
			 * 
			 * Translation to QGM expressions
			 * 
			 *****************************************************************************************/
			if (DEBUG) {
				System.out.println("Translation to QGM");
			}
			
			QgmTranslationContext qgmTranslationContext 
				= new QgmTranslationContext(context.getTransaction(), context);
			// The wrapper is translated with no parent operator; correlated inputs and referenced
			// documents are resolved afterwards, and indexes must be loaded before plan
			// generation, which looks them up.
			QgmOperator qgmExpression = tmpExpr.translateToQgm(qgmTranslationContext, null);
			
			qgmTranslationContext.resolveCorrelatedInput();
			qgmTranslationContext.inferReferencedDocuments(qgmExpression);
			// load the indexes of the referenced documents, which the optimizer looks up (this
			// processor gathers no auto-index candidates)
			context.loadIndexes(qgmTranslationContext.getReferencedDocuments(), false);
			if (DEBUG) {
				System.out.println("[QueryOptimizer.process] Translating top to QGM operator.");
			}
			// the translated query is wrapped in a dummy root operator
			QgmOperator qgmNormalizedExpression = new QgmDummyExpression(qgmExpression, qgmTranslationContext);
			if (DEBUG) {
				System.out.println("Done.");
			}
			start = end;
			end = System.currentTimeMillis();
			
			/*****************************************************************************************
			 * 
			 * Restructuring QGM expressions
			 * 
			 *****************************************************************************************/		

			// Start Restructuring
			if (collectPlans) {
				// The first dot entry captures the QGM tree before any restructuring rule fires.
				String dot = qgmNormalizedExpression.toDotString(
					" ", 
					new DotTranslationContext());
				dotPlanList.add(dot);
			}
			
			if (DEBUG) {
				System.out.println("Restructuring");
			}
			boolean compileSuccessful;
			TreeWalker qgmNormalizedExpressionWalker = new TreeWalker();
			// With collectPlans set, this transformer is later cast to
			// QgmCollectingRestructuringTransformer to read its dot plans, so the rule manager
			// must return that type in that case.
			Transformer restructuringTransformer = myCompilationRuleManager.getRestructuringTransformer(collectPlans, qgmTranslationContext);
			qgmNormalizedExpressionWalker.register(restructuringTransformer);
			compileSuccessful = true;
			
			try {
				long startRestructuringTime = System.currentTimeMillis();
				qgmNormalizedExpressionWalker.traverseBottomUp(qgmNormalizedExpression);
				long stopRestructuringTime = System.currentTimeMillis();
				// Tuple-variable inference runs only after a traversal that threw nothing, on the
				// restructured tree.
				qgmTranslationContext.inferNonCorrelatedTupleVariables(qgmNormalizedExpression); //TODO Maybe, this should be done in a separate transformation step?
				if (DEBUG) {
					System.err.println("Restructuring needed " + (stopRestructuringTime -startRestructuringTime) + " ms");
				}
			} catch (XTCexception e) {
				// Failure is recorded rather than rethrown so that, with collectPlans, the dot
				// plans gathered up to the failure are still collected before the exception is
				// raised below.
				e.printStackTrace();
				compileSuccessful = false;
			}
			
			if (collectPlans) {
				dotPlanList.addAll(((QgmCollectingRestructuringTransformer)restructuringTransformer).getDotPlans());
			}
			
			// End Restructuring
			
			
			//Debugging output inbetween, first for Dot
			if (collectPlans) {
				// Label for the initial dot entry; the collectPlans branch before restructuring
				// always added that entry, so the check holds whenever this branch runs.
				if (dotPlanList.size()>0) {
					planNames.add("[InitialQgmInstance]");
				}
				planNames.addAll(restructuringTransformer.getMatchedPatternsAsStringArray());
				
				planNames.add("[TupleVariableAnalysis]");
				
				// A top-down pass with PrintInitializerObserver precedes the dot rendering
				// labelled [TupleVariableAnalysis], which shows the tree after restructuring.
				TreeWalker dotDebugWalker = new TreeWalker();
				dotDebugWalker.register(new PrintInitializerObserver());
				dotDebugWalker.traverseTopDown(qgmNormalizedExpression);
				
				String lastDot = qgmNormalizedExpression.toDotString(
						" ", 
						new DotTranslationContext());
				dotPlanList.add(lastDot);		
				
			}
			
			
			//from now on restructuring and compilation methods belong together and cannot be seperated
			// done in AbstractCompilationRule
			
			
			if (!compileSuccessful) {
				throw new XTCexception("Restructuring not successful");
			}
			
			start = end;
			end = System.currentTimeMillis();

			/*****************************************************************************************
			 * 
			 * Optimization of QGM expressions
			 * 
			 *****************************************************************************************/	
			
			if (DEBUG) {
				System.out.println("Optimization");
			}
		    TreeWalker optTree = new TreeWalker();
		    Transformer optimizationTransformer = myCompilationRuleManager.getOptimizationTransformer(collectPlans, qgmTranslationContext);
		    
			
			// An empty optimization transformer skips both the traversal and the plan collection,
			// so the QGM tree enters plan generation as restructuring left it.
			if (!optimizationTransformer.isEmpty()) {
				optTree.register(optimizationTransformer);
				
				optTree.traverseBottomUp(qgmNormalizedExpression);
				
				if (collectPlans) {
					dotPlanList.addAll(((QgmCollectingRestructuringTransformer)optimizationTransformer).getDotPlans());
					planNames.addAll(optimizationTransformer.getMatchedPatternsAsStringArray());
				}

			}
			
			
			if (DEBUG) {
				System.out.println("Completed Optimization");
			}		
			
			start = end;
			end = System.currentTimeMillis();

			if (collectPlans) {
				// The last dot rendering is repeated as the final instance; the list is not empty
				// here because the collectPlans branch after restructuring always appended one.
				dotPlanList.add(dotPlanList.get(dotPlanList.size()-1));
				planNames.add("[FinalQgmInstance]");
			}
			
			List<Plan> optimizedPlans = new ArrayList<Plan>();
			// Timing restarts here so the printed optimization time covers plan generation and PAL
			// translation only.
			start = System.currentTimeMillis();
			try {
				optimizedPlans = OptimizerFactory.newOptimizer(context).optimize(qgmNormalizedExpression, context);
			} catch (OptimizerException e) {
				// The optimizer's exception is replaced by an XTCexception with no message, which
				// the outer catch turns into a null return.
				throw new XTCexception();
			}
			
			List<PalOperator> pals = new ArrayList<PalOperator>(optimizedPlans.size());
			
			Translator t = TranslatorFactory.getTranslator();
			// Plans keep the optimizer's order; the position in pals becomes the planId reported
			// below.
			for (Plan plan : optimizedPlans) {
				pals.add(t.translate(plan, context));
			}
			end = System.currentTimeMillis();
			
			// The result carries no query output: an empty string with type STATISTICS_ONLY and,
			// after the loop, one ExecutionTimings info object per plan.
			XQueryResult rv = new XQueryResult("");
			rv.setResultType(ResultType.STATISTICS_ONLY);
			System.out.println("Optimization took "+(end-start));
			System.out.println("[QueryOptimizer02] found "+pals.size()+" plans");
			int planId = 0;
			// -1 marks no run yet. fastest takes the first time, then any smaller one; slowest
			// needs no special case because any elapsed time of 0 or more exceeds -1. Runs of 30,
			// 12 and 45 ms give fastest 12 and slowest 45; with no plans both print -1.
			long fastest = -1;
			long slowest = -1;
			for (PalOperator pal : pals) {
				// CLEAR BUFFERS ATM not the fairest comparison, but for now must do.
				ClearBuffers proc = new ClearBuffers();
				proc.prepare(context, "");
				proc.execute();
				// Timing starts after buffer clearing, so it covers only execute, including its
				// closing System.gc call.
				start = System.currentTimeMillis();
				// XXX Exception handling?
				execute(pal,type,context);
				end = System.currentTimeMillis();
				if (fastest == -1) {
					fastest = end-start;
				} else {
					if (fastest > (end-start)) {
						fastest = end-start;
					}
				}
				if (slowest < (end-start)) {
					slowest = end-start;
				}
				System.out.println("[QueryOptimizer02] Execution of plan " + planId + " took: " + (end-start) + " ms");
				System.out.println("---------------------");
				// Each entry records the plan's dot rendering, its id, the elapsed milliseconds
				// and the query text.
				rv.addInfoObject(new ExecutionTimings(pal.toDotString(),planId,(end-start),query));
				planId++;
			}
			System.out.println("Fastest took "+fastest+" slowest took "+slowest);
			return rv;
		} catch (XTCexception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Evaluates the queryPlan by consuming all of its tuples.
	 * @param queryPlan 
	 * @throws XTCexception 
	 */
	public void execute(PalOperator queryPlan,ResultType type, XTCxqueryContext context) throws XTCexception {
		// The plan is opened before next is called; next is pulled until it returns null,
		// discarding every tuple, so only full evaluation and its timing matter. close runs only
		// if draining throws nothing, after which a garbage collection is requested.
		queryPlan.open();
		PalTuple tuple = queryPlan.next();
		while (tuple!=null) {
			tuple = queryPlan.next();
		}
		queryPlan.close();
		System.gc();
	}
	
	// just a dummy method to implement the corresponding method of XTCxqueryProcessor; is not used in QueryOptimizer02
	@Override
	public void setCompilerRules(String compilerRules) {
		
	}
	
	
}
