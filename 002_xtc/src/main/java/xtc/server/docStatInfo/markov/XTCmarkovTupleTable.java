/*
 * Stores the entries for paths of one length, level, keyed by path. During building, hit sums node
 * cardinalities per path. compress then reduces the table, either by dropping the lowest entries
 * or by merging them into suffix entries and the all-zero star entry; a suffix entry is a prefix
 * followed by 0 and is indexed in suffixPaths by that prefix. getCardinality looks a path up
 * exactly and, unless no_star is in effect, falls back to those merged entries. The byte form is a
 * level byte, the star cardinality as a float, then every non-star entry.
 */
package xtc.server.docStatInfo.markov;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class XTCmarkovTupleTable extends Hashtable<XTCmarkovPath, XTCmarkovEntry> {
	
	public int level = 0;
	
	/**
	 * Keyed by a path without its last id; each value is the merged entry whose path ends in 0.
	 */
	public Hashtable<XTCmarkovPath, XTCmarkovEntry> suffixPaths = null;
	/**
	 * Starts with comp 0 and is placed in the table only by suffixStar or by decoding.
	 */
	public XTCmarkovEntry starPath = null;
	
	public MarkovCompressionMethod method = MarkovCompressionMethod.full;
	
	public XTCmarkovTupleTable(int pathSize) {
		this.level = pathSize;
		this.suffixPaths = new Hashtable<XTCmarkovPath, XTCmarkovEntry>();
		this.starPath = new XTCmarkovEntry(this.level);
	}

	public static XTCmarkovTupleTable fromByteArray(byte[] data) throws Exception {
		return new XTCmarkovTupleTable(data);
	}
	
	public XTCmarkovTupleTable(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		this.level = dis.readByte() & 0xff;
		float c = dis.readFloat();
		this.starPath = new XTCmarkovEntry(this.level, c);
		// Five header bytes precede fixed-size entries; at level 2 each entry takes 8 bytes, so 29
		// bytes hold 3 entries.
		int nEntries = (data.length - 5)/((this.level * 2) + 4);
		int entrySize = ((this.level * 2) + 4);
		this.suffixPaths = new Hashtable<XTCmarkovPath, XTCmarkovEntry>();
		byte[] buffer = new byte[entrySize];
		int i;
		for (i=0; i<nEntries; i++) {
			dis.read(buffer);
			XTCmarkovEntry e = new XTCmarkovEntry(buffer);
			// Suffix entries are indexed by their prefix so that getCardinality can find them from
			// a missing path.
			if (e.suffix) {
				this.suffixPaths.put(e.path.removeLast(), e);
			}
			this.put(e.path, e);
		}
		this.put(this.starPath.path, this.starPath);
	}
	

	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(this.level & 0xff);
			// A star entry with no merges has its card written as is; otherwise the average is
			// written, matching what getCardinality returns.
			dos.writeFloat(this.starPath.comp == 0 ? (float)this.starPath.card : (float)this.starPath.getCardinality());
			for (XTCmarkovEntry e : this.values()) {
				// The star entry travels in the header, so it is left out here.
				if (!e.star) {
					dos.write(e.toByteArray());
				}
			}
			baos.flush();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Falls back to the suffix entry of the path's prefix, then to the star entry.
	 */
	public double getCardinality(XTCmarkovPath p) {
		XTCmarkovEntry en = this.get(p);
		if (en == null) {
			if (this.method == MarkovCompressionMethod.no_star) {
				return 0;
			}
			// Example: a missing [3,5] is answered by the entry [3,0] stored under [3].
			en = this.suffixPaths.get(p.removeLast());
			if (en == null) {
				en = this.starPath;
			}
		}
		// comp can be 0 for a star entry that never received merges; its card is then used as is.
		if (en.comp == 0) {
			return en.card;
		}
		return en.card / en.comp;
	}
	
	/**
	 * A new entry starts at card 0 with comp 1, so repeated hits on one path add up; hits of 4 and
	 * 6 give 10.
	 */
	public void hit(XTCmarkovPath p, int c) {
		XTCmarkovEntry n = this.get(p);
		if (n == null) {
			n = new XTCmarkovEntry(p);
			this.put(p, n);
		}
		n.card += (double)c;
	}
	
	public void print() {
		System.out.printf("=====================\n\n");
		for (XTCmarkovEntry e : this.values()) {
			System.out.printf("%s\n", e.toString());
		}
		System.out.printf("=====================\n\n");
	}
	
	public void resumee() {
		System.out.printf("\n[PATHSIZE = %d]================\n", this.level);
		System.out.printf("%d entradas\n", this.size());
		System.out.printf("%d bytes\n", this.size() * (4 + (this.level * 2)));
		System.out.printf("%d entradas-*\n", this.suffixPaths.size());
		System.out.printf("*-* com %d entradas\n", this.starPath.comp);
	}
	
	/**
	 * Keeps only the budget entries with the highest cardinality.
	 * 
	 * @param budget
	 */
	public void noStar(int budget) {
		ArrayList<XTCmarkovEntry> entries = new ArrayList<XTCmarkovEntry>(this.values());
		// Ascending order puts the smallest cards first, so removing from the front keeps the
		// largest ones.
		Collections.sort(entries);
		while (budget < entries.size()) {
			entries.remove(0);
		}
		this.clear();
		for (XTCmarkovEntry e : entries) {
			this.put(e.path, e);
		}
		this.method = MarkovCompressionMethod.no_star;
	}
	
	/**
	 * Merges low-cardinality entries into suffix and star entries until the budget is met.
	 * 
	 * @param budget
	 */
	public void suffixStar(int budget) {
		// Holds the first removed entry seen for each prefix until a second entry with that prefix
		// arrives.
		Hashtable<XTCmarkovPath, XTCmarkovEntry> sf = 
				new Hashtable<XTCmarkovPath, XTCmarkovEntry>();
		ArrayList<XTCmarkovEntry> entries = new ArrayList<>(this.values());
		Collections.sort(entries);
		int nMarkeds = 0;
		// Keeps removing the lowest-card entry while the remaining entries plus suffix entries,
		// minus the marked ones, exceed the budget.
		while (budget < entries.size() + this.suffixPaths.size() - nMarkeds) {
			XTCmarkovEntry en = entries.remove(0);
			this.remove(en.path);
			// Paths of length 1 have no prefix, so they fold straight into the star entry.
			if (this.level == 1) {
				this.starPath.coalesce(en);
			} else if (en.star || en.suffix) {
				// Already merged entries cannot merge further. Marking sends them to the star
				// entry at the end, unless they absorb another entry first.
				en.marked = true;
				nMarkeds++;
			} else {
				XTCmarkovPath pre = en.path.removeLast();
				XTCmarkovEntry pr = this.suffixPaths.get(pre);
				if (pr != null) {
					pr.coalesce(en);
					if (pr.marked) {
						pr.marked = false;
						nMarkeds--;
					}
					entries.remove(pr);
					// binarySearch returns -(insertion point)-1 when the entry is absent, so the
					// absolute value minus one is the insertion point; -3 gives index 2.
					int l = Math.abs(Collections.binarySearch(entries, pr));
					entries.add((l-1) >= 0 ? l-1 : 0, pr);
				} else {
					XTCmarkovEntry ps = sf.get(pre);
					if (ps != null) {
						// The second entry with this prefix turns the first into a prefix/0 entry,
						// which moves from sf to suffixPaths and back into the sorted list.
						ps.coalescePrefix(en);
						this.suffixPaths.put(pre, ps);
					    int l = Math.abs(Collections.binarySearch(entries, ps));
						sf.remove(pre);
						if (l < entries.size()) {
							entries.add(l, ps);
						} else {
							entries.add(ps);
						}
					} else {
						sf.put(pre, en);
					}
				}
			}
		}
		this.clear();
		// Lone entries left in sf never formed a suffix entry, so they join the star entry.
		for (XTCmarkovEntry e : sf.values()) {
			this.starPath.coalesce(e);
		}
		for (XTCmarkovEntry e : this.suffixPaths.values()) {
			if (e.marked) {
				this.starPath.coalesce(e);
			} else {
				this.put(e.path, e);
			}
		}
		this.put(this.starPath.path, this.starPath);
		for (XTCmarkovEntry e : entries) {
			this.put(e.path, e);
		}
		for (XTCmarkovEntry e : this.values()) {
			this.put(e.path, e);
		}
		this.method = MarkovCompressionMethod.suffix_star;
	}
	
	public void compress(MarkovCompressionMethod method, int budget) {
		// full has no case here, so such a table stays uncompressed.
		switch (method) {
		case suffix_star:
			this.suffixStar(budget);
			break;
		case no_star:
			this.noStar(budget);
			break;
		}
	}
	
	public void view(PrintWriter writer, XTCtransaction ctaSession,
			Locator lo, DBServices dbSvc) throws XTCexception {
		writer.printf("level %d, entradas %d", this.level, this.size()); 
		for (XTCmarkovEntry en : this.values()) {
			writer.println(en.inspect(ctaSession, lo, dbSvc));
		}
	}

}
