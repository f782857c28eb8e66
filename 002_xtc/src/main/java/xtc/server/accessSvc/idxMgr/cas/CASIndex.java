package xtc.server.accessSvc.idxMgr.cas;

import java.util.Set;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * Common base interface of all cas index implementations. 
 */
public interface CASIndex {
	/**
	 * Create a new builder for this cas index.
	 * 
	 * @param transaction The current transaction.
	 * @param indexId The recordId of the index (new index-definition).
	 * @param indexDefinition The definition of the new index.
	 * @param locator The locator instance to use for stepping a document subtree.
	 * @return The new builder for this cas index instance.
	 */
	public IndexBuilder createBuilder(XTCtransaction transaction, int indexId,  
			SingleIdxDefinition indexDefinition, Locator locator);
	
	/**
	 * Open a new cas index iterator of the given String values.
	 * 
	 * @param transaction The current transaction.
	 * @param indexId The recordId of the index definition.
	 * @param rootPageId the root page of the index.
	 * @param searchMode The search mode of the iterator.
	 * @param lowerBound The lower bound of the iterator.
	 * @param upperBound The upper bound of the iterator.
	 * @param lowerEq Is the lower string value a inclusive bound?
	 * @param upperEq Is the upper string value a inclusive bound?
	 * @param eventSelector The selected document events to return.
	 * @return The new cas index iterator instance.
	 * @throws IndexAccessException If some error occurs during a data access.
	 */
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId, 
			SearchMode searchMode, String lowerBound, String upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException;
	
	/**
	 * Open a new cas index iterator of the given double values.
	 * 
	 * @param transaction The current transaction.
	 * @param indexId The recordId of the index definition.
	 * @param rootPageId the root page of the index.
	 * @param searchMode The search mode of the iterator.
	 * @param lowerBound The lower bound of the iterator.
	 * @param upperBound The upper bound of the iterator.
	 * @param lowerEq Is the lower double value a inclusive bound?
	 * @param upperEq Is the upper double value a inclusive bound?
	 * @param eventSelector The selected document events to return.
	 * @return The new cas index iterator instance.
	 * @throws IndexAccessException If some error occurs during a data access.
	 */
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId,
			SearchMode searchMode, double lowerBound, double upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException;
	
	/**
	 * Open a new cas index iterator of the given integer values.
	 * 
	 * @param transaction The current transaction.
	 * @param indexId The recordId of the index definition.
	 * @param rootPageId the root page of the index.
	 * @param searchMode The search mode of the iterator.
	 * @param lowerBound The lower bound of the iterator.
	 * @param upperBound The upper bound of the iterator.
	 * @param lowerEq Is the lower integer value a inclusive bound?
	 * @param upperEq Is the upper integer value a inclusive bound?
	 * @param eventSelector The selected document events to return.
	 * @return The new cas index iterator instance.
	 * @throws IndexAccessException If some error occurs during a data access.
	 */	
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId,
			SearchMode searchMode, int lowerBound, int upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException;
	
	/**
	 * Open a new cas index iterator of the given long values.
	 * 
	 * @param transaction The current transaction.
	 * @param indexId The recordId of the index definition.
	 * @param rootPageId the root page of the index.
	 * @param searchMode The search mode of the iterator.
	 * @param lowerBound The lower bound of the iterator.
	 * @param upperBound The upper bound of the iterator.
	 * @param lowerEq Is the lower long value a inclusive bound?
	 * @param upperEq Is the upper long value a inclusive bound?
	 * @param eventSelector The selected document events to return.
	 * @return The new cas index iterator instance.
	 * @throws IndexAccessException If some error occurs during a data access.
	 */	
	public CASIndexIterator open(XTCtransaction transaction, int indexId, int rootPageId,
			SearchMode searchMode, long lowerBound, long upperBound, boolean lowerEq, boolean  upperEq, 
			Set<Integer> eventSelector) throws IndexAccessException;	
	
	/**
	 * Register a new listener for document updates.
	 * 
	 * @param transaction The current transaction.
	 * @param listenMode The mode of the listener.
	 * @param indexDefinition The definition of the index.
	 * @param locator The locator instance to use for stepping a document subtree.
	 * @return The new cas subtree listener.
	 */
	public SubtreeListener createListener(XTCtransaction transaction, ListenMode listenMode, 
			SingleIdxDefinition indexDefinition, Locator locator);	
}
