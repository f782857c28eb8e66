/*
 * Runs an XQuery string through a full compile-and-execute pipeline and returns a result shaped by
 * the requested ResultType. process drives the stages in a fixed order. It parses the query into
 * an expression tree, then normalizes, types and simplifies it and translates it into a QGM
 * operator graph. It restructures and optimizes that graph into a list of Plans, turns a plan into
 * a PAL operator tree, pulls tuples from it and materializes them. A per-call XTCxqueryContext
 * carries the transaction, the timing recorder, dot plans, matched pattern names and match groups
 * from stage to stage, and each stage records a timing entry when it finishes. When the
 * transaction is in auto-index mode, extra index enumeration and analysis steps run, and process
 * returns an empty-string result instead of executing the query.
 */
package xtc.server.xmlSvc2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalContentHandler;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.accessSvc.internalSax.InternalSaxParser;
import xtc.server.accessSvc.internalSax.InternalSaxParserInterface;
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
import xtc.server.xmlSvc.external.QueryProcessingTimings;
import xtc.server.xmlSvc.external.TransformationMatchGroups;
import xtc.server.xmlSvc2.XQueryResult.ResultType;
import xtc.server.xmlSvc2.optimizer.OptimizerException;
import xtc.server.xmlSvc2.optimizer.OptimizerFactory;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.Translator;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorFactory;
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
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TransformationTreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DynamicCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.StaticCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.PlanGenerationTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Keeps the node, metadata and index managers passed in at construction and a rule manager that
 * optimize may replace, so an instance carries state from one process call to the next.
 */
public class QueryOptimizer01 implements XTCxqueryProcessor {

    /**
     * Configuration key whose string value is read into outputDir at construction.
     */
    private static final String QUERY_OPTIMIZER_PLAN_OUTPUT = "xtc.server.xmlSvc.queryOptimizer.planOutput";

    /**
     * Configuration key for a boolean that turns on console printing of timings and dot-plan
     * statistics in decorateResult.
     */
    private static final String QUERY_OPTIMIZER_TIMES = "xtc.server.xmlSvc.queryOptimizer.debugTimes";

    private static final String QGM_PATH = "xtc.server.xmlSvc.queryOptimizer.qgmoutput";

    private String outputDir = null;

    private XTCnodeMgr xtcNodeMgr = null;

    private MetaDataMgr metaDataMgr;

    /**
     * Starts as the static rule manager. The first call to optimize that collects dot plans
     * replaces it with a DynamicCompilationRuleManager, and nothing resets it. Later calls on the
     * same instance therefore get their simplification, restructuring and auto-index transformers
     * from the dynamic manager as well.
     */
    private CompilationRuleManager compilationRuleManager = new StaticCompilationRuleManager();

    private IndexManager indexMgr;

    /**
     * Static, so every constructor call overwrites it and the value is shared by all instances.
     */
    private static boolean DEBUG = false;

    public QueryOptimizer01(MetaDataMgr metaDataMgr, XTCnodeMgr nodeMgr, IndexManager indexMgr) {
        this.xtcNodeMgr = nodeMgr;
        this.metaDataMgr = metaDataMgr;
        this.indexMgr = indexMgr;
        this.outputDir = Config.getString(QUERY_OPTIMIZER_PLAN_OUTPUT);
        DEBUG = Config.getBoolean(QUERY_OPTIMIZER_TIMES);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @param ctransaction
     *            The current database transaction.
     * @param query
     *            The xQuery to be evaluated.
     * @param resultType
     *            The <code>ResultType</code> the result for the given xQuery
     *            string is to be delivered in.
     * @param collectDotPlan
     *            <code>true</code> if dot plans of query processing are to
     *            be collected and decorated, <code>false</code> otherwise.
     * 
     * @throws XTCexception
     *             if an error occurs during the process.
     * @see XTCxqueryProcessor#process(XTCtransaction, String, ResultType,
     *      boolean)
     */
    @Override
    public XQueryResult process(XTCtransaction ctransaction, String query,
                                ResultType resultType, boolean collectDotPlan) throws XTCexception {
        // Each call builds its own context. The timing recorder is attached before parsing, so the
        // first recordTime call already has a recorder to write to.
        XTCxqueryContext ctx = new XTCxqueryContext(xtcNodeMgr, indexMgr,
            metaDataMgr, ctransaction);
        QueryProcessingTimings queryTiming = new QueryProcessingTimings();
        List<Plan> finalPlans = null;
        XQueryExecutionResult queryResult = null;
        XQueryResult result = null;
        ctx.setQueryProcessingTimings(queryTiming);
        ctx.setCollectDotPlans(collectDotPlan);

        XTCxqueryExpression expr = parse(query);
        queryTiming.recordTime(QueryProcessingTimings.TYPE.PARSER);

        // Returns the QGM context with its plan root set and the referenced documents inferred;
        // loadIndexes below depends on that document list.
        QgmTranslationContext qgmCtx = translate(expr, ctx);
        // load the required indexes (we extract the document references from
        // the qgm plan)
        ctx.loadIndexes(qgmCtx.getReferencedDocuments(), ctx
            .getTransaction().isAI());

        // autoIndexWalker returns false only in auto-index mode when the auto-index manager does
        // not support PAL analysis. In that case processing stops after index enumeration, without
        // optimization or execution.
        if (!autoIndexWalker(qgmCtx))
            return new XQueryResult("");

        finalPlans = optimize(qgmCtx);
        // autoIndexParser returns false for every auto-index transaction. Such a transaction is
        // therefore optimized and analyzed, but never executed, and gets an empty-string result.
        if (!autoIndexParser(qgmCtx, finalPlans))
            return new XQueryResult("");

        // When dot plans are collected, every plan is translated for drawing, but only the first
        // one is executed.
        PalOperator qep = translatePlanToQEP(qgmCtx, finalPlans);

        // execution
        queryResult = execute(qep, resultType, ctx, collectDotPlan);
        // materialization
        result = materialization(queryResult, resultType, ctx);
        // The TOTAL timing is recorded before decorateResult attaches the timing object to the
        // result, so the attached timings include the total.
        ctx.getQueryProcessingTimings().recordTime(QueryProcessingTimings.TYPE.TOTAL);
        decorateResult(result, ctx);
        return result;
    }

    /**
     * @param qgmCtx the translation context
     * @param finalPlans list of plans to be translated
     * @return the top-level PAL-operator of a query evaluation plan.
     * @throws XTCexception if an error occurs.
     */
    private PalOperator translatePlanToQEP(QgmTranslationContext qgmCtx,
                                           List<Plan> finalPlans) throws XTCexception {
        // With dot plans enabled, each plan is translated and drawn, and only the first
        // translation is kept as the returned QEP. Without them, only finalPlans.get(0) is
        // translated, so an empty list fails with an IndexOutOfBoundsException.
        PalOperator qep = null;
        XTCxqueryContext ctx = qgmCtx.getContext();
        Translator translator = TranslatorFactory.getTranslator();
        if (ctx.collectDotPlans()) {
            int i = 0;
            for (Plan plan : finalPlans) {
                PalOperator qepPart = translator
                    .translate(plan, ctx);
                qgmCtx.getContext().addDotPlan(
                    generateDotPlan(qepPart));
                if (qep == null)
                    qep = qepPart;
                // Labels the dot plan just added. With a single plan the label is "[QEP]"; with
                // three plans the labels are "[QEP 0 ]", "[QEP 1 ]" and "[QEP 2 ]", spaces
                // included.
                if (ctx.getMatchedPatterns() != null)
                    ctx.getMatchedPatterns().add(
                        "[QEP"
                                + ((finalPlans.size() == 1) ? "" : (" " + i + " "))
                                + "]");
                i++;
            }
            // PLANGENERATION is recorded only on the dot-plan path; the single-plan branch records
            // no timing.
            qgmCtx.getContext().getQueryProcessingTimings()
                .recordTime(QueryProcessingTimings.TYPE.PLANGENERATION);
        } else {
            qep = translator.translate(
                finalPlans.get(0), ctx);
        }
        return qep;
    }

    private XTCxqueryExpression parse(String query) throws XTCexception {
        // Any exception from lexing or parsing, runtime ones included, is caught here. It is
        // logged to the diagnostics manager under codes 25/1 and rethrown as an XTCexception that
        // carries the original message.
        try {
            XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(query));
            XTCxqueryParser parser = new XTCxqueryParser(lexer, true);

            return parser.expr();
        } catch (Exception e) {
            XTCdiagMgr.addException(25,
                1, "XQuery syntax error: "
                        + e.getMessage());
            throw new XTCexception("XQuery syntax error: " + e.getMessage());
        }
    }

    private QgmTranslationContext translate(XTCxqueryExpression expr,
                                            XTCxqueryContext ctx) throws XTCexception {
        // Unlike the other stages, this code checks the recorder for null before each recordTime
        // call.
        QueryProcessingTimings queryTiming = ctx.getQueryProcessingTimings();

        // normalization
        XTCxqueryExpression norm = expr.normalize(ctx);
        if (queryTiming != null) {
            queryTiming.recordTime(QueryProcessingTimings.TYPE.NORMALIZATION);
        }
        // determine static types
        norm.getStaticType(ctx);
        if (queryTiming != null) {
            queryTiming.recordTime(QueryProcessingTimings.TYPE.STATICTYPING);
        }
        // The simplification walk and the later QGM translation both start at this wrapper rather
        // than at norm. Whatever the bottom-up simplification leaves beneath the wrapper is what
        // gets translated.
        XTCxqueryExpression dummyNode = new XTCxqueryDummyExpr(norm);
        TreeWalker treeWalker = new TreeWalker();
        // The false argument to getSimplificationTransformer is used on every call; optimize, by
        // contrast, passes its dot-plan flag to the transformers it requests.
        treeWalker.register(compilationRuleManager
            .getSimplificationTransformer(false, ctx));
        treeWalker.traverseBottomUp(dummyNode);
        if (queryTiming != null) {
            queryTiming.recordTime(QueryProcessingTimings.TYPE.SIMPLIFICATION);
        }
        QgmTranslationContext qgmCtx = new QgmTranslationContext(ctx.getTransaction(), ctx);
        // translation
        QgmOperator qgm = null;
        qgm = dummyNode.translateToQgm(qgmCtx, null);
        // Correlated inputs are resolved before documents are inferred and before the QGM is
        // wrapped in its root.
        qgmCtx.resolveCorrelatedInput();
        // infer and collect referenced documents
        qgmCtx.inferReferencedDocuments(qgm);

        // quasi virtual root node
        QgmDummyExpression qgmDummyExpr = new QgmDummyExpression(qgm,
            qgmCtx);
        if (queryTiming != null) {
            queryTiming.recordTime(QueryProcessingTimings.TYPE.TRANSLATION);
        }
        if (ctx.collectDotPlans()) {
            // The first dot plan of a call shows the QGM right after translation.
            ctx.addDotPlan(qgmDummyExpr.toDotString(" ",
                new DotTranslationContext()));
        }
        qgmCtx.setQgmPlan(qgmDummyExpr);
        return qgmCtx;
    }

    /**
     * @param ctx
     *            the translation context
     * @return a list of query execution plans
     * @throws XTCexception
     */
    private List<Plan> optimize(QgmTranslationContext ctx)
            throws XTCexception {
        boolean restructuringSuccess = true;
        QgmCollectingRestructuringTransformer counter = null;
        ArrayList<String> matchedPatterns = null;

        // Switching to the dynamic rule manager and a fresh pattern list must happen before any
        // transformer is requested. The casts to QgmCollectingRestructuringTransformer and
        // PlanGenerationTransformer below depend on the dynamic manager.
        boolean collectDotPlans = ctx.getContext().collectDotPlans();
        if (collectDotPlans) {
            compilationRuleManager = new DynamicCompilationRuleManager();
            matchedPatterns = new ArrayList<String>();
            ctx.getContext().setMatchedPatterns(matchedPatterns);
        }

        TreeWalker treeWalker = new TreeWalker();
        Transformer restructViewRule = compilationRuleManager
            .getRestructuringTransformer(collectDotPlans, ctx);
        treeWalker.register(restructViewRule);
        QgmOperator opTree = ctx.getQgmPlan();

        // restructuring of the query graph
        try {
            // Restructuring rewrites the QGM in place, starting from the leaves. Tuple-variable
            // inference runs only if restructuring finished without throwing.
            treeWalker.traverseBottomUp(opTree);
            ctx.getContext().getQueryProcessingTimings().recordTime(
                QueryProcessingTimings.TYPE.RESTRUCTURING);
            ctx.inferNonCorrelatedTupleVariables(opTree);
        } catch (XTCexception e) {
            e.printStackTrace();
            restructuringSuccess = false;
        }
        if (collectDotPlans) {
            counter = (QgmCollectingRestructuringTransformer) restructViewRule;
            ctx.getContext().addDotPlans(counter.getDotPlans());
            // "[InitialQgmInstance]" is added only if at least one dot plan exists at this point.
            // It is followed by the names of the restructuring patterns that matched.
            if (ctx.getContext().getDotPlans().size() > 0)
                matchedPatterns.add("[InitialQgmInstance]");
            matchedPatterns.addAll(restructViewRule.getMatchedPatternsAsStringArray());

            // A top-down pass with a PrintInitializerObserver runs before the
            // tuple-variable-analysis graph is drawn.
            matchedPatterns.add("[TupleVariableAnalysis]");
            treeWalker = new TreeWalker();
            treeWalker.register(new PrintInitializerObserver());
            treeWalker.traverseTopDown(opTree);

            ctx.getContext().addDotPlan(
                opTree.toDotString(" ", new DotTranslationContext()));
        }
        if (!restructuringSuccess)
            throw new XTCexception("Restructuring not successful");

        // invoke further optimization transformer
        treeWalker = new TreeWalker();
        Transformer optRule = compilationRuleManager
            .getOptimizationTransformer(collectDotPlans, ctx);
        // The optimization pass is skipped when the transformer holds no rules, and so are its dot
        // plans and pattern names.
        if (!optRule.isEmpty()) {
            treeWalker.register(optRule);
            treeWalker.traverseBottomUp(opTree);
            if (collectDotPlans) {
                counter = (QgmCollectingRestructuringTransformer) optRule;
                ctx.getContext().addDotPlans(counter.getDotPlans());
                matchedPatterns.addAll(optRule.getMatchedPatternsAsStringArray());
            }
        }
        ctx.getContext().getQueryProcessingTimings().recordTime(
            QueryProcessingTimings.TYPE.PREOPTIMIZATION);

        // Appends the most recent dot plan once more, so the final QGM appears as its own entry
        // next to the "[FinalQgmInstance]" label.
        if (collectDotPlans) {
            ctx.getContext().addDotPlan(
                ctx.getContext().getDotPlans().get(
                    ctx.getContext().getDotPlans().size() - 1));
            matchedPatterns.add("[FinalQgmInstance]");
        }

        Transformer preOptRule = compilationRuleManager
            .getPlanGenerationTransformer(collectDotPlans, ctx.getContext());

        if (collectDotPlans) {
            // The plan-generation transformer serves here only as the source of match groups,
            // which decorateResult later attaches to the result.
            ctx.getContext().setMatchedGroups(
                ((PlanGenerationTransformer) preOptRule).getMatchGroups());
        }

        List<Plan> plans = null;
        try {
            // The optimizer works on the restructured and optimized opTree and may return several
            // alternative plans.
            plans = OptimizerFactory.newOptimizer(ctx
                .getContext()).optimize(opTree, ctx.getContext());
        } catch (OptimizerException e) {
            // An OptimizerException is wrapped in an XTCexception so that callers only have to
            // handle XTCexception.
            throw new XTCexception("Optimizer failed: " + e.getStackTrace());
        }
        ctx.getContext().getQueryProcessingTimings().recordTime(
            QueryProcessingTimings.TYPE.OPTIMIZATION);
        return plans;
    }

    /**
     * Executes the evaluated QEP and returns the result as
     * <code>XQueryExecutionResult</code>.
     * 
     * @param qep
     *            the query evaluation plan to be executed.
     * @param resultType
     *            the <code>ResultType</code> that contains all relevant
     *            information for a <code>XQueryResult</code> of this type
     *            (string, element nodes, etc.).
     * @return an instance of <code>XQueryExecutionResult</code> that contains
     *         the sequence of result tuples as <code>PalTupleSequence</code>.
     * @throws XTCexception
     *             if any error occurs.
     */
    public XQueryExecutionResult execute(PalOperator qep,
                                         ResultType resultType, XTCxqueryContext ctx, boolean writeDot)
            throws XTCexception {
        // Collects PAL tuples in resultSequence and, for the SEQUENCE type only, a flattened typed
        // item list in sequence. Both are returned together so that materialization can pick
        // whichever the result type needs.
        PalTuple tuple;
        PalTupleSequence resultSequence = new PalTupleSequence();
        ExternalSequence sequence = new ExternalSequence();
        tuple = null;
        try {
            qep.open();
            // The first tuple is fetched before branching, so an operator that produces nothing
            // yields two empty sequences for every result type.
            tuple = qep.next();
            if (tuple != null) {


                // For NODE, only the first tuple is inspected and the operator is not drained any
                // further. If that tuple is a PalTupleSequence, its first member is used instead.
                // Only a stored element node is kept, so resultSequence ends up with zero or one
                // entry.
                if (resultType == ResultType.NODE) {

                    if (tuple instanceof PalTupleSequence) {
                        Iterator<PalTuple> it = ((PalTupleSequence) tuple).iterator();
                        if (it.hasNext())
                            tuple = it.next();
                    }

                    if (tuple instanceof PalAtomic
                            || (tuple instanceof PalConstructedTextNode)) {
                        System.out.println("PalAtomic");
                        // no Node to be returned - do nothing

                    } else if (tuple instanceof PalConstructedElementNode) {
                        System.out.println("PalConstructedElementNode");

                    } else if (tuple instanceof XTCnode && ((XTCnode) tuple).getType() == XTCnode.NODETYPE_ELEMENT) {
                        resultSequence.appendToSequence(tuple);
                    } else {
                        System.out.println("no Node found:\n---\n");
                        // no Node to be returned - do nothing
                    }
                } else {
                    // Every other result type drains the operator until next returns null. The
                    // order of the result is the order in which the operator produces tuples.
                    while (tuple != null) {
                        resultSequence.appendToSequence(tuple);
                        if (resultType == ResultType.SEQUENCE)
                            addToExternalSequence(ctx, sequence, tuple);
                        tuple = qep.next();
                    }
                }

            }
            // The operator is closed before it is drawn. The dot plan therefore shows the tree
            // after the whole run and is labelled "[QEP Annotated]".
            qep.close();
            if (writeDot) {
                String dot = generateDotPlan(qep);
                ctx.addDotPlan(dot);
                if (ctx.getMatchedPatterns() != null) {
                    ctx.getMatchedPatterns().add("[QEP Annotated]");
                }
            }

        } catch (XTCexception e) {
            if (qep != null) {
                qep.close();
            }
            e.printStackTrace();
            XTCdiagMgr.addException(25,
                2, "XQuery Exception: "
                        + e.getMessage());
            return null;
        }
        ctx.getQueryProcessingTimings().recordTime(
            QueryProcessingTimings.TYPE.EXECUTION);
        return new XQueryExecutionResult(resultSequence, sequence);
    }

    /**
     * Materializes and decorates the result of the query evaluation process.
     * 
     * @param queryResult
     *            the <code>XQueryExecutionResult</code> returned after
     *            evaluation of the QEP.
     * @param resultType
     *            the <code>ResultType</code> the result is to be delivered
     *            in.
     * @param ctx
     *            the <code>XTCxqueryContext</code> containing required data
     *            from query evaluation.
     * @return the string and the element node representation of the query
     *         result.
     * @throws XTCexception
     */
    private XQueryResult materialization(XQueryExecutionResult queryResult,
                                         ResultType resultType, XTCxqueryContext ctx) throws XTCexception {

        XQueryResult result = null;
        XTCnode node = null;
        ArrayList<XTCnode> nodeList = null;
        PalTupleSequence resultSequence = queryResult.getResultSequence();
        ExternalSequence seq = queryResult.getSeq();

        // The result type chooses the materializer: strings for STRING and SEQUENCE, subtrees for
        // STRING_SEQUENCE and node lists for ELEMENT_NODES. NODE and STATISTICS_ONLY get an empty
        // string result, and any other type leaves result null.
        switch (resultType) {
        case STRING:
            result = new StringMaterializer(ctx).materialize(resultSequence);
            result.setResultType(resultType);
            break;
        case SEQUENCE:
            result = new StringMaterializer(ctx).materialize(resultSequence);
            result.setResultType(resultType);
            // SEQUENCE results carry the flattened typed items from execute as an extra info
            // object next to the string form.
            result.addInfoObject(seq);
            break;
        case STRING_SEQUENCE:
            SubtreeMaterializer subMaterailizer = new SubtreeMaterializer(ctx);
            result = subMaterailizer.materialize(resultSequence);
            result.setResultType(resultType);
            break;
        case ELEMENT_NODES:
            nodeList = new ArrayList<XTCnode>();
            // Only stored element nodes may appear in an ELEMENT_NODES result. Atomic values and
            // text, attributes and constructed elements each throw with their own code (01, 02 and
            // 03). Other stored node kinds are only logged and left out of the list.
            for (PalTuple palTuple : resultSequence) {
                if (palTuple instanceof PalAtomic
                        || (palTuple instanceof PalConstructedTextNode)) {
                    throw new XTCexception(this.getClass()
                        .getCanonicalName()
                        + " NodeList processing problem [code01]");
                } else if (palTuple instanceof PalConstructedAttributeNode
                        || (palTuple instanceof XTCnode && ((XTCnode) palTuple)
                            .getType() == XTCnode.NODETYPE_ATTRIBUTE)) {
                    throw new XTCexception(this.getClass()
                        .getCanonicalName()
                        + " NodeList processing problem [code02]");
                } else if (palTuple instanceof PalConstructedElementNode) {
                    throw new XTCexception(this.getClass()
                        .getCanonicalName()
                        + " NodeList processing problem [code03]");
                } else if (palTuple instanceof XTCnode && ((XTCnode) palTuple).getType() == XTCnode.NODETYPE_ELEMENT) {
                    node = (XTCnode) palTuple;
                    nodeList.add(node);
                } else {
                    System.out.println("could not build nodeList in "
                            + this.getClass().getCanonicalName());
                }
            }
            result = new XQueryResult(nodeList);
            result.setResultType(ResultType.ELEMENT_NODES);
            break;
        case NODE:
            // Here result is always null, since no earlier case has run, so a NODE request always
            // starts from an empty-string result.
            if (result == null) {
                result = new XQueryResult("");
            }
            // a node result is only set if exactly one node was returned
            if (resultSequence != null && resultSequence.sequenceSize() == 1) {
                result.setNodeResult((XTCnode) resultSequence
                    .getFromSequence(0));
            }
            break;
        case STATISTICS_ONLY:
            result = new XQueryResult("");
            result.setResultType(ResultType.STATISTICS_ONLY);
            break;
        default:
            break;
        }
        ctx.getQueryProcessingTimings().recordTime(
            QueryProcessingTimings.TYPE.MATERIALIZATION);
        return result;
    }

    private void decorateResult(XQueryResult result, XTCxqueryContext ctx) {
        // Timings are attached to every result, whether or not dot plans were collected.
        result.addInfoObject(ctx.getQueryProcessingTimings());
        if (DEBUG)
            System.out.println("Query timings:\n"
                    + ctx.getQueryProcessingTimings().getStatistics());

        // The dot plans, matched pattern names and match groups are filled by translate, optimize,
        // translatePlanToQEP and execute, but only when collectDotPlans was set on the context.
        if (ctx.collectDotPlans()) {
            result.addInfoObject(new QueryPlans(ctx.getDotPlans()));
            result.addInfoObject(new MatchedPatterns(ctx.getMatchedPatterns()));
            result.addInfoObject(new TransformationMatchGroups(ctx
                .getMatchedGroups()));
            if (DEBUG) {
                System.out.println("Generated " + ctx.getDotPlans().size()
                        + " dot plans.");
                System.out.println("Matched following patterns: ");
                for (int i = 0; i < ctx.getMatchedPatterns().size(); i++) {
                    System.out.println((i + 1) + ". "
                            + ctx.getMatchedPatterns().get(i));
                }
                System.out.println("Transformation Match Groups");
                for (Integer operatorID : ctx.getMatchedGroups().keySet()) {
                    System.out.println("Operator " + operatorID + ":");
                    // The double cast turns each match-group entry into a list of strings; a
                    // non-string element would fail here with a ClassCastException.
                    for (String s : (ArrayList<String>) (ArrayList) ctx.getMatchedGroups().get(operatorID)) {
                        System.out.println("  " + s);
                    }
                }
            }
        }
    }

    /**
     * @param qgmCtx
     * @throws XTCexception
     */
    private boolean autoIndexWalker(QgmTranslationContext qgmCtx)
            throws XTCexception {
        // Outside auto-index mode nothing is done and the method returns true, so processing
        // continues normally.
        boolean hasToAnalyze = true;
        AutoIndexEnumerationContext aieCtx;
        XTCxqueryContext ctx = qgmCtx.getContext();

        if (ctx.getTransaction().isAI()) {
            Transformer rule = null;
            // The enumeration context is filled by a bottom-up walk of the QGM plan with the
            // auto-index transformer. Only after that walk does the manager generate index
            // candidates and optimize over them.
            aieCtx = metaDataMgr.getAutoIndexMgr()
                .getEnumerationContext(ctx);

            TreeWalker aiWalker = new TreeWalker();
            rule = compilationRuleManager.getAutoIdxTransformer(aieCtx,
                ctx);
            aiWalker.register(rule);
            aiWalker.traverseBottomUp(qgmCtx.getQgmPlan());

            metaDataMgr.getAutoIndexMgr().generateCandidatesAndOptimize(aieCtx);
            ctx.getQueryProcessingTimings().recordTime(
                QueryProcessingTimings.TYPE.AUTOINDEXENUMERATION);

            // A false result tells process to stop right after enumeration, because without PAL
            // analysis no further auto-index work follows.
            if (!metaDataMgr.getAutoIndexMgr().supportPalAnalysis())
                hasToAnalyze = false;
        }
        return hasToAnalyze;
    }


    /**
     * @param qgmCtx
     * @param finalPlans
     * @throws XTCexception
     */
    private boolean autoIndexParser(QgmTranslationContext qgmCtx,
                                    List<Plan> finalPlans) throws XTCexception {
        // Outside auto-index mode this returns true. In auto-index mode it returns false after
        // storing the plan and, if supported, analyzing PAL usage, so process never executes an
        // auto-index query.
        boolean success = true;
        XTCxqueryContext ctx = qgmCtx.getContext();
        if (ctx.getTransaction().isAI()) {
            // only the first plan is used
            ctx.setFinalPlan(finalPlans.get(0));
            success = false;
            if (metaDataMgr.getAutoIndexMgr().supportPalAnalysis()) {
                metaDataMgr.getAutoIndexMgr().analyzePalUsage(ctx);
            }
            ctx.getQueryProcessingTimings().recordTime(
                QueryProcessingTimings.TYPE.AUTOINDEXANALYZE);
        }

        return success;
    }

    /**
     * Leaves the rules unchanged; they come from compilationRuleManager.
     */
    @Override
    public void setCompilerRules(String filename) {
    }

    /**
     * Generates a dot-<code>graph</code> from the given PAL QEP.
     * 
     * @param opTree
     *            the operator tree to be represented in a dot-<code>graph</code>
     * @return the <code>String</code> representation of the recently processed
     *         dot-<code>graph</code>.
     * @throws XTCexception
     *             if an error occurs.
     */
    private String generateDotPlan(PalOperator opTree) throws XTCexception {
        // Wraps the operator tree's own dot text in a digraph header: an 8 by 10 page, centered,
        // with the "PalCanvas" background colour, edges drawn first and pointing back toward their
        // source.
        String dotPlan = opTree.toDotString();
        dotPlan = "digraph G {\n" + "  size=\"" + 8 + "," + 10 + "\";\n"
                + "  center=true;\n" + "  bgcolor="
                + DotColorManager.getColor("PalCanvas") + ";\n"
                + "  remincross=true;\n" + "  ordering=out;\n"
                + "  nodesep=\"0.05 equally\";\n" + "  ranksep=\"0.05\";\n"
                + "  outputorder=edgesfirst;\n" + "  edge [dir=back];\n"
                + dotPlan + "}\n";
        return dotPlan;
    }

    @SuppressWarnings("unused")
	private QgmOperator prepare(Transformer rule, XTCxqueryContext ctx,
                                QgmOperator op, boolean constructViewGraph) throws XTCexception {

        TransformationTreeWalker treeWalker = new TransformationTreeWalker();
        treeWalker.register(rule);
        treeWalker.traverseTopDown(op);
        return op;
    }

    /**
     * Used to temp. store selected SAX-Attributes in
     * <code>InternalParser</code> methods.
     * 
     * @see InternalSaxParser
     */
    private final class AttributeMaterializationContentHandler
            extends InternalDefaultHandler implements InternalContentHandler {

        /**
         * Gathers, in parse order, the attributes of every element the parse reports. A fresh
         * handler is created for each stored element, so attributes from different nodes are never
         * mixed.
         */
        private ExternalSequence seq = new ExternalSequence();

        public AttributeMaterializationContentHandler() {
        }

        /**
         * Only attributes are recorded; element names come from the caller, which adds the element
         * item itself.
         */
        @Override
        public void startElement(String eltUri, String eltName, String nameQName,
                                 InternalAttributes attributes, XTCdeweyID deweyID) throws SAXException {
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++)
                    seq.add(attributes.getQName(i), attributes.getValue(i), ExternalItemType.ATTRIBUTE);
            }
        }

        private ExternalSequence getAttributes() {
            return this.seq;
        }
    }

    /**
     * This <code>method</code> refactors a tuple into a
     * <code>String</code>-representation and adds it to the given
     * <code>ExternalSequence</code>.
     * 
     * @param ctx
     *            the actual XTCxquery context
     * @param seq
     *            the actual external sequence to be extended
     * @param tuple
     *            the PAL tuple to be added
     * @throws XTCexception
     *             if an error occurs
     */
    private void addToExternalSequence(XTCxqueryContext ctx,
                                       ExternalSequence seq, PalTuple tuple) throws XTCexception {
        // Flattens a tuple into seq depth-first with no end markers. A constructed element <a
        // x="1">hi</a> gives ELEMENT a, ATTRIBUTE x=1, STRING hi. Constructed types are tested
        // before XTCnode, and atomics are stored through their toString form with the matching
        // item type.
        InternalSaxParserInterface parser = null;
        AttributeMaterializationContentHandler handler = null;

        XTCnode node = null;
        if (tuple instanceof PalConstructedDocumentNode) {
            PalConstructedDocumentNode docNode = (PalConstructedDocumentNode) tuple;
            // A constructed document adds an unnamed DOCUMENT item, then recurses only into its
            // constructed element children; other kinds of document children are skipped.
            seq.add("", ExternalItemType.DOCUMENT);
            if (docNode.hasChildren()) {
                for (PalTuple child : docNode.getChildren().getAsArray()) {
                    if (child instanceof PalConstructedElementNode) {
                        addToExternalSequence(ctx, seq, child);
                    }
                }

            }
        } else if (tuple instanceof PalConstructedElementNode) {
            PalConstructedElementNode eltNode = (PalConstructedElementNode) tuple;
            seq.add(eltNode.getName(), ExternalItemType.ELEMENT);
            if (eltNode.hasAttributes()) {
                // Only entries that are constructed attribute nodes are added; any other entry in
                // the attribute list is skipped.
                for (PalTuple attribute : eltNode.getAttributes().getAsArray()) {
                    if (attribute instanceof PalConstructedAttributeNode) {
                        PalConstructedAttributeNode attributeNode = (PalConstructedAttributeNode) attribute;
                        seq.add(attributeNode.getName(), attributeNode
                            .getValue(), ExternalItemType.ATTRIBUTE);
                    }
                }
            }

            if (eltNode.hasChildren()) {
                for (PalTuple child : eltNode.getChildren().getAsArray()) {
                    addToExternalSequence(ctx, seq, child);
                }
            }

        } else if (tuple instanceof PalConstructedTextNode) {
            PalConstructedTextNode textNode = (PalConstructedTextNode) tuple;
            seq.add(textNode.value, ExternalItemType.STRING);

        } else if (tuple instanceof PalBoolean) {
            seq.add(tuple.toString(), ExternalItemType.BOOLEAN);

        } else if (tuple instanceof PalDecimal) {
            seq.add(tuple.toString(), ExternalItemType.DECIMAL);

        } else if (tuple instanceof PalDouble) {
            seq.add(tuple.toString(), ExternalItemType.DOUBLE);

        } else if (tuple instanceof PalInteger) {
            seq.add(tuple.toString(), ExternalItemType.INTEGER);

        } else if (tuple instanceof PalString) {
            seq.add(tuple.toString(), ExternalItemType.STRING);

        } else if (tuple instanceof PalTupleSequence) {
            // Nested sequences are flattened in place, so seq never holds nested structure.
            for (PalTuple subTuple : ((PalTupleSequence) tuple).getAsArray())
                addToExternalSequence(ctx, seq, subTuple);

        } else if (tuple instanceof XTCnode) {

            node = (XTCnode) tuple;
            if (node.getType() == XTCnode.NODETYPE_DOCUMENT) {
                // A stored document adds only its marker; its descendants are not visited.
                seq.add("", ExternalItemType.DOCUMENT);

            } else if (node.getType() == XTCnode.NODETYPE_ELEMENT) {
                // A stored element's attributes are not on the node itself, so they are gathered
                // by a SAX parse starting from the node's DeweyID and locator. The element item is
                // added before its attributes, in the same order used for constructed elements.
                parser = new InternalSaxParser(ctx.getNodeMgr(), node
                    .getDeweyID());
                handler = new AttributeMaterializationContentHandler();
                parser
                    .saxParse(ctx.getTransaction(), node
                        .getLocator(), handler);
                seq.add(node.getData(), ExternalItemType.ELEMENT);
                for (ExternalItem attribute : (Iterable<ExternalItem>) handler.getAttributes()) {
                    seq.add(attribute.getName(), attribute.getValue(),
                        attribute.getType());
                }

            } else if (node.getType() == XTCnode.NODETYPE_TEXT) {
                // A stored text node adds its value as a STRING item. A stored node of any other
                // type, such as an attribute, adds nothing.
                seq.add(node.getValue(), ExternalItemType.STRING);

            }
        }
    }

    private void writePlan(String finalDotPlan) throws XTCexception {
        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new FileWriter(new File(Config
                .getString(QGM_PATH)
                    + "/" + "qgmplan.dot")));
            bw.write(finalDotPlan);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
