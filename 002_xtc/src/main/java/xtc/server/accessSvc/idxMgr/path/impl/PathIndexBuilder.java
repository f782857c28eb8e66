/*
 * Bulk-builds a path index. Each element and attribute callback turns a node whose PCR is listed
 * in the index definition into a key and feeds it to a sorter. finalizeIndexBuilder then creates
 * the index, loads the keys in sorted order, records statistics and stores the new index ID in the
 * definition. The encoder, chosen from the definition's clustering, fixes the key layout and
 * whether a real sort is needed. All callbacks must come before finalizeIndexBuilder, which drains
 * the sorter once.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCSort.XTCsort;
import xtc.server.util.XTCSort.XTCsortItem;
import xtc.server.util.XTCSort.XTCsortMerge03;
import xtc.server.util.XTCSort.XTCsortNoSort;
import xtc.server.util.XTCdiagMgr;

public class PathIndexBuilder implements IndexBuilder 
{
	/** Streams builder calls for index key-value-pair creation into a sort component */
	
	private final XTCtransaction ta;
	private final Index index;
	private final int containerNo;
	private final SingleIdxDefinition idxDefinition;
	private final PathEncoder encoder;
	private final XTCsort sorter;
	
	/**
	 * These count the keys handed to the sorter and the sum of their lengths over the builder's
	 * whole life.
	 */
	protected long indexedRecords;
	protected long indexedKeyBytes;
	
	/**
	 * One shared empty value serves every entry, since both encoders report the value type NULL.
	 */
	private final byte[] dummyValue = new byte[0];
	
	public PathIndexBuilder( XTCtransaction ta, Index index, int ContainerNo, SingleIdxDefinition indexDef )
	{
		this.ta = ta;
		this.index = index;
		this.containerNo = ContainerNo;
		this.idxDefinition = indexDef;
		
		// Clustering values other than SPLID and PCR fall back to DeweyID-first keys.
		switch( indexDef.getClustering() )
		{
		case SPLID:
			this.encoder = new SplidClusterPathEncoder();
			break;
		case PCR:
			this.encoder = new PCRClusterPathEncoder();
			break;
		default:
			this.encoder = new SplidClusterPathEncoder();
		}
		
		XTCsort.SortType sortType = XTCsort.SortType.NoSort;
		
		// PCR-first keys go through an external merge sort. DeweyID-first keys pass straight
		// through with sort type NoSort.
		if ( this.encoder.sortRequired() )
		{
			this.sorter = new XTCsortMerge03();
			sortType = XTCsort.SortType.External;
		}
		else
		{
			this.sorter = new XTCsortNoSort();
		}	
		
		this.sorter.SortInitialize( ta, sortType, encoder.getKeyType(), 
				encoder.getValueType(), 5000000, XTCsort.SortDirection.ASC );
	}
	
	@Override
	public void startElement( int vocID, XTCdeweyID deweyID ) throws XTCexception 
	{
		int pcr = deweyID.getPCR();
		
		// Nodes whose PCR is not in the definition are dropped. For example, with PCRs {4, 9}, a
		// node with PCR 7 adds no key.
		if ( this.idxDefinition.getPCRs().contains( pcr ) )
		{
			byte[] key = this.encoder.encodeKey( deweyID, pcr );
			this.indexedRecords++;
			this.indexedKeyBytes += key.length;
			
			this.sorter.addItem( new XTCsortItem( key, this.dummyValue ) );
		}
	}
	
	@Override
	public void attribute( int idx, XTCdeweyID deweyID, String value ) throws XTCexception 
	{
		int pcr = deweyID.getPCR();
		
		// Uses the same filter and key as startElement, so attribute nodes are indexed exactly
		// like elements.
		if ( this.idxDefinition.getPCRs().contains( pcr ) )
		{
			byte[] key = this.encoder.encodeKey( deweyID, pcr );
			this.indexedRecords++;
			this.indexedKeyBytes += key.length;
			
			this.sorter.addItem( new XTCsortItem( key, this.dummyValue ) );
		}
	}
	
	
	@Override
	public void characters( String value, XTCdeweyID ID ) throws XTCexception 
	{
		// No way to handle
	}

	@Override
	public void endElement() throws XTCexception 
	{
		// Do Nothing
	}

	@Override
	public void finalizeIndexBuilder() throws XTCexception 
	{
		try
		{	
			PageID indexID;
			long start = System.nanoTime();
			
			// This must finish before getNextItem can hand out items in sorted order.
			this.sorter.finalizeSort();
			
			// The key type follows the clustering: PCR gets PCR-first keys and every other value
			// gets DeweyID-first keys. This matches the encoder picked in the constructor.
			if( this.idxDefinition.getClustering() == IndexBuilder.Clustering.PCR )
			{
				indexID = this.index.createIndex( this.ta, this.containerNo, 
					FieldType.PATH_PCRCLUSTERING, this.encoder.getValueType(), true, true );
			}
			else
			{
				indexID = this.index.createIndex( this.ta, this.containerNo, 
					FieldType.PATH_SPLIDCLUSTERING, this.encoder.getValueType(), true, true );
			}

			// The writer is opened in LOAD mode at the first position. Each insert is followed by
			// next before the following sorted item is fetched.
			IndexIterator writer = this.index.open( this.ta, indexID, SearchMode.FIRST, null, null, OpenMode.LOAD );
			writer.triggerStatistics();
			
			XTCsortItem sortItem;
			
			sortItem = this.sorter.getNextItem();
			while ( sortItem != null )
			{
				writer.insert(sortItem.getKey(), sortItem.getValue());
				writer.next();
				
				sortItem = this.sorter.getNextItem();
			}
			
			// Statistics are read only after the writer is closed.
			writer.close();
			this.idxDefinition.setIndexStatistics( writer.getStatistics() );		
			
			long end = System.nanoTime();
			// Nanoseconds divided by 1,000,000 give milliseconds. For example, 2,500,000,000 ns is
			// logged as 2500 ms.
			XTCdiagMgr.addMessage(26, -1, "Building cas index took " + (( end - start )/1000000) + " ms");
			
			// The ID is stored only after the load completes, so an exception during the load
			// leaves the definition's ID unchanged.
			this.idxDefinition.setID( indexID.value() );
		}
		catch( IndexAccessException ex )
		{
			// Index errors surface as XTCexception, the type the builder callbacks declare.
			throw new XTCexception( ex );
		}
		finally
		{
			// This runs on success and failure alike, so cleanSort is always called.
			this.sorter.cleanSort();
		}
	}

	@Override
	public SingleIdxDefinition getDefinition() 
	{
		return this.idxDefinition;
	}
}
