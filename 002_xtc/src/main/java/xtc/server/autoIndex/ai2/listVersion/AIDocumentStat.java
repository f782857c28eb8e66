package xtc.server.autoIndex.ai2.listVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.metaData.manager.MetaDataMgr;

/**
 * Index candidate statistics of one document for the list-based candidate handler: the list
 * entries per PCR, the number of content index reads and the pre-indexes created.
 */
public class AIDocumentStat {

    /** Access to the MetaDataManager, set by the candidate handler */
    public static MetaDataMgr metaDataMgr;

    /** the document ID */
    private final int docId;

    /** number of content index reads */
    public int contentIndex = 0;

    /** the pre-indexes created for this document */
    public List<AIIndex> preIndexes = new ArrayList<AIIndex>();

    /** list entries per PCR */
    private final Map<Integer, PCRStat> pcrStats = new HashMap<Integer, PCRStat>();

    /**
     * The list entries that contain one PCR.
     */
    public static class PCRStat {
        public List<AIListEntry> entries = new ArrayList<AIListEntry>();
    }

    public AIDocumentStat(int docId) {
        this.docId = docId;
    }

    public int getDocId() {
        return docId;
    }

    /**
     * Adds the entry to the entry list of every PCR it contains.
     */
    public void addListEntry(AIListEntry entry) {
        for (Integer pcr : entry.pcrs) {
            // An entry with several PCRs is added to the list of each, so one object is shared and
            // its counts and pre-indexes show under every one of its PCRs.
            getPCRStat(pcr).entries.add(entry);
        }
    }

    /**
     * Returns the statistics of the PCR; an unknown PCR gets a new, empty one.
     */
    public PCRStat getPCRStat(int pcr) {
        // The new statistics are stored, so later calls for the same PCR return the same list.
        PCRStat stat = pcrStats.get(pcr);
        if (stat == null) {
            stat = new PCRStat();
            pcrStats.put(pcr, stat);
        }
        return stat;
    }
}
