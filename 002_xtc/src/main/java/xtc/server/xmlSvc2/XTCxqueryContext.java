/*
 * Holds the per-query state shared while a query is compiled and optimized. This includes the
 * node, index and metadata managers, the transaction, the index definitions of each document,
 * variable bookkeeping, plan split operators with their filters, and optional diagnostic output.
 * loadIndexes fills the document-to-index table once, and getDocuments, getIndexes and
 * addDefinitions then read or extend it. addVariable records each variable's matched flag and
 * referencing expressions, which getUnusedVariables, getUsedVariableRefs and removeVariableRef
 * later consult. Split operators are registered per document ID or index type, filters are grouped
 * per split operator, and activateFilters switches on groups that are large enough.
 */
package xtc.server.xmlSvc2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.external.QueryProcessingTimings;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.InScopeFunctions;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalElIdxScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;
import xtc.server.xmlSvc2.xqueryUtils.XTCxqueryDynVarManager;

public class XTCxqueryContext {

  private XTCnodeMgr nodeMgr;

  private IndexManager idxMgr;

  private MetaDataMgr metaDataMgr;

  protected XTCtransaction transaction;

  /**
   * Incremented before use by getInternalVarName, so generated names are numbered from 1.
   */
  private long varCounter;

  private InScopeFunctions inScopeFunctions;

  private XTCxqueryDynVarManager dvManager = null;

  /**
   * Maps a variable name to whether it was matched; the flag from the latest addVariable call
   * wins.
   */
  private HashMap<String, Boolean> variableMap;

  /**
   * Maps a variable name to every expression passed with it to addVariable, in call order.
   */
  private HashMap<String, ArrayList<XTCxqueryExpression>> refMap;

  /**
   * Filled only by loadIndexes, which does nothing once this map has any entry; addDefinitions
   * appends to the lists stored here.
   */
  protected HashMap<Locator, ArrayList<SingleIdxDefinition>> docIndexMap = new HashMap<Locator, ArrayList<SingleIdxDefinition>>(
      2);

  /**
   * Last handed-out id; 0 means none issued yet.
   */
  private int palId = 0;

  /**
   * Keyed by Locator.getID() rather than by the locator itself.
   */
  private HashMap<Integer, PalSplitOperator> docScanSplitOperators = null;

  private HashMap<PalSplitOperator, ArrayList<PalDocScanFilter>> docScanFilters = null;

  /**
   * Keyed by index type string; stays null until the first setElIdxScanSplitOperator call.
   */
  private HashMap<String, PalSplitOperator> elIdxScanSplitOperators = null;

  private HashMap<PalSplitOperator, ArrayList<PalElIdxScanFilter>> elIdxScanFilters = null;

  /* optional, statistical data */
  private QueryProcessingTimings timings = null;

  private ArrayList<String> dotPlans = null;

  /**
   * Only stored and reported here; callers decide whether to call addDotPlan.
   */
  private boolean collectDotPlans;

  private ArrayList<String> matchedPatterns = null;

  private SortedMap<Integer, ArrayList<String>> matchedGroups = null;

  private Plan finalPlan = null;

  public XTCxqueryContext (XTCnodeMgr nodeMgr, IndexManager idxMgr,
      MetaDataMgr metaDataMgr, XTCtransaction transaction) {

    this.nodeMgr = nodeMgr;
    this.idxMgr = idxMgr;
    this.transaction = transaction;
    this.varCounter = 0;

    this.inScopeFunctions = new InScopeFunctions();
    this.dvManager = new XTCxqueryDynVarManager();

    this.variableMap = new HashMap<String, Boolean>();
    this.refMap = new HashMap<String, ArrayList<XTCxqueryExpression>>();

    this.metaDataMgr = metaDataMgr;
  }

  /**
   * Leaves the node, index and metadata managers and the transaction null, so only the function,
   * type and variable tables work; loadIndexes, getIndexes-based work and statistics estimation
   * need the other constructor.
   */
  public XTCxqueryContext () {

    this.nodeMgr = null;
    this.transaction = null;

    this.inScopeFunctions = new InScopeFunctions();
    this.dvManager = new XTCxqueryDynVarManager();

    this.variableMap = new HashMap<String, Boolean>();
    this.refMap = new HashMap<String, ArrayList<XTCxqueryExpression>>();
  }

  /**
   * Increments first, so successive calls return 1, 2, 3 and no id repeats within one context.
   */
  public int getPalId () {

    palId++;
    return palId;
  }

  /**
   * Runs only on an empty table, so a second call with other documents is ignored. With
   * addCandidates, each candidate definition removes the first existing definition that
   * materializes it, then all candidates are appended; e.g. existing [A, B] and candidate C
   * materialized by A gives [B, C]. The break after remove is needed because continuing a for-each
   * over a list just modified would throw ConcurrentModificationException.
   */
  public void loadIndexes (ArrayList<Locator> docNames, boolean addCandidates)
      throws XTCexception {

    if (docIndexMap.size() > 0)
      return;

    for (Locator loc : docNames) {

      if (addCandidates) {
        ArrayList<SingleIdxDefinition> list = new ArrayList<SingleIdxDefinition>();
        list.addAll(loc.getIndexes(transaction).getIdxDefinitions());

        List<SingleIdxDefinition> candIds = metaDataMgr.getAutoIndexMgr().getCandidateHandler()
            .getIndexDefinitions(loc, transaction, false);

        for (SingleIdxDefinition sid : candIds) {
          for (SingleIdxDefinition sid2 : list) {

            if (sid2.isMaterializationOf(sid)) {
              list.remove(sid2);
              break;
            }
          }
        }

        list.addAll(candIds);
        docIndexMap.put(loc, list);
      } else
        docIndexMap.put(loc, new ArrayList<SingleIdxDefinition>(loc.getIndexes(transaction)
            .getIdxDefinitions()));
    }
  }

  /**
   * Returns the live key view, so it reflects later loads.
   */
  public Set<Locator> getDocuments () {

    return docIndexMap.keySet();
  }

  /**
   * Returns the stored list itself, or null for a locator that loadIndexes did not cover.
   */
  public List<SingleIdxDefinition> getIndexes (Locator docName) {

    return docIndexMap.get(docName);
  }

  public XTCnodeMgr getNodeMgr () {

    return nodeMgr;
  }

  public IndexManager getIndexManager () {

    return idxMgr;
  }

  public XTCtransaction getTransaction () {

    return this.transaction;
  }

  public void declareVariable (String qname, XTCxqueryType type) throws XTCexception {

    dvManager.declareVariable(qname, type);
  }

  /**
   * fs:position and fs:last bypass the declared variables and always get item type 11; every other
   * name is resolved by the dynamic variable manager.
   */
  public XTCxqueryType getVariableType (String qname) throws XTCexception {

    // TODO: get type information from compiler tables?!
    if (qname.equals("fs:position") || qname.equals("fs:last"))
      return new XTCxqueryItemType(11);

    return dvManager.getType(qname);
  }

  /**
   * Uses the static lookup, so the instance's inScopeFunctions object is not consulted.
   */
  public Function getInScopeFunction (String qname) throws XTCexception {

    return InScopeFunctions.getFunction(qname);
  }

  /**
   * Yields fs:internal1, fs:internal2 and so on, unique per context.
   */
  public String getInternalVarName () {

    varCounter++;
    return "fs:internal" + varCounter;
  }

  /**
   * An unknown name counts as unmatched.
   */
  public boolean hasMatch (String qname) {

    if (variableMap.containsKey(qname))
      return variableMap.get(qname);
    else
      return false;
  }

  public boolean contains (String qname) {

    return variableMap.containsKey(qname);
  }

  /**
   * A repeated name overwrites the matched flag but keeps accumulating expressions, so one
   * variable can collect several references.
   */
  public void addVariable (String varName, XTCxqueryExpression expr, boolean isMatched) {

    // TODO probably delay that until match issued.
    variableMap.put(varName, isMatched);

    if (refMap.containsKey(varName)) {
      ArrayList<XTCxqueryExpression> exprs = refMap.get(varName);
      exprs.add(expr);
      refMap.put(varName, exprs);
    } else {
      ArrayList<XTCxqueryExpression> exprs = new ArrayList<XTCxqueryExpression>();
      exprs.add(expr);
      refMap.put(varName, exprs);
    }
  }

  /**
   * Lists names whose latest flag is false, in HashMap iteration order, which is unspecified.
   */
  public ArrayList<String> getUnusedVariables () {

    ArrayList<String> unmatched = new ArrayList<String>();

    for (Iterator<String> i = variableMap.keySet().iterator(); i.hasNext();) {
      String qname = i.next();

      if (!variableMap.get(qname))
        unmatched.add(qname);
    }

    return unmatched;
  }

  /**
   * Returns the live list, so changes by the caller or removeVariableRef show up here; null if the
   * name was never added.
   */
  public ArrayList<XTCxqueryExpression> getUsedVariableRefs (String varName) {

    if (refMap.containsKey(varName))
      return refMap.get(varName);
    else
      return null;
  }

  /**
   * Removes the first reference equal to node and does nothing for unknown names or absent nodes.
   */
  public void removeVariableRef (String varName, Matchable node) {

    if (refMap.containsKey(varName)) {
      ArrayList<XTCxqueryExpression> nodes = refMap.get(varName);
      nodes.remove(node);
    }
  }

  public MetaDataMgr getMetaDataMgr () {

    return metaDataMgr;
  }

  /**
   * Null when no operator was registered for this document's ID.
   */
  public PalSplitOperator getDocScanSplitOperator (Locator loc) {

    PalSplitOperator ret = null;

    if (docScanSplitOperators != null && docScanSplitOperators.size() != 0) {
      ret = docScanSplitOperators.get(loc.getID());
    }

    return ret;
  }

  public PalSplitOperator getElIdxScanSplitOperator (String iType) {

    PalSplitOperator ret = null;

    if (elIdxScanSplitOperators != null && elIdxScanSplitOperators.size() != 0) {
      ret = elIdxScanSplitOperators.get(iType);
    }
    return ret;
  }

  /**
   * The first operator registered for a document ID is kept; later ones for the same ID are
   * silently dropped.
   */
  public void setDocScanSplitOperator (Locator loc, PalSplitOperator sOp) {

    if (docScanSplitOperators == null)
      docScanSplitOperators = new HashMap<Integer, PalSplitOperator>();

    if (docScanSplitOperators.containsKey(loc.getID())) {
      //new SplitOperator is a copy of previous one
      return;
    }

    docScanSplitOperators.put(loc.getID(), sOp);
  }

  /**
   * Same first-wins rule as for document scans, keyed by index type.
   */
  public void setElIdxScanSplitOperator (String iType, PalSplitOperator sOp) {

    if (elIdxScanSplitOperators == null)
      elIdxScanSplitOperators = new HashMap<String, PalSplitOperator>();

    if (elIdxScanSplitOperators.containsKey(iType)) {
      //new SplitOperator is a copy of the previous one
      return;
    }

    elIdxScanSplitOperators.put(iType, sOp);
  }

  /**
   * Groups filters under their split operator, creating the map and each list lazily; grouping
   * depends on PalSplitOperator's equals and hashCode.
   */
  public void addDocScanFilter (PalSplitOperator sOp, PalDocScanFilter filter) {

    if (docScanFilters == null)
      docScanFilters = new HashMap<PalSplitOperator, ArrayList<PalDocScanFilter>>();

    ArrayList<PalDocScanFilter> list = docScanFilters.get(sOp);
    if (list == null) {
      list = new ArrayList<PalDocScanFilter>();
      docScanFilters.put(sOp, list);
    }

    list.add(filter);
  }

  public void addElIdxScanFilter (PalSplitOperator sOp, PalElIdxScanFilter filter) {

    if (elIdxScanFilters == null)
      elIdxScanFilters = new HashMap<PalSplitOperator, ArrayList<PalElIdxScanFilter>>();

    ArrayList<PalElIdxScanFilter> list = elIdxScanFilters.get(sOp);
    if (list == null) {
      list = new ArrayList<PalElIdxScanFilter>();
      elIdxScanFilters.put(sOp, list);
    }

    list.add(filter);
  }

  /**
   * Thresholds differ: document scan filters are activated only when more than two share an
   * operator, element index scan filters when more than one do. For example, two document scan
   * filters stay inactive, while two element index filters are both activated. Groups below the
   * threshold are left as they are.
   */
  public void activateFilters () {

    if (docScanFilters != null) {
      for (PalSplitOperator sOp : docScanFilters.keySet()) {
        ArrayList<PalDocScanFilter> list = docScanFilters.get(sOp);
        if (list.size() > 2) {
          for (PalDocScanFilter filter : list) {
            filter.activate();
          }
        }
      }
    }

    if (elIdxScanFilters != null) {
      for (PalSplitOperator sOp : elIdxScanFilters.keySet()) {
        ArrayList<PalElIdxScanFilter> list = elIdxScanFilters.get(sOp);
        if (list.size() > 1) {
          for (PalElIdxScanFilter filter : list) {
            filter.activate();
          }
        }
      }
    }

  }

  public void setQueryProcessingTimings (QueryProcessingTimings timings) {

    this.timings = timings;
  }

  public QueryProcessingTimings getQueryProcessingTimings () {

    return timings;
  }

  public ArrayList<String> getDotPlans () {

    return dotPlans;
  }

  /**
   * The first call keeps the caller's list itself, so later additions also appear in that list.
   */
  public void addDotPlans (ArrayList<String> dotPlans) {

    if (this.dotPlans == null) {
      this.dotPlans = dotPlans;
    } else {
      this.dotPlans.addAll(dotPlans);
    }
  }

  public void setCollectDotPlans (boolean collect) {

    collectDotPlans = collect;
  }

  public boolean collectDotPlans () {

    return collectDotPlans;
  }

  /**
   * Creates the list on first use, so getDotPlans returns null until a plan is added.
   */
  public void addDotPlan (String dotPlan) {

    if (this.dotPlans == null) {
      this.dotPlans = new ArrayList<String>();
    }
    this.dotPlans.add(dotPlan);
  }

  public ArrayList<String> getMatchedPatterns () {
  
    return matchedPatterns;
  }

  public void setMatchedPatterns (ArrayList<String> matchedPatterns) {
  
    this.matchedPatterns = matchedPatterns;
  }

  public SortedMap<Integer, ArrayList<String>> getMatchedGroups () {
  
    return matchedGroups;
  }

  public void setMatchedGroups (SortedMap<Integer, ArrayList<String>> matchedGroups) {
  
    this.matchedGroups = matchedGroups;
  }

  /**
   * Delegates to the document's path synopsis manager using this context's transaction and the
   * fixed value 4096.
   */
  public IndexStatistics estimateIndexStatistics (Locator loc, SingleIdxDefinition idxDef)
      throws XTCexception {

    return loc.getPathSynopsisMgr().estimateIndexStatistics(transaction, loc, idxDef,
        4096);
  }

  public Plan getFinalPlan () {
  
    return finalPlan;
  }

  public void setFinalPlan (Plan finalPlan) {
  
    this.finalPlan = finalPlan;
  }

  /**
   * Appends in place to the list loaded for loc, which getIndexes also returns; loc must have been
   * loaded, since otherwise get yields null and addAll throws NullPointerException.
   */
  public void addDefinitions (Locator loc, IdxDefinitions generalizedDefinitions) {

    docIndexMap.get(loc).addAll(generalizedDefinitions.getDefinitions());
  }

}
