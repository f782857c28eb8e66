/*
 * Keeps a path index current as nodes are inserted. In INSERT mode, each processed element whose
 * PCR is in the index definition is encoded and added to the index as a single entry with an empty
 * value. Text and attribute callbacks and the begin and end hooks add nothing. Listeners in any
 * other mode ignore elements too.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

public class PathIndexListener implements SubtreeListener 
{
	private static final Logger log = Logger.getLogger(PathIndexListener.class); 
	private final Index index;
	private final SingleIdxDefinition indexDef;
	private final ListenMode mode;
	private final PathEncoder encoder;
	/**
	 * The index ID is read once from the definition at construction, so later changes to the
	 * definition's ID are not seen.
	 */
	private final PageID indexNo;
	
	/**
	 * The PCR set is captured from the definition, and elements with any other PCR are skipped.
	 */
	private final Set<Integer> pcrs;
	
	private final byte[] dummyValue = new byte[0];
	
	public PathIndexListener( Index index, SingleIdxDefinition indexDef, ListenMode mode )
	{
		this.index = index;
		this.indexDef = indexDef;
		this.mode = mode;
		this.indexNo = new PageID( indexDef.getIDasInt() );
		this.pcrs = indexDef.getPCRs();
		
		// Only SPLID clustering gets DeweyID-first keys. Every other value gets PCR-first keys.
		if ( indexDef.getClustering() == IndexBuilder.Clustering.SPLID )
		{
			this.encoder = new SplidClusterPathEncoder();
		}
		else
		{
			this.encoder = new PCRClusterPathEncoder();
		}
	}


	@Override
	public void processElement( XTCtransaction transaction, Locator sourceLocator, XTCdeweyID targetDeweyID, int type, String text) throws XTCexception 
	{	
		// Only INSERT changes the index. sourceLocator, type and text are not used.
		switch ( this.mode )
		{
		case INSERT:
			this.insertElement( transaction, targetDeweyID);
			break;
		default:
			// other modes are not handled
		}
	}
	
	private void insertElement( XTCtransaction transaction, XTCdeweyID targetDeweyID) throws XTCexception
	{
		int pcr = targetDeweyID.getPCR();
		
		// Check if the pcr is relevant for the path index
		if ( pcrs.contains( pcr ) )
		{
			// The guard skips building the message when debug logging is off.
			if ( log.isDebugEnabled() )
			{
				log.debug( String.format( "Inserting (%s, %s) in path index %s.", targetDeweyID, pcr, this.indexNo ) );
			}
					
			byte[] key = this.encoder.encodeKey(targetDeweyID, pcr);
			
			try
			{
				// Each element is one direct insert into the existing index, unlike the builder's
				// sorted bulk load.
				this.index.insert(transaction, indexNo, key, dummyValue );
			}
			catch( IndexAccessException ex )
			{
				// Index errors surface as XTCexception, the type the listener callbacks declare.
				throw new XTCexception( ex );
			}
		}
	}

	@Override
	public void begin( XTCtransaction transaction )	throws XTCexception 
	{
		;// Nothing to be done
	}

	@Override
	public void end( XTCtransaction transaction ) throws XTCexception 
	{
		;// Nothing to be done
	}

	@Override
	public void processText( XTCtransaction transaction, Locator sourceLocator, XTCdeweyID splid, String text) throws XTCexception 
	{
		;// Nothing to be done
	}

	@Override
	public void processAttribute( XTCtransaction transaction, Locator sourceLocator, XTCdeweyID splid, int attrNodeKind, String attrName, String value) throws XTCexception 
	{
		;// Nothing to be done
	}
}
