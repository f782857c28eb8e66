package xtc.server.xmlSvc2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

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
import xtc.server.xmlSvc.external.ExecutionTimings;
import xtc.server.xmlSvc.external.ExternalItem;
import xtc.server.xmlSvc.external.ExternalItemType;
import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc.procedure.buffer.ClearBuffers;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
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
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * XTC xQuery Processor.
 * 
 * This processor translates an xQuery query into an equivalent internal
 * execution plan represented as a tree of PalOperators and runs it.
 */
public class XTCxqueryProcessor02 implements XTCxqueryProcessor
{
  /**
   * XTC node manager.
   */
  private XTCnodeMgr xtcNodeMgr = null;

  /**
   * Global xml indexes.
   */
  private IndexManager indexMgr = null;

  /**
   * Global metadata manager.
   */
  private MetaDataMgr metaDataMgr = null;
  
  
  /**
   * Compilation rule manager which is responsible for holding all the used
   * rules.
   */
  private CompilationRuleManager compilationRuleManager;

  /**
   * Partition size for partitioned plans.
   */
  public static final int partitionSize = 10000;

  public static final boolean checkTwigStructure = true;
  
  /**
   * If set, test rules are used.
   */
  private String compilerRules = null;

  
  /**
   * Constructor.
   * @param metaDataMgr Global metadata manager.
   * @param xtcNodeMgr XTC node manager
   * @param indexMgr reference to the current indexManager
   * @param autoIndexMgr auto index manager (not used)
   */
  public XTCxqueryProcessor02(
      MetaDataMgr metaDataMgr,
      XTCnodeMgr xtcNodeMgr,
      IndexManager indexMgr,
      AutoIndexManager autoIndexMgr) {
    this.compilationRuleManager = new DynamicCompilationRuleManager();
    this.xtcNodeMgr = xtcNodeMgr;
    this.metaDataMgr = metaDataMgr;
    this.indexMgr = indexMgr;
  }
  

  
  /**
   * Process a query.
   * @param ctransaction Current transaction.
   * @param query The query to process.
   * @param resultType Requested result type.
   * @param isDebugMode Debug flag.
   * @return XQueryResult object containing the execution statistics
   * @throws XTCexception
   */
  @Override
  public XQueryResult process(
      XTCtransaction ctransaction, String query,
      XQueryResult.ResultType resultType,
      boolean isDebugMode) throws XTCexception
  {
    // parse
    // simplify
    // qgm
    // plan
    // interpret and generate result
    
    return process(
        new XTCxqueryContext(
            this.xtcNodeMgr,
            this.indexMgr,
            this.metaDataMgr,
            ctransaction),
        query,
        isDebugMode,
        resultType);
  }

  /**
   * Method to process a query.
   * 
   * @param context Context query.
   * @param query Query to process.
   * @param debugMode Debug flag.
   * @param resultType Requested result type.
   * @return Query result with execution timings, or null on failure.
   * @throws XTCexception Gets thrown for any kind of problems.
   */
  private XQueryResult process(
      XTCxqueryContext context,
      String query,
      boolean debugMode,
      XQueryResult.ResultType resultType) throws XTCexception
  {
    // local vars
    // objects
    XTCxqueryExpression xQueryExpression = null;
    QgmOperator qgmRoot = null;
    // capture diag
    ArrayList<String> dotPlans = null;
    ArrayList<String> dotPlanTitles = null;
    // timings
    long startParse = 0, endParse = 0;
    long startSimplify = 0, endSimplify = 0;
    long startResolve = 0, endResolve = 0;
    long startQgm = 0, endQgm= 0;
    long startRestructure = 0, endRestructure = 0;
    long startOptimize = 0, endOptimize = 0;
    long startPlan = 0, endPlan = 0;
    long startInterpret = 0, endInterpret = 0;
    
    // Debug mode replaces the rule manager with a fresh instance and allocates the snapshot lists.
    // All later debug branches depend on these lists being non-null.
    if (debugMode)
    {
      // enable debug mode setting
      this.compilationRuleManager = new DynamicCompilationRuleManager();
      dotPlans = new ArrayList<String>();
      dotPlanTitles = new ArrayList<String>();
    }
    
    // Test rules override whatever manager was chosen above, including the debug one, and stay in
    // effect for every later query on this processor.
    if (this.compilerRules != null)
    {
      this.compilationRuleManager =
        new DynamicTestCompilationRuleManager(this.compilerRules);
    }

    // parse
    // -----

    startParse = System.currentTimeMillis();
    try
    {
      XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(query));
      XTCxqueryParser parser = new XTCxqueryParser(lexer, true);

      xQueryExpression = parser.expr();
    }
    catch (Exception e)
    {
      // A syntax error is only recorded as a diagnostic; processing continues into the next block.
      XTCdiagMgr.addException(
          25,
          1,
          "XQuery syntax error: " + e.getMessage());
    }
    endParse= System.currentTimeMillis();

    PalOperator plan = null;
    
    try
    {
      // simplify
      // --------
      /**
       * Transformations are applied in order to normalize the tree to aid
       * further translation.
       */
  
      startSimplify = System.currentTimeMillis();
      // If parsing failed, xQueryExpression is still null here. The resulting NullPointerException
      // is caught by the outer handler, which records a second diagnostic and returns null.
      xQueryExpression = xQueryExpression.normalize(context);

      // static typing
      // -------------
      /**
       * In this step the static types are inferred for the tree.
       */
      xQueryExpression.getStaticType(context);
  
      // simplify operations
      // ------------------- 
      /**
       * The simplification phase applies the simplification rules.
       */
      xQueryExpression = new XTCxqueryDummyExpr(xQueryExpression);
  
      TreeWalker simplifierTreeWalker = new TreeWalker();
      
      
      simplifierTreeWalker
      .register(compilationRuleManager.getSimplificationTransformer(false, context));
      
      simplifierTreeWalker.traverseBottomUp(xQueryExpression);
      endSimplify = System.currentTimeMillis();
      
      // qgm generation and normalization
      // --------------------------------
      
      startQgm = System.currentTimeMillis();
      QgmTranslationContext translationContext =
        new QgmTranslationContext(
            context.getTransaction(),
            context);
      qgmRoot = xQueryExpression.translateToQgm(translationContext, null);
      // Correlated inputs and referenced documents are resolved before the root is wrapped. The
      // referenced documents then drive index loading below.
      translationContext.resolveCorrelatedInput();
      translationContext.inferReferencedDocuments(qgmRoot);
      
      // The dummy root serves the same purpose for the query graph: restructuring and optimization
      // may replace the top operator in place.
      qgmRoot = new QgmDummyExpression(qgmRoot, translationContext);
      
      endQgm = System.currentTimeMillis();
      
      if (debugMode)
      {
        // capture initial QGM instance
        // ----------------------------
        dotPlans.add(qgmRoot.toDotString(" ", new DotTranslationContext()));
      }

      // load indexes of the referenced documents
      // ----------------------------------------
      context.loadIndexes(
          translationContext.getReferencedDocuments(),
          false);
  
      // restructure query graph
      // -----------------------
      startOptimize = System.currentTimeMillis();
      TreeWalker restructureTreeWalker = new TreeWalker();
      Transformer restructureTransformer =
        compilationRuleManager.getRestructuringTransformer(
            debugMode,
            translationContext);
      
      restructureTreeWalker.register(restructureTransformer);
      
      // A restructuring failure is remembered rather than rethrown at once. This lets debug mode
      // still capture and write the intermediate plans before the exception at the check below.
      boolean restructuringSuccessful = true;
      try
      {
        startResolve = System.currentTimeMillis();
        restructureTreeWalker.traverseBottomUp(qgmRoot);
        endResolve = System.currentTimeMillis();

        // infer non-correlated tuple variables
        translationContext.inferNonCorrelatedTupleVariables(qgmRoot);
      }
      catch (XTCexception e)
      {
        e.printStackTrace();
        restructuringSuccessful = false;
      }
  
      if (debugMode)
      {
        // capture initial QGM instance, intermediary resolve steps and
        // status of PatternList
        // ---------------------
        dotPlans.addAll(((QgmCollectingRestructuringTransformer)
            restructureTransformer).getDotPlans());
        // The initial QGM title is added only when a plan was captured. Titles must stay aligned
        // index by index with dotPlans, because writePlans reads dotPlanTitles.get(i) for each
        // plan.
        if (dotPlans.size() > 0)
        {
          dotPlanTitles.add("[InitialQgmInstance]");
        }
        dotPlanTitles.addAll(
            restructureTransformer.getMatchedPatternsAsStringArray());
        dotPlanTitles.add("[TupleVariableAnalysis]");

        // status of tuple var analysis
        // ----------------------------
        TreeWalker printInitializerTreeWalker = new TreeWalker();
        printInitializerTreeWalker.register(new PrintInitializerObserver());
        printInitializerTreeWalker.traverseTopDown(qgmRoot);
        
        dotPlans.add(qgmRoot.toDotString(" ", new DotTranslationContext()));
      }

      // The failure is raised only after the debug snapshots are taken, so the last captured graph
      // reflects the state at the moment restructuring failed.
      if (!restructuringSuccessful)
      {
        throw new XTCexception("Restructuring not successful");
      }      
      
      /**
       * Query graph model is optimized.
       */
      startOptimize = System.currentTimeMillis();
      TreeWalker optimizeTreeWalker = new TreeWalker();
      Transformer optimizeTransformer =
        compilationRuleManager.getOptimizationTransformer(
            debugMode,
            translationContext);

      // An empty optimization transformer skips the traversal entirely, and then no optimization
      // snapshots or titles are added.
      if (!optimizeTransformer.isEmpty())
      {
        optimizeTreeWalker.register(optimizeTransformer);
  
        optimizeTreeWalker.traverseBottomUp(qgmRoot);
        
        if (debugMode)
        {
          // The same cast applies to the optimization transformer; it is reached only when that
          // transformer is not empty.
          dotPlans.addAll(
              ((QgmCollectingRestructuringTransformer)
                  optimizeTransformer).getDotPlans());
          dotPlanTitles.addAll(
              optimizeTransformer.getMatchedPatternsAsStringArray());
        }
      }
      endOptimize = System.currentTimeMillis();
      if (debugMode)
      {
        // final graph: repeat the last captured plan
        // -----------
        dotPlans.add(dotPlans.get(dotPlans.size() - 1));

        dotPlanTitles.add("[FinalQgmInstance]");
      }

      // generate logical plan using one of the plan generation rules
      // ------------------------------------------------------------
      startPlan = System.currentTimeMillis();
      Transformer planGenerationTransformer =
        compilationRuleManager.getPlanGenerationTransformer(
            debugMode,
            context);

      try
      {
        plan = generatePlan(
            planGenerationTransformer,
            context,
            qgmRoot, debugMode);
      }
      catch (NullPointerException e)
      {
        e.printStackTrace();
      }
      endPlan = System.currentTimeMillis();

      if (debugMode)
      {
        // Without a plan, the snapshots captured so far are written before throwing, so the
        // failing stage can still be inspected.
        if (plan == null)
        {
          boolean wasDebugMode = debugMode;
          debugMode = true;
          if (debugMode)
          {
            writePlans(dotPlans, dotPlanTitles);
          }
          debugMode = wasDebugMode;

          throw new XTCexception("No plan generated");
        }

        String planString = plan.toDotString();
        dotPlans.add(
            "digraph G {\n" +
            "  size=\"8,10\";\n" +
            "  center=true;\n" +
            "  bgcolor=" + DotColorManager.getColor("PalCanvas") + ";\n" +
            "  remincross=true;\n" +
            "  ordering=out;\n" +
            "  nodesep=\"0.05 equally\";\n" +
            "  ranksep=\"0.05\";\n" +
            "  outputorder=edgesfirst;\n" +
            "  edge [dir=back];\n" +
            planString +
            "}\n");
        dotPlanTitles.add("[PhysicalPlan]");
        writePlans(dotPlans, dotPlanTitles);
      }
      
      startInterpret = System.currentTimeMillis();

      PalTupleSequence resultTuples = new PalTupleSequence();
      ExternalSequence result = new ExternalSequence();
      // The result never carries data: its type is forced to statistics only, and resultTuples and
      // result stay unused.
      XQueryResult queryResult = new XQueryResult("");
      queryResult.setResultType(XQueryResult.ResultType.STATISTICS_ONLY);
      
          // Buffers are cleared before timing, so each measured run starts from cold buffers.
          ClearBuffers clb = new ClearBuffers();
          clb.prepare(context, "");
          clb.execute();

          long start = System.nanoTime();
          
          
      // Only plan execution is timed in nanoseconds. The earlier millisecond stage timestamps are
      // not reported.
      execute(plan, resultType, context);
      long stop = System.nanoTime();
      System.out.println("Execution of plan took: "+ (stop-start)+" ns");
      System.out.println("---------------------");
      
      // The node count is always reported as 0, because execute only drains the tuples.
      int numberOfResultNodes = 0;
      
      queryResult.addInfoObject(new ExecutionTimings(plan.toDotString(), numberOfResultNodes, stop-start, query));

      endInterpret = System.currentTimeMillis();
      return queryResult;
    } catch (Exception e)
    {
      e.printStackTrace();
      XTCdiagMgr.addException(
          25,
          2,
          "Caught internal exception: " + e.getMessage());
    }
    // Reached only after an exception has been recorded as a diagnostic; callers must handle the
    // null result.
    return null;
  }


  /**
   * Writes different plans to files.
   * @param dotPlans list of plans
   * @param dotPlanTitles list of plan titles
   */
  private void writePlans(
      ArrayList<String> dotPlans,
      ArrayList<String> dotPlanTitles) throws XTCexception
  {
    try
    {
      BufferedWriter bw = null;
      
      // Every plan index needs a title at the same index, or dotPlanTitles.get(i) throws.
      for (int i = 0; i < dotPlans.size(); i++)
      {
        String fileName = String.valueOf(i);
        // Left-pads the index to three digits so file names sort in capture order: 5 becomes
        // "005". Indexes of 1000 and above keep all their digits.
        while (fileName.length() < 3)
        {
          fileName = "0" + fileName;
        }
        
        // Titles in square brackets mark fixed phase snapshots rather than matched rule names.
        // Their files get a trailing underscore, so "[PhysicalPlan]" at index 7 is written as
        // "007_.dot".
        if (dotPlanTitles.get(i).startsWith("["))
        {
          fileName += "_";
        }
        
        // The output directory comes from configuration and is not created here. A missing
        // directory surfaces as an IOException, which is rethrown as XTCexception.
        bw = new BufferedWriter(new FileWriter(
            new File(Config.getString(
                "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath")
                + "/" + fileName + ".dot")));
    
        bw.write(dotPlans.get(i));
        bw.flush();
        bw.close();
      }

      bw = new BufferedWriter(new FileWriter(
          new File(Config.getString(
              "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath")
              + "/"  + "matched_patterns.txt")));
      for (int i = 0; i < dotPlanTitles.size(); i++)
      {
        // The listing is numbered from 1, while the .dot files are numbered from 0, so entry "n."
        // belongs to file n-1.
        bw.write((i+1) + ". " + dotPlanTitles.get(i) + "\n");
      }
      bw.flush();
      bw.close();
    }
    catch (IOException ioe)
    {
      throw new XTCexception("Could not write plans: " + ioe.toString());
    }
  }

  
  /**
   * Generates the executable plan for a query graph.
   * @param transformer plan generation transformer
   * @param context query context
   * @param rootExpression root of the query graph
   * @param debugMode debug flag
   * @return generated plan
   * @throws XTCexception
   */
  private PalOperator generatePlan(
      Transformer transformer,
      XTCxqueryContext context,
      QgmOperator rootExpression,
      boolean debugMode)
  throws XTCexception
  {
    // generate plan according to pattern rules
    // ----------------------------------------

    TransformationTreeWalker transformationTreeWalker =
      new TransformationTreeWalker();
    
    transformationTreeWalker.register(transformer);

    // Pattern rules annotate the graph top-down first. The bottom-up walk below then builds each
    // operator after its inputs.
    transformationTreeWalker.traverseTopDown(rootExpression);

    // construct plan
    TreeWalker treeWalker = new TreeWalker();
    FirstPlanConstructionObserver planInitializer =
      new FirstPlanConstructionObserver(context);

    treeWalker.register(planInitializer);

    treeWalker.traverseBottomUp(rootExpression);

    // activate simple filters
    context.activateFilters();
    
    return planInitializer.getPlan();
  }




  /**
   * Adds the items of a PalTuple to an ExternalSequence.
   * 
   * @param context Context query.
   * @param es External sequence.
   * @param inputTuple Tuple to include.
   * @throws XTCexception Gets thrown if an error occurs during the internal
   * representation conversion process.
   */
  private void addToExternalSequence(
      XTCxqueryContext context,
      ExternalSequence es,
      PalTuple inputTuple) throws XTCexception
  {
    if (inputTuple instanceof PalConstructedDocumentNode)
    {
      // document constructors
      // ---------------------
      PalConstructedDocumentNode cdn =
        (PalConstructedDocumentNode) inputTuple;

      // A constructed document contributes an empty-named DOCUMENT item. Only its element children
      // are emitted; other child kinds are skipped.
      es.add("", ExternalItemType.DOCUMENT);

      // process children
      if (cdn.hasChildren())
      {
        PalTuple[] children = cdn.getChildren().getAsArray().toArray(new PalTuple[0]);

        for (int ui_childPos = 0; ui_childPos < children.length;
          ui_childPos++)
        {
          if (children[ui_childPos] instanceof PalConstructedElementNode)
          {
            addToExternalSequence(context, es, children[ui_childPos]);
          }
        }
      }
    }

    else if (inputTuple instanceof PalConstructedElementNode)
    {
      // element constructors
      // --------------------
      PalConstructedElementNode cen =
        (PalConstructedElementNode) inputTuple;

      // add element
      es.add(cen.getName(), ExternalItemType.ELEMENT);

      // process attributes
      if (cen.hasAttributes())
      {
        PalTuple[] attributes = cen.getAttributes().getAsArray().toArray(new PalTuple[0]);

        for (int ui_attPos = 0; ui_attPos < attributes.length;
          ui_attPos++)
        {
          // Only constructed attribute nodes are emitted, each carrying its name and value.
          if (attributes[ui_attPos] instanceof PalConstructedAttributeNode)
          {
            PalConstructedAttributeNode can =
              (PalConstructedAttributeNode) attributes[ui_attPos];

            es.add(can.getName(), can.getValue(), ExternalItemType.ATTRIBUTE);
          }
        }
      }

      // process children
      if (cen.hasChildren())
      {
        PalTuple[] children = cen.getChildren().getAsArray().toArray(new PalTuple[0]);

        for (int ui_childPos = 0; ui_childPos < children.length;
          ui_childPos++)
        {
          addToExternalSequence(context, es, children[ui_childPos]);
        }
      }
    }

    else if (inputTuple instanceof PalConstructedTextNode)
    {
      // text constructors
      // -----------------
      PalConstructedTextNode ctn =
        (PalConstructedTextNode) inputTuple;

      es.add(ctn.value, ExternalItemType.STRING);
    }
    
    else if (inputTuple instanceof PalBoolean)
    {
      es.add(inputTuple.toString(), ExternalItemType.BOOLEAN);
    }
    
    else if (inputTuple instanceof PalDecimal)
    {
      es.add(inputTuple.toString(), ExternalItemType.DECIMAL);
    }
    
    else if (inputTuple instanceof PalDouble)
    {
      es.add(inputTuple.toString(), ExternalItemType.DOUBLE);
    }
    
    else if (inputTuple instanceof PalInteger)
    {
      es.add(inputTuple.toString(), ExternalItemType.INTEGER);
    }
    
    else if (inputTuple instanceof PalString)
    {
      es.add(inputTuple.toString(), ExternalItemType.STRING);
    }
    
    else if (inputTuple instanceof PalTupleSequence)
    {
      // sequence value
      // --------------
      for (PalTuple pt : ((PalTupleSequence)inputTuple).getAsArray())
      {
        addToExternalSequence(context, es, pt);
      }
    }

    else if (inputTuple instanceof XTCnode)
    {
      // node value (stored document or node in a stored document)
      // ---------------------------------------------------------
      XTCnode n = (XTCnode)inputTuple;

      // node types: 3 = document, 0 = element, 2 = text
      if (n.getType() == XTCnode.NODETYPE_DOCUMENT)
      {
        es.add("", ExternalItemType.DOCUMENT);
      }
      else if (n.getType() == XTCnode.NODETYPE_ELEMENT)
      {

        // stored element with attributes
        // ------------------------------
        InternalSaxParserInterface sax =
          new InternalSaxParser(
              context.getNodeMgr(),
              n.getDeweyID());

          AttributeMaterializationContentHandler acch =
            new AttributeMaterializationContentHandler();
        sax.saxParse(
            context.getTransaction(),
            n.getLocator(),
            acch);
        // add element
        es.add(n.getName(), ExternalItemType.ELEMENT);

        // add attributes
        for (ExternalItem ei : (Iterable<ExternalItem>) acch.getAttributes())
        {
          es.add(ei.getName(), ei.getValue(), ei.getType());
        }
      }
      else if (n.getType() == XTCnode.NODETYPE_TEXT)
      {
        es.add(n.getValue(), ExternalItemType.STRING);
      }
    }
  }



  /**
   * This content handler collects the attributes of the parsed elements.
   */
  private final class AttributeMaterializationContentHandler
    extends InternalDefaultHandler
    implements InternalContentHandler
{
  
  /**
   * Contains the attributes of the parsed elements.
   */
  private ExternalSequence seq = null;
  
  /**
   * Constructor.
   */
  public AttributeMaterializationContentHandler()
  {
    this.seq = new ExternalSequence();
  }
  
    /**
   * Start an element.
   * @param uri URI
   * @param localName local name
   * @param qName qualified name
   * @param atts attributes
   * @param id dewey ID of the newly starting node
   * @throws SAXException thrown if something goes wrong
   */
  @Override
  public void startElement(
      String uri,
      String localName,
      String qName,
      InternalAttributes atts,
      XTCdeweyID id) throws SAXException
  {
    // A null attribute set adds nothing.
    if (atts != null)
    {
      for (int i = 0; i < atts.getLength(); i++)
      {
        this.seq.add(atts.getQName(i),
            atts.getValue(i), ExternalItemType.ATTRIBUTE);
      }
    }
  }
  
  
  /**
   * Returns collected attributes.
   * @return attribute sequence
   */
  private ExternalSequence getAttributes()
  {
    return this.seq;
  }
}

  /**
   * Sets the optional test compilation rules.
   */
  @Override
  public void setCompilerRules(String fileName)
  {
    this.compilerRules = fileName;    
  }


  /**
   * Executes the compiled plan.
   * 
   * @param plan Executable plan.
   * @param resultType Requested result type.
   * @param context Query context.
   * @throws XTCexception Gets thrown if an problem occurs.
   */
  public void execute(
      PalOperator plan,
      XQueryResult.ResultType resultType,
      XTCxqueryContext context) throws XTCexception
  {
    // execute plan
    // ------------
    plan.open();
  
    // Tuples are pulled and discarded until next returns null. The plan is opened and closed
    // exactly once per execution.
    PalTuple tmp = plan.next();
    while (tmp != null)
    {
      tmp = plan.next();
    }

    // clean up
    // --------
    plan.close();
    System.gc();
  }

}
