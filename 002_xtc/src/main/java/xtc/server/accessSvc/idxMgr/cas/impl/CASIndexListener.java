package xtc.server.accessSvc.idxMgr.cas.impl;

import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * A listener for document scans. This listener inserts entries for
 * matching text nodes into a CAS index.
 *
 */
public class CASIndexListener implements SubtreeListener {
	/**
	 * Only text nodes produce entries, and only in INSERT mode. The other callbacks do nothing.
	 */
	private static final Logger log = Logger.getLogger(CASIndexListener.class);
	private final Index index;
	private final SingleIdxDefinition indexDef;
	private final ListenMode mode;
	private final CASEncoder encoder;
	private final PageID indexNo;
	private final Set<Integer> pcrs;
	
	/**
	 * Constructor. Creates a CASListener with the given parameters. 
	 * The CASListener can add new entries for the given index definition.
	 * 
	 * 
	 * @param index the index to manage the CASIndex
	 * @param indexDef the index definition
	 * @param mode determines which operations are supported by this Listener
	 */
	public CASIndexListener(Index index, SingleIdxDefinition indexDef, ListenMode mode) {
		this.index=index;
		this.indexDef=indexDef;
		this.mode=mode;
		// Entries go to the index whose number is the definition's numeric ID.
		this.indexNo=new PageID(indexDef.getIDasInt());
		this.pcrs = indexDef.getPCRs();
		// Without a key type the content is encoded as a string, which matches the fallback in
		// insertText.
		if(indexDef.getKeyType()!=null) {
			this.encoder=EncoderHelper.getEncoder(indexDef.getClustering(), indexDef.getKeyType());
		} else {
			this.encoder=EncoderHelper.getEncoder(indexDef.getClustering(), FieldType.STRING);
		}
	}

	/**
	 * Called when the scan begins (NoOp)
	 */
	@Override
	public void begin(XTCtransaction ctransaction) throws XTCexception {
		// NoOp
	}

	/**
	 * Called when the scan ends (NoOp)
	 */
	@Override
	public void end(XTCtransaction ctransaction) throws XTCexception {
		// NoOp
	}
	
	/**
	 * Called when an attribute is processed (NoOp)
	 */
	@Override
	public void processAttribute(XTCtransaction ctransaction, Locator locator, XTCdeweyID id, int vocId, String attrName, String attrValue)
			throws XTCexception {
	
	}

	/**
	 * Called when an element is processed (NoOp)
	 */
	@Override
	public void processElement(XTCtransaction ctransaction, Locator locator, XTCdeweyID id, int vocId, String elemName) throws XTCexception {
	}
	/**
	 * Called when an text node is processed. Adds a new Index entry (CAS)
	 * for that text node, if the text node matches the index definition
	 */
	@Override
	public void processText(XTCtransaction ctransaction, Locator locator, XTCdeweyID id, String text) throws XTCexception {
		// Modes other than INSERT ignore text nodes.
		switch(mode) {
		case INSERT:
			insertText(ctransaction, id, text);
			break;
		default:
			break;
		}
	}
	
	private void insertText(XTCtransaction ctransaction, XTCdeweyID id, String text) throws XTCexception {
		int pcr = id.getPCR();
		// Generic definitions index every text node whatever its PCR.
		if(this.pcrs.contains(pcr) || this.indexDef.isGeneric()) {
			// insert in index
			if(log.isDebugEnabled()) {
				log.debug(String.format("Inserting (%s, %s, %s) in cas index %s.", text, pcr, id, indexNo));	
			}
			FieldType keyType = indexDef.getKeyType();
			byte[] key=null;
			if(keyType!=null) {
				switch(keyType) {
				case STRING:
					key=encoder.encodeKey(text, id, pcr);
					break;
				case INTEGER:
					// parseInt and parseDouble throw NumberFormatException on non-numeric text. It
					// is not caught here and leaves processText unchecked.
					key=encoder.encodeKey(Integer.parseInt(text), id, pcr);
					break;
				case DOUBLE:
					key=encoder.encodeKey(Double.parseDouble(text), id, pcr);
					break;
				default:
					break;
				}
			} else {
				key=encoder.encodeKey(text, id, pcr);
			}
			// The value is always built from text, id and pcr, whatever the key type.
			byte[] value = encoder.encodeValue(text, id, pcr);
			try {
				this.index.insert(ctransaction, indexNo, key, value);
			} catch (IndexAccessException e) {
				// Index failures surface as XTCexception, the only checked exception the listener
				// interface allows.
				throw new XTCexception(e);
			}
		}	
	}
}
