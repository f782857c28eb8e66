package xtc.server.nodeSvc;

import java.io.Serializable;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractDbNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;

/**
 * One XML node (element, attribute, text chunk) consisting of all relevant content (no meta data) for generating a document.
 * Unifies the different types of nodes to one single representation.
 */
public class XTCnode extends PalAbstractDbNode implements Serializable, XTCdbNode {
	static final long serialVersionUID = 1L;
	
	/**
	 * These type codes are compared directly with getType() results by SaxParser and others, so
	 * their values must stay fixed.
	 */
	public static final byte NODETYPE_ELEMENT = 0;
	public static final byte NODETYPE_ATTRIBUTE = 1;
	public static final byte NODETYPE_TEXT = 2;
	public static final byte NODETYPE_DOCUMENT = 3;
	
	/**
	 * Negative vocIDs are reserved; -1 matches the translate result for an unmapped string.
	 */
	public static final int VOCID_WILDCARD = -2;
	public static final int VOCID_NONE = -1;

	public final XTCdeweyID deweyID;
	public final byte type;
	
	
	protected byte[] bytes = null;
	protected String value;

	private String name;
	protected final int vocID;
	
	
	protected PageID hintPageID; 
	protected long hintPageLSN;
	
	private Locator locator;

	/**
	 * Creates a node. A null value of an attribute node is stored as an empty string.
	 * @param deweyID of the XMLnode
	 * @param locator of the XMLnode
	 * @param type of the XMLnode
	 * @param name of the XMLnode
	 * @param value of the XMLnode
	 * @param vocID of the XMLnode
	 */
	public XTCnode (XTCdeweyID deweyID, Locator locator, byte type,
			String name, String value, int vocID) {
		// A null locator is only reported; toString later dereferences it.
		if (locator == null) {
			System.out.println("XTCnode locator null deweyID="+deweyID+" name="+name+" value="+value);
		}
		this.deweyID = deweyID;
		this.type = type;
		this.locator = locator;
		this.value = value;
		this.vocID = vocID;
		this.name = name;
		// Only attribute nodes replace a null value with the empty string; text nodes keep null.
		if (this.type == NODETYPE_ATTRIBUTE && value == null)
			this.value = "";
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public XTCdeweyID getDeweyID() {
		return deweyID;
	}
	
	@Override
	public byte getType() {
		return type;
	}
	
	/**
	 * A general access to the different node types:
	<pre>
	 * switch (type){
	 *	case NODETYPE_ELEMENT:
	 * 		return name;
	 *	case NODETYPE_ATTRIBUTE:
	 *		return name;
	 *	default:
	 * 		return value;  
	 *	}
	</pre>
	 * @return
	 */
	@Override
	public String getData () {
		if (type == NODETYPE_ELEMENT) {
			return this.name;
		} else if (type == NODETYPE_ATTRIBUTE) {
			return this.name;
		} else {
			if (value != null) {
				return value;
			} else {
				return null;
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {		
		String str = null;
		if (this.bytes != null) {
			// Raw bytes, when present, are shown after the value for debugging.
			str = XTCcalc.getString(this.bytes);
		}
		String displayValue = value;
		if (str != null) {
			displayValue = value + " - "+str;
		}
		
		return "[XTCnode: "+
			"deweyID="+deweyID+
			", type="+type+
			", level="+this.deweyID.getLevel()+
			" |"+name+"| "+
			" \""+displayValue+"\" "+
			"docIdxNo="+this.locator.getID()+
			"]";
	}
	@Override
	public boolean booleanValue() {
		return true;
	}

	/**
	 * Returns the text content of a text node. If applied on a non-text node, 
	 * then throw an Exception.
	 * @return cached text content of the node.
	 * @throws XTCexception 
	 */
	@Override
	public String getTextData() throws XTCexception {
		if (type == XTCnode.NODETYPE_TEXT) {
			return getValue();
		}
		throw new XTCexception("XTCnode [getTextData] called on wrong type: "+type);
	}

	@Override
	public void setTextData(String textData) throws XTCexception {
		// Only allow to adapt text content...
		if (type == XTCnode.NODETYPE_TEXT) {
			this.value = textData;
		}
		else {
			throw new XTCexception(this.getClass().getSimpleName()+"[setTextData] not allowed.");
		}
	}
	
	@Override
	public int compareTo(PalItem o) throws XTCexception {
		try {
			// Only XTCnode items compare by DeweyID; a document node always ranks this node after
			// it.
			XTCnode node = (XTCnode) o;
			return deweyID.compareTo(node.getDeweyID());
		} catch (ClassCastException e) {
			if (o instanceof PalDbDocumentNode) {
				return 1;
			} else {
				throw new XTCexception("XTCnode [compareTo] Could not compare XTC node with item "+o.toString(""));	
			}
		}
	}

	@Override
	public boolean equals(PalTuple o) throws XTCexception {
		// must be only one item in the tuple - otherwise PalTuple does the job
		if (o.tupleSize() == 1) {
			// A single-item tuple is equal when its item has the same DeweyID; value and type are
			// ignored.
			return compareTo(o.getTupleItemAtPos(0)) == 0;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality is DeweyID equality, yet hashCode is not overridden here, so hashed collections
		// may treat equal nodes as distinct.
		if (o instanceof XTCnode) {
			try {
				if(this.compareTo((XTCnode)o) != 0) {
					return false;
				}
			} catch (XTCexception e) {
				return false;
			}
		}else {
			return false;
		}
		return true;
	}

	@Override
	public StringBuilder toString(String indent) {
		StringBuilder sb = null;
		String str = "(node: deweyID=" + deweyID
		+ " \"" + value + "\")";

		sb = new StringBuilder(str);
		
		return sb;
	}

	public int getVocID() {
		return vocID;
	}

	public long getHintPageLSN() {
		return hintPageLSN;
	}

	public void setHintPageLSN(long hintPageLSN) {
		this.hintPageLSN = hintPageLSN;
	}

	public PageID getHintPageID() {
		return hintPageID;
	}

	public void setHintPageID(PageID hintPageID) {
		this.hintPageID = hintPageID;
	}

	public Locator getLocator() {
		return locator;
	}

}
