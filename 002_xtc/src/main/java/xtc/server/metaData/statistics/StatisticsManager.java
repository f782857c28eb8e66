package xtc.server.metaData.statistics;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;

/**
 * Gives cardinality estimates for a single document. A manager is either built with
 * buildStatistics or restored from persisted data with getFromLocator, which returns the manager
 * to use.
 */
public interface StatisticsManager {
    /**
     * Returns the top-level interface to the underlying Statistics backend for
     * Path/Value cardinality estimation.
     * @param basePath
     * @param simpleElementIdx
     * @param exactMatch
     * @param simpleAttributeIdx
     * @return The estimated output cardinality.
     */
    public double getOutputCardinality(String basePath, String simpleElementIdx,
            boolean exactMatch,
            //TODO: Sortof hacky should contain filter and other information as well
            int simpleAttributeIdx);

    /**
     * Builds up the actual Statistics context for the xml document referenced
     * by the given locator.
     * @param locator The locator for the xml document to be analyzed.
     * @throws StatisticsGatheringException If no statistics could be gathered
     * for the underlying document.
     */
    public void buildStatistics(Locator locator)
            throws StatisticsGatheringException;

    /**
     * Returns the cardinality for the given element.
     * @param element
     * @return The cardinality of the element.
     */
    public double getElementCardinality(String element);

    /**
     * Returns the total number of elements in context of these statistics.
     * @return The number of total element occurences. Returns 0 if no
     * statistics information could be gathered.
     */
    public double getTotalElementCount();

    /**
     * Returns a string containing all the statistics information about this
     * xml document in a relational table-like format.
     * @param documentName
     * @return A string containing all statistics information in a human
     * readable format.
     */
    public String printStatistics(String documentName);

    /**
     * Initializes the StatisticsContext for this document with the data found
     * in the metaDataManager located in the Locator object.
     * @param locator The locator for this document.
     * @throws XTCexception Error reading the underlying metaDataMgr.
     */
    public StatisticsManager getFromLocator(Locator locator)
            throws XTCexception;
}
