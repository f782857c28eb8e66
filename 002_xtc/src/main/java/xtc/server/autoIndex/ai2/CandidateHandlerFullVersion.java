package xtc.server.autoIndex.ai2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.InputSource;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexStat;
import xtc.server.metaData.Locator;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.metaData.masterDocument.VirtualIndexes;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIFullCandidate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

/**
 * 
 * Manages the enumerated candidates and decides which of them are
 * materialized. A decision is made using the
 * net benefit accumulated of each candidate respectively.
 */
public class CandidateHandlerFullVersion implements CandidateHandler {

    private final static boolean DEBUG_TO_FILE = true;
    private final static String DEBUG_FILE = "." + System.getProperty("file.separator") +
                                             "ai" + System.getProperty("file.separator") +
                                             "autoindex";

    /**
     * Stores the virtual indexes loaded for each document.
     */
    private ConcurrentHashMap<Locator,VirtualIndexes> vIndexes;

    /**
     * Transaction manager
     */
    private XTCtaMgr taMgr = null;

    private ConcurrentHashMap<Locator,ArrayList<SingleIdxDefinition>> candidates;

    /**
     * Sole constructor
     *
     * @param taMgr
     */
    public CandidateHandlerFullVersion (XTCtaMgr taMgr) {
        vIndexes = new ConcurrentHashMap<Locator,VirtualIndexes>();
        this.taMgr = taMgr;
        candidates = new ConcurrentHashMap<Locator,ArrayList<SingleIdxDefinition>>();
    }

    /**
     * Loads the virtual indexes of a document once and registers them
     * as candidates of that document.
     *
     * @param xtclocator
     * @param tx
     * @return always true
     */
    private boolean loadOnDemand (Locator xtclocator, XTCtransaction tx) throws XTCexception {
        // Loading happens once per locator; later calls find the locator in vIndexes and return
        // without reading the document again.
        if (vIndexes.get(xtclocator) == null) {
            // Read before the lock is taken, so the lock is not held while waiting on the
            // document; a second reader finds the locator loaded and appends nothing.
            VirtualIndexes vIdxs = xtclocator.getVirtualIndexes(tx);
            synchronized (candidates) {
            if (vIndexes.get(xtclocator) != null)
                return true;
            if (!candidates.containsKey(xtclocator)) {
                candidates.put(xtclocator,new ArrayList<SingleIdxDefinition>());
            }
            // Virtual indexes are appended to any candidates already registered for this locator,
            // so entries added before the first load are kept.
            candidates.get(xtclocator).addAll(vIdxs.getIdxDefinitions());
            vIndexes.put(xtclocator,vIdxs);
            return true;
        }
        }
        return true;
    }

    /**
     * A candidate index gets added to the eligible set of indexes of
     * a specified document. These indexes are used
     * to decide which ones shall be materialized.
     *
     * Searches for any equivalent index of the candidate and merges
     * its statistics if so. Adds the candidate otherwise.
     *
     * @param candidate
     * @param tx transaction
     */
    private synchronized void add (Candidate candidate, XTCtransaction tx) {
        // Only full-version candidates carry an index definition with auto statistics; any other
        // candidate is ignored without notice.
        if (!(candidate instanceof CandidateFullVersion))
            return;
        CandidateFullVersion fullCandidate = (CandidateFullVersion)candidate;
        boolean foundIndex = false;
        Locator locator = candidate.getLocator();
        boolean selfTx = false;
        // When no transaction is passed in, a serializable one is started here and committed only
        // by this method; a caller's transaction is left open.
        try {
            if (tx == null) {
                selfTx = true;
                tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
            }
            Indexes indexes = locator.getIndexes(tx);
            for (SingleIdxDefinition index: indexes.getIdxDefinitions()) {
                if (fullCandidate.getIdDef().equivalentTo(index)) {
                    foundIndex = true;
                    if ( index.isAutoGen() ) {
                        // update autoGenStats
                        index.getAutoStat().add(fullCandidate.getIdDef().getAutoStat());
                    }
                }
            }
            if (selfTx)
                tx.commit();
        }
        catch (TransactionException txe) {
            // On failure only a transaction started here is aborted, and
            // foundIndex keeps whatever value it had reached.
            if (selfTx && tx != null)
                tx.abort();
            txe.printStackTrace();
        }
        catch (XTCexception xtcex) {
            if (selfTx && tx != null)
                tx.abort();
            xtcex.printStackTrace();
        }
        // A candidate that already matches a materialized index is not added to the candidate
        // list.
        if (!foundIndex) {
            try {
                if ( !loadOnDemand(locator, tx) )
                    return;
            } catch (XTCexception xtce) {
                xtce.printStackTrace();
                return;
            }
            // The candidates lock serializes changes to the per-locator lists, which are plain
            // ArrayLists inside a concurrent map.
            synchronized (candidates) {
                ArrayList<SingleIdxDefinition> planContent = candidates.get(locator);
                if (planContent != null) {
                    boolean insert = false;
                    for (SingleIdxDefinition idxDef: planContent) {
                        if (idxDef.equivalentTo(fullCandidate.getIdDef())) {
                            // The same definition object (same ID) is not merged with itself, so
                            // its statistics are not doubled.
                            if ( idxDef.getIDasInt() != fullCandidate.getIdDef().getIDasInt() ) {
                                idxDef.getAutoStat().add(fullCandidate.getIdDef().getAutoStat());
                            }
                            insert = true;
                            break;
                        }
                    }
                    if (!insert) {
                        planContent.add(fullCandidate.getIdDef());
                    }
                }
                else {
                    planContent = new ArrayList<SingleIdxDefinition>();
                    planContent.add(fullCandidate.getIdDef());
                    candidates.put(locator,planContent);
                }
            }
        }
    }

    /**
     * Extracts the most relevant index candidates
     * with respect to a given maximum amount of indexes.
     *
     * @param viable maximum number of indexes
     * @return <area>IndexBundle</area> instance
     */
    @Override
    public IndexBundle generateTop (int viable) {
        // Returns at most viable indexes; a viable of 0 or less never equals counter after an
        // increment, so every qualifying index is returned.
        IndexBundle returnValue = new IndexBundle();
        // are you sure we need to work with a twin instance in here?
        HashMap<Locator,ArrayList<SingleIdxDefinition>> cmap = new HashMap<Locator,ArrayList<SingleIdxDefinition>>();
        // Copying under the lock lets the selection loop run without holding it while other
        // threads add candidates.
        synchronized (candidates) {
            // Only locators whose virtual indexes are loaded are copied; every such locator has a
            // candidate list because loadOnDemand creates one.
            for (Locator locator: vIndexes.keySet()) {
                ArrayList<SingleIdxDefinition> al = new ArrayList<SingleIdxDefinition>();
                al.addAll(candidates.get(locator));
                cmap.put(locator,al);
            }
        }
        int counter = 0;
        // TODO create a sorted index candidate storage in order to make accesses faster
        for (Locator locator: cmap.keySet()) {
            for (SingleIdxDefinition entityIdx: cmap.get(locator)) {
                // Candidates already being materialized, real indexes and those at or below the
                // net benefit threshold are skipped.
                if (  entityIdx.getState() != SingleIdxDefinition.STATE.MATERIALIZATION
                      && entityIdx.isVirtual() 
                      && entityIdx.getAutoStat().getNetBenefit() > AutoIndexManager.NET_BENEFIT_THRESHOLD ) {
                    counter++;
                    returnValue.add(locator,entityIdx);
                }
                // Checked after every entry, so the outer loop stops as soon as the limit is
                // reached.
                if (counter == viable)
                    break;
            }
            if (counter == viable)
                break;
        }
        return returnValue;
    }

    @Override
    public String list(AutoIndexEnumerationContext eContext, String msg) {
        StringBuilder sb = new StringBuilder();
        // The cast assumes the context came from getEnumerationContext of this handler.
        Map<Locator,List<AutoIndexPath>> indexes = ((AIFullCandidate)eContext).getCandidateIndexes();
        sb.append("-------------------------------------------------------------\n");
        sb.append("---------------" + msg + "--------------------------------------\n");
        for (Locator locator: indexes.keySet()) {
            for (AutoIndexPath idxPath: indexes.get(locator)) {
                sb.append(idxPath.toString() + "\n");
            }
        }
        // write content to file
        BufferedWriter writer = null;
        try {
            // Appends to the debug file, so the output of each call accumulates across runs.
            writer = new BufferedWriter(new FileWriter(DEBUG_FILE,true));
            writer.write(sb.toString());
            writer.flush();
        }
        catch (IOException ioe) {
            // A write failure is only printed; the built text is still returned.
            System.out.println(this.getClass().getName() + " list candidate indexes failed due to: " + ioe.getStackTrace());
        }
        finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (IOException ioe) {
                System.out.println(this.getClass().getName() + " list candidate indexes failed due to: " + ioe.getStackTrace());
            }
        }
        return sb.toString();
    }

    @Override
    public AutoIndexEnumerationContext getEnumerationContext(XTCxqueryContext context) {
        return new AIFullCandidate(context);
    }

    /**
     * Each document is persisted in its own transaction, so a failure on one locator does not stop
     * the others.
     */
    @Override
    public void shutdown() {
        // persist all virtual indexes
        for (Locator locator: vIndexes.keySet()) {
            VirtualIndexes vIds = vIndexes.get(locator);
            if (vIds != null) {
                try {
                    XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
                    persist(tx, vIds, locator);
                    tx.commit();
                }
                catch (XTCexception xtce) {
                    xtce.printStackTrace();
                }
                catch (TransactionException txe) {
                    txe.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks through the plan and increments the PAL usage of every
     * index touched by an index scan or access operator.
     *
     * @param context holds all used indexes coming from the plan phase
     * @param plan to be developed
     */
    private void recursivelyCheckPlanForIndexUsage (XTCxqueryContext context, Plan plan) {
        // Children are visited before the node, so usage is counted bottom-up across the whole
        // plan tree.
        if (plan.getChildren() != null)
            for (Plan child: plan.getChildren()) {
                recursivelyCheckPlanForIndexUsage(context,child);
            }
        Implementation impl = plan.getImplementation();
        if (impl.getType() == Implementation.Type.INDEX_SCAN || impl.getType() == Implementation.Type.ACCESS) {
            PhysicalOperator ptype = impl.getOperatorType();
            if (ptype == PhysicalOperator.ElementIndexScan
                    || ptype == PhysicalOperator.PathIndexScan
                    || ptype == PhysicalOperator.ContentIndexScan
                    || ptype == PhysicalOperator.CasIndexScan) {
                // Only these four scan operators count as index usage; other index-scan or access
                // operators are not counted.
                impl.getIndexDefinition().getAutoStat().incrementPalUsage();
            }
        }
    }

    /**
     * Extracts usage information of any access to an index provided in a
     * {@link XTCxqueryContext} query context, updates the benefit of
     * generated indexes and adds virtual indexes as candidates.
     *
     * @param context
     */
    @Override
    public void analyzePalUsage (XTCxqueryContext context) {
        // walk through all nodes of plan
        recursivelyCheckPlanForIndexUsage(context, context.getFinalPlan());

        // calculate net benefit for indexes generated before
        // walk through all locators
        for (Locator locator: context.getDocuments()) {
            List<SingleIdxDefinition> indexes = context.getIndexes(locator);
            // walk through each index
            for (SingleIdxDefinition index: indexes) {
                synchronized (index) {
                    if ( index.isAutoGen() ) {
                        AutoIndexStat idxStat = index.getAutoStat();
                        if ( idxStat.getPalUsage() == 0 ) {
                            if ( index.isVirtual() )
                                continue;
                        }
                        else {
                            // With a divisor of 1 the whole usage moves into benefit and the
                            // remainder is always 0; for example, usage 5 adds 5 to benefit and
                            // resets usage to 0.
                            int transfer = idxStat.getPalUsage() / AutoIndexManager.PAL_USAGE_PER_BENEFIT;
                            int mod = idxStat.getPalUsage() % AutoIndexManager.PAL_USAGE_PER_BENEFIT;
                            idxStat.setBenefit(idxStat.getBenefit() + transfer);
                            idxStat.setPalUsage(mod);
                        }
                    }
                }
            }
            if ( !indexes.isEmpty() ) {
                for (SingleIdxDefinition index: indexes) {
                    // Only add a candidate if there is not established yet
                    if ( index.isVirtual() ) {
                        // Virtual indexes that were used become candidates under the query's
                        // transaction.
                        add( new CandidateFullVersion(index,locator), context.getTransaction() );
                    }
                }
            }
            // Writes the index list for every document, including empty ones.
            writeOptimizedIndexes(indexes);
        }
    }

    private void writeOptimizedIndexes(List<SingleIdxDefinition> list) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(DEBUG_FILE,true));
            writer.write("---------------After Optimization--------------------------------------\n");
            for (SingleIdxDefinition singleIdx: list) {
                writer.write(singleIdx.toString() + "\n");
            }
            writer.flush();
            writer.close();
        }
        catch (IOException ioe) {
            System.out.println(this.getClass().getName() + " writeOptimizedIndexes: Failed due to " + ioe.getStackTrace());
        }
    }

    @Override
    public List<SingleIdxDefinition> getIndexDefinitions(Locator xtcLocator, XTCtransaction xtcTx, boolean virtual) throws XTCexception {
        Indexes indexes = xtcLocator.getIndexes(xtcTx);
        // loadOnDemand always returns true, so the first branch is never taken.
        boolean success = loadOnDemand(xtcLocator,xtcTx);
        if (!success)
            return indexes.getIdxDefinitions();
        // merge stat with candidate set if there is an equivalent index
        else if ( candidates.containsKey(xtcLocator) && candidates.get(xtcLocator).size() > 0 ) {
            synchronized (candidates) {
                return merge(xtcLocator,indexes, virtual);
            }
        }
        else {
            return indexes.getIdxDefinitions();
        }
    }

    /**
     * Merges the index definitions of a document with its candidates.
     *
     * The level of detail returned by the merge method is subject to a given boolean
     * argument.
     *  
     * @param locator
     * @param indexes
     * @param virtual if false, indexes whose ID equals the negated ID of a
     *        candidate are replaced by that candidate
     * @return the merged index definitions
     */
    private ArrayList<SingleIdxDefinition> merge(Locator locator, Indexes indexes, boolean virtual)
        throws XTCexception {
        ArrayList<SingleIdxDefinition> returnValue = new ArrayList<SingleIdxDefinition>();
        // copy the existing indexes
        returnValue.addAll(indexes.getIdxDefinitions());
        // drop candidates with a negative ID whose counterpart no longer exists
        // scan through candidates
        for (Iterator<SingleIdxDefinition> cIter = candidates.get(locator).iterator(); cIter.hasNext();) {
            SingleIdxDefinition sid = cIter.next();
            // A negative ID seems to mark a candidate tied to the index whose ID is its absolute
            // value; this check keeps such candidates only while that index still exists.
            if (sid.getIDasInt() < 0) {
                boolean found = false;
                for (SingleIdxDefinition idef: indexes.getIdxDefinitions()) {
                    if ( idef.getIDasInt() == -sid.getIDasInt() ) {
                        found = true;
                    }
                }
                if (!found)
                    cIter.remove();
            }
        }
        // merge candidates with indexes
        // if there is an index with the same id,
        // index gets overwritten otherwise merged
        if (!virtual) {
            for (SingleIdxDefinition sid: candidates.get(locator)) {
                for (Iterator<SingleIdxDefinition> iter = returnValue.iterator(); iter.hasNext();) {
                    SingleIdxDefinition r = iter.next();
                    if (r.getIDasInt() == -sid.getIDasInt())
                        iter.remove();
                }
                returnValue.add(sid);
            }
        }
        else {
            returnValue.addAll(candidates.get(locator));
        }
        return returnValue;
    }

    private SimplePathExpr getPathExpr(String path) throws XTCexception{
        IdxDefinitionParser idpp;
        SimplePathExpr pathExpr=null;
        try {
            idpp = new IdxDefinitionParser(new StringReader(path));

            pathExpr = idpp.path();
        } catch (Exception e) {
            throw new XTCexception(e);
        }
        return pathExpr;
    }

    private synchronized void persist(XTCtransaction tx, VirtualIndexes idxs, Locator locator) 
        throws XTCexception {
        String tag="ai";
        StringBuilder vIDs = new StringBuilder();
        vIDs.append(String.format("<%s>", tag));

        // Writes every current candidate for the locator, not only the originally loaded virtual
        // indexes, wrapped in a single ai root element.
        for (SingleIdxDefinition vid: candidates.get(locator)) {
            vIDs.append(vid.toString());
        }
        vIDs.append(String.format("</%s>",tag));
        idxs.persist(tx, new InputSource(
                                new StringReader(
                                        vIDs.toString())));

    }


    /** Enables cost analysis for autoindex */
    @Override
    public boolean supportPalAnalysis() {
        return true;
    }


    @Override
    public void analyzeAIContext(AutoIndexEnumerationContext aieContext){
    }
    
    @Override
    public void removeLocator(Locator locator) {
        synchronized (candidates) {
            candidates.remove(locator);
            vIndexes.remove(locator);
        }
    }
}
