package xtc.server.autoIndex.ai2.listVersion;

import java.util.Set;

/**
 * One set of path class relationships seen in queries of a document, with the number of path
 * (no content) and CAS (content) occurrences and the pre-indexes created for it.
 */
public class AIListEntry {

    /** the PCRs of this entry */
    public Set<Integer> pcrs;

    /** occurrences as path candidate */
    public int occNone = 0;

    /** occurrences as CAS candidate */
    public int occContent = 0;

    /** path pre-index, null until created */
    public AIIndex pathIndex = null;

    /** CAS pre-index, null until created */
    public AIIndex casIndex = null;

    /**
     * Creates the entry for its first sighting.
     * @param pcrs the PCRs
     * @param cas true for a CAS candidate, false for a path candidate
     */
    public AIListEntry(Set<Integer> pcrs, boolean cas) {
        // The set is kept as passed in, not copied.
        this.pcrs = pcrs;
        // The first sighting is counted here, so a new entry starts with occNone or occContent at
        // 1. Callers must not count it again.
        newOccurrence(cas);
    }

    /**
     * Counts one more occurrence.
     * @param cas true for a CAS candidate, false for a path candidate
     */
    public void newOccurrence(boolean cas) {
        if (cas)
            occContent++;
        else
            occNone++;
    }
}
