package xtc.server.metaData.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

/**
 * Represents an XML DataGuide node
 * It stores: <br>
 * ------------------> alone: total occurence<br>
 * ------------------> who is a child of me, with which occurence<br>
 * ------------------> who is a descendant of me, with which occurence<br>
 * ------------------> who is parent of me and in which occurence<br>
 * ------------------> who is an ancestor of me, in which occurence<br>
 * 
 */
public final class SummaryNode implements Serializable {
	
	private static final long serialVersionUID = 1L;
	//Type of the SummaryNode: ELEMENT or ATTRIBUTE
	public enum Type {ELEMENT, ATTRIBUTE}
	
	private Type type;
	//Name of the summary node
	private String name;
	//total occurence
	private int occurence;
	//who is a descendant of me (or myself), with which occurence
	private HashMap<String, Integer> descendants_or_self;
	//who is a child of me, with which occurence
	private HashMap<String, Integer> children;
	//who is parent of me and in which occurence
	private HashMap<String, Integer> parents;
	//who is an ancestor of me (or myself), in which occurence
	private HashMap<String, Integer> ancestors_or_self;
	
	/**
	 * A new node counts its first sighting, so the occurence starts at 1 and all relation maps
	 * start empty.
	 */
	SummaryNode(Type type, String name, XTCdeweyID path) {
		this.type = type;
		this.name = name;
		this.occurence = 1;
		this.children = new HashMap<String, Integer>();
		this.descendants_or_self = new HashMap<String, Integer>();
		this.parents = new HashMap<String, Integer>();
		this.ancestors_or_self = new HashMap<String, Integer>();
	}
	
	/*
	 * First byte of data for Type
	 * next 4 bytes for int representation of Occurence
	 * next 3 for length of hashtable 1, descendants
	 * next 3 for length of hashtable 2, children
	 * next 3 for length of hashtable 3, parents
	 * next 3 for length of hashtable 4, ancestors
	 * followed by the four hashtables in that order
	 */
	public SummaryNode(byte[] data, String name, Type type) throws XTCexception { 
		// The fixed header is 17 bytes: 1 type byte, a 4-byte occurence and four 3-byte map
		// lengths. A shorter array cannot hold it.
		if(data.length < 17)
			throw new XTCexception(getClass().getName() + " Constructing SummaryNode failed. Invalid data length.");
		
		this.type = type;
		// The stored type byte must equal the ordinal of the expected type, so the enum constants
		// must keep their order.
		if(this.type.ordinal()!=data[0])
			throw new XTCexception(getClass().getName() + " Constructing SummaryNode failed. Wrong type.");
			
		this.name = name;
		this.occurence = XTCcalc.getInt(data, 1, 4);
		int ds = XTCcalc.getInt(data, 5, 3);
		int cs = XTCcalc.getInt(data, 8, 3);
		int ps = XTCcalc.getInt(data, 11, 3);
		int as = XTCcalc.getInt(data, 14, 3);
		
		this.children = new HashMap<String, Integer>();
		this.descendants_or_self = new HashMap<String, Integer>();
		this.parents = new HashMap<String, Integer>();
		this.ancestors_or_self = new HashMap<String, Integer>();
		
		// Each map section starts where the previous one ends. With ds=10 and cs=5, the children
		// bytes begin at 27 and the parents bytes at 32.
		byte[] d = new byte[ds];
		System.arraycopy(data, 17, d, 0, d.length);
		getHashMap(this.descendants_or_self, d);
		byte[] c = new byte[cs];
		System.arraycopy(data, 17+ds, c, 0, c.length);
		getHashMap(this.children, c);
		byte[] p = new byte[ps];
		System.arraycopy(data, 17+ds+cs, p, 0, p.length);
		getHashMap(this.parents, p);
		byte[] a = new byte[as];
		System.arraycopy(data, 17+ds+cs+ps, a, 0, a.length);
		getHashMap(this.ancestors_or_self, a);
	}
	
	/**
	 * Each record is stored as one length byte followed by the record itself. The record holds a
	 * name-length byte, the name bytes and the value bytes. For the name "ab" with a 4-byte value,
	 * the record is 7 bytes, so it takes 8 bytes in the stream.
	 */
	private void getHashMap(HashMap<String, Integer> map, byte[] data) {
		int cursor = 0;
		while(cursor < data.length) {
			int recordLength = data[cursor] & 0xFF;
			byte[] record = new byte[recordLength];
			// The cursor moves past the length byte before the copy and past the record
			// afterwards, so it lands on the next length byte.
			System.arraycopy(data, ++cursor, record, 0, record.length);
			int lengthOfName = record[0] & 0xFF;
			byte[] name = new byte[lengthOfName];
			System.arraycopy(record, 1, name, 0, name.length);
			map.put(XTCcalc.getString(name), XTCcalc.getInt(
					record, lengthOfName+1, recordLength-lengthOfName-1));
			cursor += recordLength;
		}
	}
	
	public void updateOccurence(int occurence) {
		this.occurence+=occurence;
	}
	
	public void updateChild(String path, int occurence) {
		this.update(this.children, path, occurence);
	}
	
	public void updateDescendant(String path, int occurence) {
		this.update(this.descendants_or_self, path, occurence);
	}
	
	public void updateParent(String path, int occurence) {
		this.update(this.parents, path, occurence);
	}
	
	public void updateAncestor(String path, int occurence) {
		this.update(this.ancestors_or_self, path, occurence);
	}
	
	/**
	 * The key is matched on the exact path string, so differently spelled paths are counted
	 * separately.
	 */
	private void update(HashMap<String, Integer> map, String path, int occurence)  {
		if(map.containsKey(path)) {
			Integer x = map.get(path);
			int i = x.intValue();
			map.put(path, Integer.valueOf(i+occurence));
		}
		else
			map.put(path, 1);
	}
	
	/**
	 * Returns the total occurence
	 * @return
	 */
	public int getOccurence() {
		return this.occurence;
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.type.toString()+": "+this.name+" totalOccurence="+this.occurence+"\n");
		for(String s : this.parents.keySet())
			sb.append("\t PARENT "+s + " occurence " + this.parents.get(s)+"\n");
		if(this.parents.size()>0) sb.append("\n");
		for(String s : this.children.keySet())
			sb.append("\t CHILD "+s + " occurence " + this.children.get(s)+"\n");
		if(this.children.size()>0) sb.append("\n");
		for(String s : this.descendants_or_self.keySet())
			sb.append("\t DESC_SELF "+s + " occurence " + this.descendants_or_self.get(s)+"\n");
		if(this.descendants_or_self.size()>0) sb.append("\n");
		for(String s : this.ancestors_or_self.keySet())
			sb.append("\t ANC_SELF "+s + " occurence " + this.ancestors_or_self.get(s)+"\n");
		if(this.ancestors_or_self.size()>0)
			sb.append("\n\n");
		else
			sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Returns the occurence of a node identified by its key along the given axis
	 * @param key
	 * @param axis
	 * @return
	 */
	public int getElementOccurence(String key, int axis) {
		// child axis
		if(axis==0) {
			if(this.children.containsKey(key))
				return this.children.get(key).intValue();
			return 0;
		}
		
		// parent axis
		if(axis==7) {
			if(this.parents.containsKey(key))
				return this.parents.get(key).intValue();
			return 0;
		}
		
		// descendant axis
		if(axis==4) {
			// The handler counts a node only under its proper ancestors, so the map already holds
			// the descendant count.
			if(this.descendants_or_self.containsKey(key)) {
				return this.descendants_or_self.get(key);
			}
			return 0;
		}
		
		// descendant-or-self axis
		if(axis==3) {
			if(this.descendants_or_self.containsKey(key))
				return this.descendants_or_self.get(key).intValue();
			return 0;
		}
		
		// ancestor-or-self axis
		if(axis==10) {
			if(this.ancestors_or_self.containsKey(key))
				return this.ancestors_or_self.get(key).intValue();
			return 0;
		}
		
		// ancestor axis
		if(axis==11) {
			// The handler counts only proper ancestors, so the map already holds the ancestor
			// count.
			if(this.ancestors_or_self.containsKey(key)) {
				return this.ancestors_or_self.get(key);
			}
			return 0;
		}
		// Any axis not handled above yields 0.
		return 0;
	}

	public byte[] getBytes() {
		// The header layout here must match the byte-array constructor: type, occurence, then the
		// lengths of descendants, children, parents and ancestors.
		byte[] ret = new byte[17];
		ret[0] = (byte)this.type.ordinal();
		System.arraycopy(XTCcalc.getBytes(4, this.occurence), 0, ret, 1, 4);
		
		byte[] d = this.getBytes(this.descendants_or_self);
		byte[] c = this.getBytes(this.children);
		byte[] p = this.getBytes(this.parents);
		byte[] a = this.getBytes(this.ancestors_or_self);
		
		// Each section length is written in 3 bytes, the width the constructor reads back.
		System.arraycopy(XTCcalc.getBytes(3, d.length), 0, ret, 5, 3);
		System.arraycopy(XTCcalc.getBytes(3, c.length), 0, ret, 8, 3);
		System.arraycopy(XTCcalc.getBytes(3, p.length), 0, ret, 11, 3);
		System.arraycopy(XTCcalc.getBytes(3, a.length), 0, ret, 14, 3);
		
		byte[] total = new byte[ret.length+d.length+c.length+p.length+a.length];
		System.arraycopy(ret, 0, total, 0, ret.length);
		int cursor = ret.length;
		// The sections are appended in the same order as their lengths in the header, which the
		// constructor relies on when computing offsets.
		System.arraycopy(d, 0, total, cursor, d.length);
		cursor+=d.length;
		System.arraycopy(c, 0, total, cursor, c.length);
		cursor+=c.length;
		System.arraycopy(p, 0, total, cursor, p.length);
		cursor+=p.length;
		System.arraycopy(a, 0, total, cursor, a.length);
		
		return total;
	}
	
	/**
	 * Records are appended in the map's iteration order, so the byte order of entries can vary
	 * between calls. Reading them back into a map is unaffected.
	 */
	private byte[] getBytes(HashMap<String, Integer> map) {
		byte[] temp = new byte[0];
		for(Map.Entry<String, Integer> entry : map.entrySet()) {
			byte[] key = entry.getKey().getBytes();
			byte[] value = XTCcalc.getBytes(entry.getValue().intValue());
			
			byte[] record = new byte[key.length+value.length+1];
			// The name length and the record length are each written in a single byte, which caps
			// how long names and records can be.
			record[0] = (byte)key.length;
			System.arraycopy(key, 0, record, 1, key.length);
			System.arraycopy(value, 0, record, key.length+1, value.length);

			byte[] ret = new byte[temp.length+record.length+1];
			ret[temp.length] = (byte)record.length;
			System.arraycopy(record, 0, ret, temp.length+1, record.length);
			
			// The earlier records are copied to the front of the new array, so each new record is
			// appended after them.
			System.arraycopy(temp, 0, ret, 0, temp.length);
			temp = ret;
		}
		return temp;
	}
}
