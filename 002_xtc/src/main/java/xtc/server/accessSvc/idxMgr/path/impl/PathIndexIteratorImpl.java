/*
 * Wraps a raw index cursor so callers see decoded DeweyIDs and PCRs. When a PCR filter is given,
 * callers see only entries whose PCR is in it. The constructor and next both skip non-matching
 * entries and close the cursor once the index runs out. After that, next keeps returning false.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import java.util.Set;

import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.nodeSvc.XTCdeweyID;

public class PathIndexIteratorImpl implements PathIndexIterator 
{
	private final IndexIterator indexIterator;
	private final int docID;
	private final PathEncoder encoder;
	private final Set<Integer> pcrFilter;
	
	/**
	 * This flag guards close, so the underlying cursor is closed at most once, and next checks it
	 * before advancing.
	 */
	private boolean open;
			
	public PathIndexIteratorImpl( IndexIterator indexIterator, int docID, Set<Integer> pcrFilter ) throws IndexAccessException
	{
		this.indexIterator = indexIterator;
		this.docID = docID;
		this.pcrFilter = pcrFilter;
		
		this.open = true;
		
		// The key layout is read from the cursor's key type. A null cursor, or any type other than
		// SPLID clustering, gets the PCR-first decoder.
		if (indexIterator != null && indexIterator.getKeyType() == FieldType.PATH_SPLIDCLUSTERING )
		{
			this.encoder = new SplidClusterPathEncoder();
		}
		else
		{
			this.encoder = new PCRClusterPathEncoder();
		}
		
		// check if the currently pointed element matches the filter
		
		while (indexIterator != null && pcrFilter != null && !pcrFilter.contains( this.getPCR() ) ) 
		{
			if( !indexIterator.next() )
			{
				this.close();
				break;
			}
		}		
	}

	
	@Override
	public void close() throws IndexAccessException 
	{
		if ( this.open )
		{
			this.open = false;
			
			if (this.indexIterator != null)
			{
				this.indexIterator.close();
			}
		}
	}

	@Override
	public XTCdeweyID getDeweyID() throws IndexAccessException 
	{
		// Returns null when there is no cursor or no current key.
		if ( this.indexIterator != null && this.indexIterator.getKey() != null )
		{	
			return this.encoder.decodeDeweyID( this.docID, this.indexIterator.getKey() );
		}
		else
		{
			return null;
		}
	}

	@Override
	public int getPCR() throws IndexAccessException 
	{
		// -1 signals that there is no current entry.
		if ( this.indexIterator != null && this.indexIterator.getKey() != null )
		{	
			return this.encoder.decodePCR( this.indexIterator.getKey() );
		}
		else
		{
			return -1;
		}
	}

	@Override
	public boolean next() throws IndexAccessException 
	{
		if ( this.indexIterator != null )
		{
			// Once the iterator is closed, further calls skip the cursor and return false.
			if ( this.open && this.indexIterator.next() )
			{
				// Advance the iterator until we either have an element which matches 
				// the filter or we are at the end of the index.
				
				while (pcrFilter != null && !pcrFilter.contains( this.getPCR() ) ) 
				{
					if( !this.indexIterator.next() )
					{
						this.close();
						return false;
					}
				}		
				
				// open is still true here, because the loop above ends only on a match or by
				// returning.
				return this.open;
			}
			else
			{
				this.close();
			}
		}
		
		return false;
	}
}
