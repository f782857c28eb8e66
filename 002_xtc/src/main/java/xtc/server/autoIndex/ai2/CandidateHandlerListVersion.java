package xtc.server.autoIndex.ai2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.ai2.listVersion.AIDocumentStat;
import xtc.server.autoIndex.ai2.listVersion.AIIndex;
import xtc.server.autoIndex.ai2.listVersion.AIListEntry;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIListEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

/**
 * Calculates which indexes get created by the AutoIndex as so-called pre-Indexes
 * <p>
 * For each set of path class relationships the occurrences of path and CAS candidates
 * are counted; once enough occurrences have been seen, a path or CAS pre-index is created.
 */
public class CandidateHandlerListVersion implements CandidateHandler {

    /** After how many occurrences of a PathAndCreatedByRelationship an PathIndex should be created*/
    public static final int OCCURENCES_FOR_PATH_INDEX = 4;

    /** After how many occurrences of a PathAndCreatedByRelationship an CASIndex should be created*/
    public static final int OCCURENCES_FOR_CAS_INDEX = 6;

    /** Weight of CAS occurrences when deciding on a path index*/
    public static final float BENEFIT_FOR_PATH_INDEX_IF_CAS_CANDIDATE = 0.7f;

    /** Weight of path occurrences when deciding on a CAS index*/
    public static final float BENEFIT_FOR_CAS_INDEX_IF_PATH_CANDIDATE = 0.8f;

    /** Determines if the index candidates should be printed to the console*/
    private static final boolean debug = true;

    /** Access to MetaDataManager to get the Master-Document*/
    private MetaDataMgr metaDataMgr;

    /** Manager to start and execute a transaction*/
    private XTCtaMgr taMgr = null;

    /** List which holds the Statistics from Documents which have been requested by queries */
    private Map<Integer,AIDocumentStat> docs ;

    /**
     *  Constructor
     * @param ta Transaction manager
     * @param metaDataMgr Access to MetaDataManager to get the Master-Document
     */
    public CandidateHandlerListVersion (XTCtaMgr ta, MetaDataMgr metaDataMgr){
        taMgr = ta;
        this.metaDataMgr = metaDataMgr;
        // Sets a static field, so every AIDocumentStat shares the metadata manager of the most
        // recently constructed handler.
        AIDocumentStat.metaDataMgr = this.metaDataMgr;
        this.docs = new HashMap<Integer, AIDocumentStat>();
    }

    /**
     * Add a index candiate an updates the internal calculation;
     * @param candidate a candidate which will be added
     */
    public void add(Candidate candidate) {
        // Only read operations for CAS, path or content indexes are counted. Content reads only
        // increase a counter, while path and CAS reads each add a new list entry.
        if (candidate.getOperation() == Candidate.operationType.READ && (candidate.getType() == IndexBuilder.TYPE.CAS
                || candidate.getType() == IndexBuilder.TYPE.PATH || candidate.getType() == IndexBuilder.TYPE.CONTENT)) {
            AIDocumentStat docStat = this.getDocumentStat(candidate.getLocator().getID());
            if (candidate.getType() == IndexBuilder.TYPE.CONTENT){
                docStat.contentIndex++;
            }else{
                docStat.addListEntry(new AIListEntry(candidate.getPcrSet(),candidate.getType() == IndexBuilder.TYPE.CAS));
            }
        }
    }

    @Override
    public void analyzePalUsage(XTCxqueryContext queryContext) {
    }

    /**
     * Not at this Moment used.
     * Generate Index Bundle
     * @param number how many
     * @return Index Bundle
     */
    @Override
    public IndexBundle generateTop(int number) {
        return new IndexBundle();
    }
    
    @Override
    public AutoIndexEnumerationContext getEnumerationContext(XTCxqueryContext queryContext) {
        return new AIListEnumerationContext(queryContext);
    }

    @Override
    public List<SingleIdxDefinition> getIndexDefinitions(Locator locator, XTCtransaction tx, boolean includeAll) throws XTCexception {
        return locator.getIndexes(tx).getIdxDefinitions();
    }

    /**
     * Not implented yet
     * @param context Enumeration Context
     * @param title no use at this moment
     * @return no Use at this moment
     */
    @Override
    public String list(AutoIndexEnumerationContext context, String title) {
        // Not at this Moment used.
        return null;
    }

    /**
     * Shutdown the coordination for this Document
     */
    @Override
    public void shutdown() {
        // Nothing to shutdown
        return;
    }

    /**
     * Get the Statistics for the spezific DocumentsID
     * @param id the ID for access to the Document statistic
     * @return the DocumentStat for the ID
     */
    private AIDocumentStat getDocumentStat(int id){
         // The document map is a plain HashMap, so concurrent callers need outside
         // synchronization.
         if(!this.docs.containsKey(id))
            this.docs.put(id,new AIDocumentStat(id));
        return this.docs.get(id);
    }

    @Override
    public boolean supportPalAnalysis(){
        return false;
    }

    /**
     * Analyse and filter the content for all Documents
     * @param context Needed context for each Locator with has been created by the query
     */
    @Override
    public void analyzeAIContext(AutoIndexEnumerationContext context) {
        AIListEnumerationContext listContext = (AIListEnumerationContext)context;
        listContext.filterCandidateIndexList();
        Map<Locator,List<AutoIndexPath>> candidateIndexes = listContext.getCandidateIndexes();

        if(debug) {
            XTCtransaction tx = null;
            try {
                // If begin fails, tx stays null and the commit below throws a
                // NullPointerException.
                tx = taMgr.begin(IsolationLevel.NONE, null, true);
            } catch (TransactionException e) {
                e.printStackTrace();
            }
            for (Locator locator : candidateIndexes.keySet()) {
                System.out.println("\n\nIndex candidates for " + locator.getName() + " (" + locator.getID() + "):");
                for (AutoIndexPath indexPath : candidateIndexes.get(locator)) {
                    System.out.print(indexPath.getType().toString() + ": ");
                    System.out.print(indexPath.getPathExpr().toString() + " - ");
                    if (indexPath.getPcr() != null)
                        System.out.println(indexPath.getPcr().toString());
                    else
                        System.out.println();
                }
                System.out.println();
            }

            try {
                tx.commit();
            } catch (TransactionException e) {
                e.printStackTrace();
            }
        }
        // Filter Documents

        for(Locator locator : candidateIndexes.keySet()){
            AIDocumentStat docStat = this.getDocumentStat(locator.getID());

            for (AutoIndexPath indexPath : candidateIndexes.get(locator)) {
               // Element candidates are ignored, and content candidates are only counted.
               if(indexPath.getType() == IndexBuilder.TYPE.ELEMENT){
                   continue;
               }
               if(indexPath.getType() == IndexBuilder.TYPE.CONTENT){
                   docStat.contentIndex++;
                   continue;
               }
               // findInList also records the new occurrence on the matching entry before the
               // thresholds below are checked.
               AIListEntry entry = this.findInList(docStat, indexPath.getPcr(),indexPath.getType() == IndexBuilder.TYPE.CAS);
               // The first sighting of a PCR set only creates an entry; no index is considered
               // until the set is seen again.
               if(entry == null){
                   docStat.addListEntry(new AIListEntry(indexPath.getPcr(),indexPath.getType() == IndexBuilder.TYPE.CAS));
                   continue;
               }
                // Once an entry has a path or CAS pre-index, it never gets a second one.
                if(! (entry.pathIndex == null && entry.casIndex == null)){
                    continue;
                }
                // path index calculation
               if(indexPath.getType() == IndexBuilder.TYPE.PATH){
                   // Path wins ties. Example: 3 path and 2 CAS occurrences score 3 + 0.7 * 2 =
                   // 4.4, which reaches the threshold of 4.
                   if(entry.occNone >= entry.occContent && ((float)entry.occNone) +
                           (CandidateHandlerListVersion.BENEFIT_FOR_PATH_INDEX_IF_CAS_CANDIDATE*((float)entry.occContent) )
                           >= OCCURENCES_FOR_PATH_INDEX){
                       this.addPreIndex(docStat, entry, indexPath.getPathExpr(), true);
                   }
                   // cas index calculation
               } else if(indexPath.getType() == IndexBuilder.TYPE.CAS){
                   // CAS also wins ties. Example: 4 CAS and 3 path occurrences score 4 + 0.8 * 3 =
                   // 6.4, which reaches the threshold of 6.
                   if(entry.occNone <= entry.occContent && ((float)entry.occContent) +
                           (CandidateHandlerListVersion.BENEFIT_FOR_CAS_INDEX_IF_PATH_CANDIDATE*((float)entry.occNone) )
                           >= OCCURENCES_FOR_CAS_INDEX) {
                        this.addPreIndex(docStat, entry, indexPath.getPathExpr(), false);
                   }
               }
            }
        }
    }

    /**
     * Searches in the DocumentStatistic for a ListEntry
     * @param documentStat the DocumentStatistic
     * @param pcrs the PathClassRelationshipIDs
     * @param cas IndexBuilder.CAS (true) or IndexBuilder.PATH (false)
     * @return a ListEntry which matches an IndexCluster
     */
    private AIListEntry findInList(AIDocumentStat documentStat,Set<Integer> pcrs, boolean cas){
        AIListEntry res = null;

        // Only the smallest per-PCR entry list is scanned, because any matching entry must appear
        // in the list of every PCR in the set.
        int minLength = Integer.MAX_VALUE;
        int minPCR = 0;
        for (Integer pcr : pcrs){

            int value = documentStat.getPCRStat(pcr).entries.size();
            if(value < minLength){
                minLength = value;
                minPCR = pcr;
                // An empty list means no entry can match, so the search stops early and null is
                // returned.
                if(minLength == 0){
                    break;
                }
            }
        }
        if(minLength != 0){
            for (AIListEntry entry : documentStat.getPCRStat(minPCR).entries){
                // A match needs the exact same PCR set; subsets and supersets do not count.
                if(entry.pcrs.equals(pcrs)){
                    res = entry;
                    res.newOccurrence(cas);
                    return res;
                }
            }
        }
        return res;
    }

    /**
     * Adds a pre-index to the ListEntry for the DocumentStatistic
     * @param documentStat the DocumentStatistic
     * @param entry ListEntry
     * @param pathExpr XPathExpr of the new Pre-Index
     * @param isPathIndex true if it is an PathIndex. False if it is an CASIndex
     */
    private void addPreIndex(AIDocumentStat documentStat,AIListEntry entry,SimplePathExpr pathExpr, boolean isPathIndex) {
        AIIndex preIndex = new AIIndex(entry, (isPathIndex)?IndexBuilder.TYPE.PATH:IndexBuilder.TYPE.CAS);
        preIndex.addPcrs(entry.pcrs);
        preIndex.addPath(pathExpr);
        // Pre-indexes are always clustered by SPLID.
        preIndex.setClustering(IndexBuilder.Clustering.SPLID);

        if(isPathIndex)
            entry.pathIndex = preIndex;
        else
            entry.casIndex = preIndex;

        documentStat.preIndexes.add(preIndex);
    }

    @Override
    public void removeLocator(Locator locator){
    }
}
