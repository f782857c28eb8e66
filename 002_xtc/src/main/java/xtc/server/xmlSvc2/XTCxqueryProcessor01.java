/*
 * Compiles an XQuery string through a fixed series of stages, runs the resulting physical operator
 * plan and packs the tuples into an XQueryResult of the requested ResultType. The public process
 * wraps the managers and transaction in a fresh XTCxqueryContext and hands it to the private
 * process. That method parses, normalizes, type-checks and simplifies the expression tree,
 * translates it to a QGM graph, restructures and optimizes that graph, and then calls
 * generatePlan. While plans are collected, dot renderings and pattern labels build up in two lists
 * that writePlans dumps to files. addToExternalSequence flattens result tuples into an
 * ExternalSequence, and the inner SAX handler supplies the attributes of stored element nodes.
 */
package xtc.server.xmlSvc2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalContentHandler;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.accessSvc.internalSax.InternalSaxParser;
import xtc.server.accessSvc.internalSax.InternalSaxParserInterface;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc.external.ExternalItem;
import xtc.server.xmlSvc.external.ExternalItemType;
import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc.external.MatchedPatterns;
import xtc.server.xmlSvc.external.QueryPlans;
import xtc.server.xmlSvc.external.QueryProcessorTimings;
import xtc.server.xmlSvc.external.TransformationMatchGroups;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.StringMaterializer;
import xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.SubtreeMaterializer;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedAttributeNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedElementNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.FirstPlanConstructionObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TransformationTreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DynamicCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DynamicTestCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.StaticCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.PlanGenerationTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * 
 * XQuery Compiler Engine 
 * 
 */

public class XTCxqueryProcessor01 implements XTCxqueryProcessor {

    public final static int partitionSize    = 10000;
    public final static boolean checkTwigStructure = true;

    
    /**
     * XTC's nodeMgr
     */
    private XTCnodeMgr xtcNodeMgr = null;
    /**
     * refers to meta data manager
     */
    private MetaDataMgr metaDataMgr;
    
    /**
     *  compiler rules management unit
     */
    private CompilationRuleManager compilationRuleManager;
    
    /**
     * XTC's index mgr
     */
    private IndexManager indexMgr;
    
    private static final boolean DEBUG = false;
      
    /** Compiler rules to test with; if set, they replace the dynamic rule set */
    private String compilerRules = null;

    /**
     * Stores the node, metadata and index managers used for every query context; the autoIndexMgr
     * argument is not kept by this class.
     */
    public XTCxqueryProcessor01(MetaDataMgr metaDataMgr, XTCnodeMgr nodeMgr, IndexManager indexMgr, AutoIndexManager autoIndexMgr) {
        // This static rule manager is only the starting value: the private process replaces
        // compilationRuleManager at the start of every call, so it never drives a compilation
        // here.
        this.compilationRuleManager = new StaticCompilationRuleManager();
        this.xtcNodeMgr = nodeMgr;
        this.metaDataMgr = metaDataMgr;
        this.indexMgr = indexMgr;
    }
    

 
    /* (non-Javadoc)
     * @see xtc.server.xmlSvc2.XTCxqueryProcessor#setCompilerRules(java.lang.String)
     */
    @Override
    public void setCompilerRules(String filePath) {
        // The path is only stored. Each later process call then builds a
        // DynamicTestCompilationRuleManager from it in place of the dynamic rule set; setting null
        // goes back to the dynamic set.
        this.compilerRules = filePath;
    }

    /* (non-Javadoc)
     * @see xtc.server.xmlSvc2.XTCxqueryProcessor#process(xtc.server.taSvc.XTCtransaction, java.lang.String, XQueryResult.ResultType, boolean)
     */
    @Override
    public XQueryResult process(XTCtransaction ctx, String xpath, XQueryResult.ResultType outputType, boolean explainPlan) throws XTCexception {
        // A new context is built for every call, so indexes loaded and filters activated during
        // compilation belong to this query alone. The private overload takes explainPlan before
        // the result type.
        return process(new XTCxqueryContext(xtcNodeMgr, indexMgr, metaDataMgr, ctx), xpath, explainPlan, outputType);
    }
    
    /**
     * 
     * @param context
     * @param xpath
     * @param explainPlan
     * @param type
     * @return
     * @throws xtc.server.XTCexception
     */
    private XQueryResult process(XTCxqueryContext context, String xpath, boolean explainPlan, XQueryResult.ResultType type) throws XTCexception {
    	
    	/* input */
        XTCxqueryExpression cur = null;
        
        

        /* output */        
        ArrayList<String> dotPlans = null;
        // dotPlans and matchedPatterns are filled side by side. writePlans reads states.get(i) for
        // every dot plan index i, so each stage must add its label where it adds its plan.
        ArrayList<String> matchedPatterns = null;

        /* check rule configuration */
        boolean bCollectPlans = true;
        // bCollectPlans is fixed to true, so every call uses a fresh DynamicCompilationRuleManager
        // and collects dot plans and pattern labels.
        if (bCollectPlans) {
            compilationRuleManager = new DynamicCompilationRuleManager();
            dotPlans = new ArrayList<String>();
            matchedPatterns = new ArrayList<String>();
        }
        
        // This assignment comes after the dynamic one, so configured test rules win whenever a
        // path has been set.
        if (compilerRules != null) {
            compilationRuleManager = new DynamicTestCompilationRuleManager(compilerRules);
        }
        
        /* Timings */
        long begin = System.currentTimeMillis();
        // These hold absolute millisecond timestamps. At the end, durations are formed by
        // subtracting the previous stage's timestamp. tOptimization, tTranslation and tExecution
        // are instead turned into durations where they are set.
        long tParser = 0;
        long tNormalization = 0;
        long tCoercion = 0;
        long tSimplification = 0;
        long tRestructuring = 0;
        long tOptimization = 0;
        long tTranslation = 0;
        long tExecution = 0;
        long tMatSe = 0;
        long end = 0;
        
        /*-----------------------------* 
         *  1. Parsing                 *
         *-----------------------------*/    
        try {
            // The lexer reads the query text straight from memory through a StringReader.
            XTCxqueryLexer lp = new XTCxqueryLexer(new StringReader(xpath));
            
            XTCxqueryParser p = new XTCxqueryParser(lp, true);
            cur = p.expr();   //Aufruf des Parsers Produktion expr()
        } catch (Exception e) {
            // Lexer or parser failures are reported to the diagnostics manager under codes 25 and
            // 1, with the exception message appended.
            XTCdiagMgr.addException(25, 1, "XQuery syntax error: " + e.getMessage());
        }    
        tParser = System.currentTimeMillis();
        
        // Declared outside the try so the XTCexception handler can close a plan that was already
        // generated.
        PalOperator plan = null;
        
        // The stages below must run in this order: each one rewrites or replaces the tree produced
        // by the previous one, and a timestamp is taken after most of them.
        try {
            /*--------------------------------*
             *  2. Context normalization      *
             *--------------------------------*/
            cur = cur.normalize(context);
            
            tNormalization = System.currentTimeMillis();

            /*---------------------------*
             *  3. Static Type Checking  *
             *---------------------------*/
            cur.getStaticType(context);
            
            // The static type returned by getStaticType is not stored here; only the time spent on
            // it is recorded.
            tCoercion = System.currentTimeMillis();
            
            /*-------------------------*
             *  4. Dummy Insertion     *
             *-------------------------*/
            cur = new XTCxqueryDummyExpr(cur);

            /*----------------------*
             *  5. Simplification   *
             *----------------------*/

                
            TreeWalker walker = new TreeWalker();
            // The simplification transformer is requested with false, unlike the later stages,
            // which pass bCollectPlans. Its rewrites are therefore not gathered into dot plans or
            // pattern labels.
            walker.register(compilationRuleManager.getSimplificationTransformer(false, context));
            walker.traverseBottomUp(cur);

                
            tSimplification = System.currentTimeMillis();
            
            /*----------------------------*
             *  6. Translation to QGM     *
             *----------------------------*/
            QgmTranslationContext qgmContext = new QgmTranslationContext(context.getTransaction(), context);
            // The expression tree, now rooted at the dummy expression, is turned into a QGM
            // operator graph within qgmContext.
            QgmOperator qgmRoot = cur.translateToQgm(qgmContext, null); 
            
            // Correlated inputs and referenced documents must be resolved before the index stage,
            // because loadIndexes reads qgmContext.getReferencedDocuments.
            qgmContext.resolveCorrelatedInput();
            qgmContext.inferReferencedDocuments(qgmRoot);
            // The graph is wrapped in a dummy root so the transformers that follow all work below
            // one fixed top node.
            qgmRoot = new QgmDummyExpression(qgmRoot, qgmContext);
            tTranslation = System.currentTimeMillis();

            if (bCollectPlans) {
                // This first snapshot is the untransformed QGM; it is later paired with the
                // [InitialQgmInstance] label.
                dotPlans.add(qgmRoot.toDotString(" ", new DotTranslationContext()));
            }
            
            /*---------------------------*
             *  6. Load Indexes          *
             *---------------------------*/
            context.loadIndexes(qgmContext.getReferencedDocuments(), false);
            
            
            /*---------------------------*
             *  7. QGM Restructuring     *
             *---------------------------*/
            TreeWalker rasTw = new TreeWalker();
            
            // When plans are collected, this transformer is cast to
            // QgmCollectingRestructuringTransformer further down, so the rule manager must return
            // that type for the cast to succeed.
            Transformer tranRestructuring = 
                    compilationRuleManager.getRestructuringTransformer(bCollectPlans, qgmContext);            
            
            rasTw.register(tranRestructuring);
            // An XTCexception from restructuring or tuple inference only clears this flag. That
            // lets the dot plans gathered so far reach the lists before the exception below stops
            // the compilation.
            boolean bRestructuring = true;
            try {
                // Restructuring time is later computed as tRestructuring minus tSimplification, so
                // it also covers QGM translation and index loading.
                tTranslation = System.currentTimeMillis();
                rasTw.traverseBottomUp(qgmRoot);
                tRestructuring = System.currentTimeMillis();
                
                /*----------------------------------------------*
                 * 8. Tuple Variable Binding Inference          *
                 *----------------------------------------------*/
                qgmContext.inferNonCorrelatedTupleVariables(qgmRoot);
            } catch (XTCexception e1) {
                e1.printStackTrace();
                bRestructuring = false;
            }
            
            if (bCollectPlans) {
                dotPlans.addAll(((QgmCollectingRestructuringTransformer)tranRestructuring).getDotPlans());
                // Since the translation snapshot was added above, this label lines up with dot
                // plan index 0.
                if (dotPlans.size() > 0) {
                    matchedPatterns.add("[InitialQgmInstance]");                
                }
                matchedPatterns.addAll(tranRestructuring.getMatchedPatternsAsStringArray());
                // The tuple variable walk below adds exactly one dot snapshot, which pairs with
                // this label.
                matchedPatterns.add("[TupleVariableAnalysis]");
                
                /*---------------------------------------------*
                 * initialize tuple variables                  *
                 *---------------------------------------------*/
                TreeWalker tupleWalker = new TreeWalker();
                tupleWalker.register(new PrintInitializerObserver());
                // The PrintInitializerObserver runs top-down over the restructured graph before
                // the snapshot is taken.
                tupleWalker.traverseTopDown(qgmRoot);
                dotPlans.add(qgmRoot.toDotString(" ", new DotTranslationContext()));
            }
            if (!bRestructuring) {
                throw new XTCexception("Restructuring not successful");
            }
            
            /*--------------------------------------*
             *           9. Optimization            *
             *--------------------------------------*/
            tOptimization = System.currentTimeMillis();
            
            TreeWalker optTw = new TreeWalker();
            
            Transformer tranOptimization = compilationRuleManager.getOptimizationTransformer(bCollectPlans, qgmContext);
            // An empty optimization transformer skips the walk, and this stage adds no dot plans
            // or labels.
            if(!tranOptimization.isEmpty()) {
                optTw.register(tranOptimization);
                optTw.traverseBottomUp(qgmRoot);
    
                if (bCollectPlans) {
                    dotPlans.addAll(
                            ((QgmCollectingRestructuringTransformer)tranOptimization).getDotPlans());
                    matchedPatterns.addAll(tranOptimization.getMatchedPatternsAsStringArray());
                }
            }
            // tOptimization now holds the elapsed optimization time, not a timestamp.
            tOptimization = System.currentTimeMillis() - tOptimization; 
            
            if (bCollectPlans) {
                // The newest snapshot is repeated so [FinalQgmInstance] gets a file of its own.
                // For example, with five dot plans, index 5 becomes a copy of index 4. Earlier
                // stages always leave the list non-empty.
                dotPlans.add(dotPlans.get(dotPlans.size()-1));
                matchedPatterns.add("[FinalQgmInstance]");
            }
            
            /*-----------------------------------*
             *        10. Plan Generation        *
             *-----------------------------------*/
            tTranslation = System.currentTimeMillis();
            
            // Plan generation gets the XTCxqueryContext rather than qgmContext. The transformer is
            // later cast to PlanGenerationTransformer to read its match groups.
            Transformer planTran = 
                compilationRuleManager.getPlanGenerationTransformer(bCollectPlans, context);
            
    		try {
    		    // A NullPointerException during plan construction is printed and leaves plan null;
    		    // with collection on, that leads to the "No plan generated" exception below.
    		    plan = generatePlan(planTran, context, qgmRoot, bCollectPlans);
            } catch(NullPointerException e) {
            	e.printStackTrace();
            }
    		tExecution = System.currentTimeMillis();
    		// tTranslation now measures only plan generation, from the timestamp just before it to
    		// tExecution.
    		tTranslation = tExecution - tTranslation;
            
            if (bCollectPlans) {
                boolean writeAllPlans = true;
                if (plan == null) {
                    if (writeAllPlans) {
                        // The collected plans are written out before the failure is raised, so the
                        // stages that succeeded can still be inspected.
                        writePlans(dotPlans, matchedPatterns);
                    }
                    throw new XTCexception("No plan generated");
                }
            
                String planStr = plan.toDotString();
                // This header sets up a Graphviz digraph around the physical plan's body. The
                // canvas color comes from DotColorManager, and edges are drawn reversed.
                String dotTemplate = "digraph G {\n" 
                      + "  size=\"8,10\";\n" 
                      + "  center=true;\n" 
                      + "  bgcolor=" + DotColorManager.getColor("PalCanvas") + ";\n" 
                      + "  remincross=true;\n" 
                      + "  ordering=out;\n" 
                      + "  nodesep=\"0.05 equally\";\n" 
                      + "  ranksep=\"0.05\";\n" 
                      + "  outputorder=edgesfirst;\n" 
                      + "  edge [dir=back];\n";
      
                // The closing brace is appended here, since planStr supplies only the graph body.
                dotPlans.add(dotTemplate + planStr + "}\n");
                matchedPatterns.add("[PhysicalPlan]");
                
                if (writeAllPlans) {
                    writePlans(dotPlans, matchedPatterns);
                }
            }   
            
            /*-----------------------------------*
             *   11. Physical Plan Execution     *
             *-----------------------------------*/
            PalTupleSequence seq = new PalTupleSequence();
            // extSeq is filled only for the SEQUENCE result type; for every other type it stays
            // empty.
            ExternalSequence extSeq = new ExternalSequence();
            
            // The plan follows an open, next-until-null, close protocol. next is called once here
            // so the first tuple can decide how the rest is read.
            plan.open();
            PalTuple temp = plan.next();
            XQueryResult result = null;
            // Every type except NODE drains all tuples into seq, and so does NODE with no tuples
            // at all. A NODE query with at least one tuple reads only that first tuple. For
            // example, a NODE query yielding three elements keeps only the first.
            if (temp == null || 
        		! (type == XQueryResult.ResultType.NODE )) {
		        while (temp != null) {
		            seq.appendToSequence(temp);
		            if (type == XQueryResult.ResultType.SEQUENCE) addToExternalSequence(context, extSeq, temp);
		            temp = plan.next();
		        }
		        tMatSe = System.currentTimeMillis();
		        tExecution = tMatSe - tExecution;
            } else {
            	// A first tuple that is itself a sequence is replaced by its first member. An
            	// empty sequence stays as it is and falls through to the final branch.
            	if (temp instanceof PalTupleSequence) {
	            	Iterator<PalTuple> t=((PalTupleSequence)temp).iterator();
	            	if (t.hasNext()) {
	        			temp = t.next();
	        		}
            	}
            	
		        tMatSe = System.currentTimeMillis();
		        tExecution = tMatSe - tExecution;
       		
            	// Only a stored XTCnode of element type becomes the NODE result. Every other kind
            	// is just printed, so result stays null until the NODE case below.
            	if (temp instanceof PalAtomic) {
            		System.out.println("PalAtomic");
            	} else if (temp instanceof PalConstructedTextNode) {
            		System.out.println("PalAtomic");
            	} else if (temp instanceof PalConstructedElementNode) {
            		System.out.println("PalConstructedElementNode");
            	} else if (temp instanceof XTCnode && ((XTCnode)temp).getType() == XTCnode.NODETYPE_ELEMENT) {
            		// element node
            		result = new XQueryResult((XTCnode)temp);
            	} else {
		        	System.out.println("no Node found:\n---\n");
		        }
            }
            // In the NODE path the plan is closed after at most one next call, without draining
            // the remaining tuples.
            plan.close();

            switch(type) {
	            case SEQUENCE:
	            	// SEQUENCE and STRING both materialize the tuples as a string; SEQUENCE also
	            	// attaches the flattened external sequence.
	            	result = new StringMaterializer(context).materialize(seq);
	            	result.setResultType(type);
	            	result.addInfoObject(extSeq);
	            	break;
	            case STRING:
	            	result = new StringMaterializer(context).materialize(seq);
	            	result.setResultType(type);
	            	break;
	            case STRING_SEQUENCE:
	            	// STRING_SEQUENCE uses the subtree materializer instead of the string
	            	// materializer.
	            	result = new SubtreeMaterializer(context).materialize(seq);
	            	result.setResultType(type);
	            	break;
	            case ELEMENT_NODES:
	            	// Only stored element nodes go into the list. Atomics and constructed text
	            	// fail with code01, attributes of either kind with code02, and constructed
	            	// elements with code03. Anything else is printed and skipped.
	            	ArrayList<XTCnode> nodeList = new ArrayList<XTCnode>();
	            	for (PalTuple tu : seq) {
	            		if (tu instanceof PalAtomic) {
	            			throw new XTCexception(this.getClass().getCanonicalName() + " NodeList processing problem [code01]");
	            		} else if (tu instanceof PalConstructedTextNode) {
	            			throw new XTCexception(this.getClass().getCanonicalName() + " NodeList processing problem [code01]");
	            		} else if (tu instanceof PalConstructedAttributeNode) {
	            			throw new XTCexception(this.getClass().getCanonicalName() + " NodeList processing problem [code02]");
	            		} else if (tu instanceof XTCnode && ((XTCnode)tu).getType() == XTCnode.NODETYPE_ATTRIBUTE) {
	            			// attribute node
	            			throw new XTCexception(this.getClass().getCanonicalName() + " NodeList processing problem [code02]");
	            		} else if (tu instanceof PalConstructedElementNode) {
	            			throw new XTCexception(this.getClass().getCanonicalName() + " NodeList processing problem [code03]");
	            		} else if (tu instanceof XTCnode && ((XTCnode)tu).getType() == XTCnode.NODETYPE_ELEMENT) {
	            			// element node
	            			nodeList.add((XTCnode)tu);
	            		} else {
	            			System.out.println("could not build nodeList in " + this.getClass().getCanonicalName());
	            		}
	            	}
	            	result = new XQueryResult(nodeList);
	            	result.setResultType(type);
	            	break;
	            case NODE:
	            	// result is null here when no stored element node was found, for example for
	            	// an empty plan; it then becomes a result holding the string "empty".
	            	if (result == null) result = new XQueryResult("empty");
	            	break;
	            // the plan run of the auto-indexing modes (MetaDataMgr01.executeXQuery) discards
	            // its result, as QueryOptimizer01 does
	            case INTERNAL_PLAN:
	            case STATISTICS_ONLY:
	            	// These types still drain every tuple through the plan above, because they are
	            	// not NODE; only the materialization is left out.
	            	result = new XQueryResult("");
	            	result.setResultType(type);
	            	break;
            }
            
            // end closes both the total time and the materialization time, which runs from tMatSe
            // to here.
            end = System.currentTimeMillis();

            /*----------------------------*
             *  12. Create Result         *
             *----------------------------*/
            QueryProcessorTimings timings = new QueryProcessorTimings();
            // Each stage's time is the gap between consecutive timestamps. For example, begin
            // 1000, tParser 1010 and tNormalization 1030 give 10 ms of parsing and 20 ms of
            // normalization.
            timings.setTotalTimings(end - begin);
            timings.setParserTimings(tParser - begin);
            timings.setNormalizationTimings(tNormalization - tParser);
            timings.setStaticTypingTimings(tCoercion - tNormalization);
            timings.setSimplificationTimings(tSimplification - tCoercion);
            timings.setRestructuringTimings(tRestructuring - tSimplification);
            timings.setOptimizationTimings(tOptimization);
            timings.setTranslationTimings(tTranslation);
            timings.setExecutionTimings(tExecution);
            timings.setMaterializationTimings(end - tMatSe);
            result.addInfoObject(timings);
            
            if (bCollectPlans) {
                result.addInfoObject(new QueryPlans(dotPlans));
                result.addInfoObject(new MatchedPatterns(matchedPatterns));
                
                // The match groups recorded by the plan generation transformer are attached next
                // to the dot plans and pattern labels.
                TransformationMatchGroups tmg = new TransformationMatchGroups(((PlanGenerationTransformer)planTran).getMatchGroups());
                result.addInfoObject(tmg);
            }
            
            return result;
        } catch (XTCexception xce) {
            // The plan is closed only if generation got far enough to produce one.
            if (plan != null) plan.close();
            
            boolean writePlans = true;
            if (bCollectPlans) {
                if (writePlans) {
                    // writePlans can throw its own XTCexception here, which then leaves process
                    // instead of reaching the return below.
                    writePlans(dotPlans, matchedPatterns);
                }
            }
            
            xce.printStackTrace();
            // Compilation and execution failures use code 25,2, which keeps them apart from the
            // 25,1 syntax errors.
            XTCdiagMgr.addException(25, 2, "XQuery Exception: " + xce.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            XTCdiagMgr.addException(25, 2, "Caught internal exception: " + ex.getMessage());
        }     
        // Reached after either handler has reported its failure, so callers get null instead of a
        // result.
        return null;
    }
    
    /**
     * Writes the plan descriptions of <code>dotPlans</code> as dot files to the configured
     * output path, together with a text file listing the matched patterns.
     * @param dotPlans
     *        An ArrayList containing all dot plan description of a compilation process 
     * @param states
     *        The matched patterns and compilation states
     * @throws XTCexception
     *         Thrown if a problem occurs during writing.
     */
    private void writePlans(ArrayList<String> dotPlans, ArrayList<String> states) throws XTCexception {
        
        try {
            BufferedWriter br = null;
            String fileName = null;
            // File names are the plan index padded to three digits: 7 becomes "007" and 12 becomes
            // "012", while 1234 stays "1234".
            for (int i=0; i < dotPlans.size(); i++) {
                fileName = String.valueOf(i);

                while (fileName.length() < 3) {
                    fileName = "0" + fileName;
                }
                // Stage labels such as [PhysicalPlan] start with "[", so their files get an
                // underscore, as in "005_.dot". states must hold an entry for every dot plan
                // index.
                if (states.get(i).startsWith("[")) {
                    fileName += "_";
                }
                // Each dot file goes under the directory from the outputPath configuration key. An
                // existing file of the same name is overwritten.
                br = new BufferedWriter(new FileWriter(new File(Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath") + "/" + fileName + ".dot")));
                br.write(dotPlans.get(i));
                br.flush();
                br.close();
            }
            
            // The pattern list is numbered from 1, so line n describes the file named for index
            // n-1.
            br = new BufferedWriter(new FileWriter(new File(Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath") + "/" + "matched_patterns.txt")));
            for(int i=0; i < states.size(); i++) {
                br.write((i+1) + ". " + states.get(i) + "\n");
            }
            br.flush();
            br.close();
            
        } catch (IOException e) {
            // IOExceptions are rethrown as XTCexception, carrying the original exception text.
            throw new XTCexception("Could not write plans: " + e.toString());
        } 
    }
    
    
	/**
	 * Builds the physical plan in two walks over the QGM. The transformation walker first applies
	 * the plan-generation patterns top-down. FirstPlanConstructionObserver then assembles the
	 * PalOperator bottom-up, and filters are activated before the plan is returned.
	 */
	private PalOperator generatePlan(Transformer transformer, XTCxqueryContext context, QgmOperator root, boolean trace) throws XTCexception {
		
		TransformationTreeWalker tw = new TransformationTreeWalker();
		tw.register(transformer);
		tw.traverseTopDown(root);
		// The matched plan-generation patterns are always printed to standard output.
		System.out.println("Matched Transformation Patterns: ");
		System.out.println(transformer.getMatchedPatternsAsString());

		TreeWalker t2 = new TreeWalker();
		FirstPlanConstructionObserver pco = new FirstPlanConstructionObserver(context);
		t2.register(pco);
		t2.traverseBottomUp(root);
		
		pco.getPlan();
		
		// Filters are activated only after the plan has been built, right before it is handed back
		// for execution.
		context.activateFilters();
		return pco.getPlan();
	}

	
	/**
	 * Flattens a result tuple into seq, appending items in document order. For example, a
	 * constructed <a x="1">hi</a> yields ELEMENT a, then ATTRIBUTE x with value 1, then STRING hi.
	 * Sequences are flattened item by item, and atomics are written as their string form.
	 */
	private void addToExternalSequence(XTCxqueryContext context, ExternalSequence seq, PalTuple currentTuple) throws XTCexception {

        if (currentTuple instanceof PalConstructedDocumentNode) {
        	PalConstructedDocumentNode x = (PalConstructedDocumentNode)currentTuple;
        	// A constructed document contributes an item with an empty name and then recurses only
        	// into its element children; its other children add nothing.
        	seq.add("", ExternalItemType.DOCUMENT);
            if (x.hasChildren()) {
                for (PalTuple curCh : x.getChildren().getAsArray()) {
                    if (curCh instanceof PalConstructedElementNode) {
                    	addToExternalSequence(context, seq, curCh);
                    }
                }
            }
        } else if (currentTuple instanceof PalConstructedElementNode) {
        	PalConstructedElementNode x = (PalConstructedElementNode)currentTuple;
            // The element item comes first, then its attributes, then its children, so attributes
            // always directly follow their element.
            seq.add(x.getName(), ExternalItemType.ELEMENT);
            if (x.hasAttributes()) {
            	for (PalTuple att : x.getAttributes().getAsArray()) {
            		if (att instanceof PalConstructedAttributeNode) {
            			PalConstructedAttributeNode natt = (PalConstructedAttributeNode) att;
            			seq.add(natt.getName(), natt.getValue(), ExternalItemType.ATTRIBUTE);
            		}
            	}
            }
            if (x.hasChildren()) {
                for (PalTuple curCh : x.getChildren().getAsArray()) {
                	addToExternalSequence(context, seq, curCh);
                }
            }
        } else if (currentTuple instanceof PalConstructedTextNode) {
        	PalConstructedTextNode x = (PalConstructedTextNode)currentTuple;
        	// Constructed text keeps its raw value and is typed STRING, the same as PalString
        	// atomics.
        	seq.add(x.value, ExternalItemType.STRING);

        } else if (currentTuple instanceof PalBoolean) {
        	seq.add(currentTuple.toString(), ExternalItemType.BOOLEAN);
        } else if (currentTuple instanceof PalDecimal) {
        	seq.add(currentTuple.toString(), ExternalItemType.DECIMAL);
        } else if (currentTuple instanceof PalDouble) {
        	seq.add(currentTuple.toString(), ExternalItemType.DOUBLE);
        } else if (currentTuple instanceof PalInteger) {
        	seq.add(currentTuple.toString(), ExternalItemType.INTEGER);
        } else if (currentTuple instanceof PalString) {
        	seq.add(currentTuple.toString(), ExternalItemType.STRING);
        } else if (currentTuple instanceof PalTupleSequence) {
            // A nested sequence contributes its members in order, with no marker of its own.
            for (PalTuple curCh : ((PalTupleSequence)currentTuple).getAsArray()) {
            	addToExternalSequence(context, seq, curCh);
            }
        } else if (currentTuple instanceof XTCnode) {
        	XTCnode x = (XTCnode)currentTuple;
        	if (x.getType() == XTCnode.NODETYPE_DOCUMENT) {
        		// document node
	        	seq.add("", ExternalItemType.DOCUMENT);
        	} else if (x.getType() == XTCnode.NODETYPE_ELEMENT) {
        		// element node
				InternalSaxParserInterface saxParser = new InternalSaxParser(context.getNodeMgr(), x.getDeweyID());
				AttributeMaterializationContentHandler attributeMaterializationContentHandler =
					new AttributeMaterializationContentHandler();
				saxParser.saxParse(context.getTransaction(), x.getLocator(), attributeMaterializationContentHandler);
				// The element item is added after the parse but before the collected attributes,
				// keeping the same element-then-attributes order as constructed elements. Children
				// of stored elements are not added.
				seq.add(x.getName(), ExternalItemType.ELEMENT);
				// The handler records attributes from every startElement callback the parse
				// delivers, in callback order.
				for (ExternalItem item : attributeMaterializationContentHandler.getAttributes()) {
       				seq.add(item.getName(), item.getValue(), item.getType());
				}
	        } else if (x.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
	        	// attribute nodes are skipped
	        } else if (x.getType() == XTCnode.NODETYPE_TEXT) {
	        	// text node
	        	seq.add(x.getValue(), ExternalItemType.STRING);
	        }

        }
	}
	
	/**
	 * Collects, during one SAX parse, the attributes reported to startElement into its own
	 * ExternalSequence. addToExternalSequence uses a new instance for each stored element.
	 */
	private final class AttributeMaterializationContentHandler extends  InternalDefaultHandler implements InternalContentHandler {
		private ExternalSequence seq;
		
		public AttributeMaterializationContentHandler() {
			seq = new ExternalSequence();
		}

		@Override
		public void startElement (String namespaceURI, String localName, String
				rawName, InternalAttributes atts, XTCdeweyID deweyID) throws SAXException { //Start von XML-Element
			// A null attribute set adds nothing. Otherwise each attribute is added under its
			// qualified name with its value.
			if (atts != null) {
				for (int l=0; l < atts.getLength(); l++) {
	       			seq.add(atts.getQName(l), atts.getValue(l), ExternalItemType.ATTRIBUTE);
				}
			}
			
		}
		
		/**
		 * Returns the handler's own sequence, which addToExternalSequence iterates after the parse
		 * has finished.
		 */
		private ExternalSequence getAttributes() {
			return seq;
		}
	}

}
