package xtc.server.metaData.statistics;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Factory for creating the statistics interface involved in the
 * Binding/Enumeration phase for multiple access paths.
 */
public class StatisticsManagerFactory {
    /**
     * Property name that switches on collecting statistics while a document is stored.
     */
    public static final String STATISTICS_DURING_STORAGE = "xtc.server.metaData.statistics.auto";

    /**
     * Creates a StatisticsManager for this document. Persisted statistics are
     * loaded via the Locator object if present for the document and all its
     * indexes; otherwise the statistics are built and persisted.
     *
     * @param xqueryContext The query context providing transaction and
     * metaDataManager.
     * @param locator THe shared documentLocator object containing access to the
     * underlying metaDataManager.
     * @return A StatisticsManager loaded with the statistics data for this
     * document.
     * @throws XTCexception Error reading from the underlying metaDataManager.
     */
    public StatisticsManager newInstance(XTCxqueryContext xqueryContext,
            Locator locator) throws XTCexception {
        StatisticsManager statmgr = new StatisticsManagerImpl(xqueryContext);

        // Rebuilds when the document has no persisted statistics page, or when any of its indexes
        // lacks statistics, so the document data and index data stay in step.
        if (locator.getStatisticsContentHandlerPageID() == null
                || !allIndexesCarryStatistics(locator, xqueryContext
                        .getTransaction())) {
            try {
                statmgr.buildStatistics(locator);
                // Persisting runs through the metadata manager after the build. If it fails, the
                // caller gets an exception even though statmgr already holds valid statistics.
                xqueryContext.getMetaDataMgr().persistStatistics(
                        xqueryContext.getTransaction(), locator);
                return statmgr;
            } catch (StatisticsGatheringException e) {
                throw new XTCexception(getClass().getName()
                        + " newInstance: Failed to build statistics for "
                        + locator.getName());
            } catch (XTCexception e) {
                //TODO: For some reason the persisting of the statistics didnt work out!
                //Even though this could be treated like an aborted transaction!
                throw new XTCexception(getClass().getName()
                        + " newInstance: Failed to persist statistics for "
                        + locator.getName());
            }
        } else {
            try {
                // Uses the returned manager, not the one already in hand, because getFromLocator
                // returns the loaded instance.
                statmgr = statmgr.getFromLocator(locator);

                return statmgr;
            } catch (XTCexception e) {
                throw new XTCexception(getClass().getName()
                        + " newInstance: Failed to initilize statistics context"
                        + " for " + locator.getName());
            }
        }
    }

    /**
     * Small sanity check whether every index of the document carries
     * statistics.
     * @param locator
     * @param transaction
     * @return true if no index lacks statistics.
     */
    private boolean allIndexesCarryStatistics(Locator locator,
            XTCtransaction transaction) throws XTCexception {
        for (SingleIdxDefinition idx : locator.getIndexes(transaction)
                .getIdxDefinitions()) {
            // A single index without statistics makes the check fail. A document with no indexes
            // passes.
            if (idx.getIndexStatistics() == null)
                return false;
        }

        return true;
    }
}
