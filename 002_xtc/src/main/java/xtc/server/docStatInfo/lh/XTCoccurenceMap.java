/*
 * Stores the occurrences of one level of the path-synopsis summary, grouped by vocid. A vocid's
 * order is its first-seen position in vocids, and an occurrence's occur is its position in that
 * vocid's list, so the pair (order, occur) names one occurrence. Children refer to their parent by
 * the same pair. offsetList turns such a pair into an absolute position across the level; it is
 * built lazily on first use and never rebuilt, so it is valid only once all occurrences have been
 * added. The byte encoding is used to measure the level's serialized size.
 */
package xtc.server.docStatInfo.lh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.taSvc.XTCtransaction;

public class XTCoccurenceMap implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int level = 0;
	/**
	 * Lists vocids in first-seen order; the index in this list is the order stored in each
	 * Occurence.
	 */
	public ArrayList<Integer> vocids = null;
	public HashMap<Integer, ArrayList<Occurence>> occur = null;
	/**
	 * Holds the cumulative start position of each vocid's occurrences, indexed by order; it stays
	 * null until makeOffsetList runs.
	 */
	public ArrayList<Integer> offsetList = null;
	public XTCoccurenceMap parentMap = null;
	
	public XTCoccurenceMap(int level, XTCoccurenceMap parentMap) {
		this.level = level;
		this.occur = new HashMap<Integer, ArrayList<Occurence>>();
		this.vocids = new ArrayList<Integer>();
		this.parentMap = parentMap;
	}
	
	/**
	 * Writes the level, the number of vocids, the vocid as a short and the occurrence count. It
	 * then writes each card as a double and, when a parent level exists, each occurrence's parent
	 * as an absolute short position. For example, two occurrences on a non-root level take
	 * 4+4+2+4+16+4 = 34 bytes.
	 */
	public byte[] vocidToByteArray(int vocid) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		ArrayList<Short> parents = new ArrayList<Short>();
		
		dos.writeInt(this.level);
		dos.writeInt(this.vocids.size());
		ArrayList<Occurence> occurList = this.occur.get(vocid);
		dos.writeShort((short)vocid);
		dos.writeInt(occurList.size());
		for (Occurence o : occurList){
			//having the parent absolute order serializes better (i.e. shorts can be used vs. ints in some instances)
			//but gets rid of the parentOrder/parentOccur combos.  Store parent then...
			dos.writeDouble(o.card);
			//if the parentMap is null, there is no use caching the arrays of orders!
			if (parentMap != null){
				parents.add(this.parentMap.getAbsoluteOrder(o.parentOrder, o.parentOccur));
			}
		}
		
		for (Short s: parents){
			dos.writeShort(s);
		}
		dos.flush();
		
		return baos.toByteArray();
	}
	
	/**
	 * Registers vocid on first sight, then appends a new occurrence. Its order is the vocid's
	 * position, and its occur is the list length before appending, so one vocid's occurrences are
	 * numbered 0, 1, 2 in insertion order.
	 */
	public Occurence addOccurence(int parentOrder, int parentOccur, int vocid, int card) throws XTCexception {
		if (!this.occur.containsKey(vocid)) {
			this.vocids.add(vocid);
			this.occur.put(vocid, new ArrayList<Occurence>());
		}
		
		System.out.printf("Level %d: Adding occurence of %d, with cardinality %d\n", this.level, vocid, card);
		
		ArrayList<Occurence> oAL = this.occur.get(vocid);
		
		int order = this.getOrderByVocid(vocid);
		int occur = oAL.size();
		
		Occurence o = new Occurence(this, parentOrder, parentOccur, order, occur, card);
		
		oAL.add(o);
		
		System.out.printf("OccurList size is now %d\n", oAL.size());
		
		return o;
	}
	
	/**
	 * Performs a linear scan of vocids and throws when the vocid has never been added to this
	 * level.
	 */
	public int getOrderByVocid(int vocid) throws XTCexception {
		for (int i = 0; i < this.vocids.size(); i++) {
			if (this.vocids.get(i) == vocid) return i;
		}
		
    	throw new XTCexception("No such vocid in this level!");		
	}
	
	public int getOffsetByOrder(int order) {
		if (offsetList == null){
			makeOffsetList();
		}
		
		return offsetList.get(order);
	}
	
	public int getOffsetByVocid(short vocid) throws XTCexception {
		if (offsetList == null){
			makeOffsetList();
		}
		
		for (int i = 0; i < this.vocids.size(); i++) {
			if (this.vocids.get(i) == vocid) return offsetList.get(i);
		}
		
    	throw new XTCexception("No such vocid in this level!");
	}
	
	/**
	 * Returns null when the vocid at order has no occurrence with that index; an order outside
	 * vocids throws IndexOutOfBoundsException.
	 */
	public Occurence getOccurence(int order, int occur) {
		ArrayList<Occurence> curr = this.occur.get(this.vocids.get(order));
		
		for (Occurence o: curr){
			if (o.occur == occur && o.order == order) return o;
		}
		
		return null;
	}
	
	/**
	 * For example, vocids A, B and C with 3, 1 and 2 occurrences give the offsets 0, 3 and 4.
	 */
	public void makeOffsetList(){
		offsetList = new ArrayList<Integer>();
		
		int offset = 0;
		for (int i = 0; i < vocids.size(); i++) {
			offsetList.add(offset);
			offset += occur.get(vocids.get(i)).size();
		}
	}
	
	/**
	 * With the offsets 0, 3 and 4, order 1 with occur 0 maps to 3, and order 2 with occur 1 maps
	 * to 5; the sum is narrowed to short.
	 */
	public short getAbsoluteOrder(int order, int occur) {
		if (offsetList == null){
			makeOffsetList();
		}
		
		return(short)(offsetList.get(order) + occur);
	}
	
	/**
	 * Returns the last order whose offset does not exceed the position. With offsets 0, 3 and 4,
	 * position 3 fails at i=0 and i=1 and stops at i=2, where 3 < 4, giving order 1. Position 5 is
	 * below no offset and falls through to order 2.
	 */
	public int getOrderByAbsolute(int order) {
		if (offsetList == null){
			makeOffsetList();
		}
		
		for (int i = 0; i < vocids.size(); i++) {
			if (order < offsetList.get(i)) return i - 1;
		}
		
		return vocids.size() - 1;
	}
	
	public int sumOccurences() {
		int sum = 0;
		for (ArrayList<XTCoccurenceMap.Occurence> a: occur.values()){
			sum += a.size();
		}
		
		return sum;
	}
	
	public void view(PrintWriter writer) {
		String line = "--------------------------------------------------";
		writer.println(line);
		
		writer.printf("Level %d, #vocids %d\n", level, occur.size());
		
		Iterator<Map.Entry<Integer, ArrayList<Occurence>>> i = this.occur.entrySet().iterator();
		
		while (i.hasNext()) {
			Map.Entry<Integer, ArrayList<Occurence>> e = i.next();
			
			int count = 0;
			
			writer.printf("vocid %d =", e.getKey());
			ArrayList<Occurence> oAL = e.getValue();
			for (Occurence o : oAL){
				// Starts a new tabbed line before the first occurrence and before every fifth one
				// after it.
				if (count++ % 5 == 0) {
					writer.printf("\n\t");
				}
				writer.printf("(%s), ", o.toString());
			}
			writer.println("]");
		}
		
		writer.printf("Total level size, in bytes: %d\n", this.serializedLength());
	}
	
	public void view(XTCtransaction xtc, String str, PrintWriter writer) {
		String line = "--------------------------------------------------";
		writer.println(line);
		
		writer.printf("Level %d, #vocids %d\n", level, occur.size());
		
		Iterator<Map.Entry<Integer, ArrayList<Occurence>>> i = this.occur.entrySet().iterator();
		
		while (i.hasNext()) {
			Map.Entry<Integer, ArrayList<Occurence>> e = i.next();
			
			int count = 0;
			
			String vocid = new String();
			writer.printf("vocid %s =", vocid);
			ArrayList<Occurence> oAL = e.getValue();
			for (Occurence o : oAL){
				if (count++ % 5 == 0) {
					writer.printf("\n\t");
				}
				writer.printf("(%s), ", o.toString());
			}
			writer.println("]");
		}
		
		writer.printf("Total level size, in bytes: %d\n",this.serializedLength());
	}
	
	/**
	 * Sums the encoded length of every vocid's block; if any encoding throws, the exception is
	 * printed and the result is 0.
	 */
	public int serializedLength(){
		try {
			int length = 0;
			for (Integer i: vocids){
				length += vocidToByteArray(i).length;
			}
			return length;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns true when any occurrence in the list is the direct parent of occur; an empty list
	 * gives false.
	 */
	public static boolean listContainsParent(ArrayList<XTCoccurenceMap.Occurence> list, XTCoccurenceMap.Occurence occur){
		for (XTCoccurenceMap.Occurence o: list){
			if (o.isParent(occur)) return true;
		}
		
		return false;
	}
	
	/**
	 * Represents one synopsis node on a level. order and occur locate it within map, and
	 * parentOrder and parentOccur locate its parent in the map one level up. card is its
	 * cardinality, which may have been averaged by the histogram.
	 */
	public class Occurence implements Comparable<Occurence>, Serializable {
		private static final long serialVersionUID = 1L;
		
		public int parentOrder = 0;
		public int parentOccur = 0;
		public int order = 0;
		public int occur = 0;
		public double card = 0.0;
		
		public XTCoccurenceMap map = null;
		
		/**
		 * Decides parenthood by position alone: this must be exactly one level above o, and its
		 * order and occur must equal o's parent pair.
		 */
		public boolean isParent(XTCoccurenceMap.Occurence o){
			return (this.map.level == (o.map.level - 1)) && (this.order == o.parentOrder) && (this.occur == o.parentOccur);
		}

		@Override
		public String toString(){
			
			return String.format("L:%d O:%d[%d] P:%d[%d] C:%7.13f", map.level, order, occur, parentOrder, parentOccur, card);
		}
		
		/**
		 * The constructors without parent arguments leave parentOrder and parentOccur at 0.
		 */
		public Occurence(XTCoccurenceMap map, int order, int occur, int card){
			this.map = map;
			this.order = order;
			this.occur = occur;
			this.card = card;
		}
		
		public Occurence(XTCoccurenceMap map, int order, int occur, double card){
			this.map = map;
			this.order = order;
			this.occur = occur;
			this.card = card;
		}
		
		public Occurence(XTCoccurenceMap map, int parentOrder, int parentOccur, int order, int occur, int card){
			this.map = map;
			this.parentOrder = parentOrder;
			this.parentOccur = parentOccur;
			this.order = order;
			this.occur = occur;
			this.card = card;
		}
		
		public void setParent(int order, int occur) {
			this.parentOrder = order;
			this.parentOccur = occur;
		}
		
		/**
		 * Compares by vocid order only, so occurrences of the same vocid compare as equal.
		 */
		@Override
		public int compareTo(Occurence o) {
			return this.order - o.order;
		}
	}
}
