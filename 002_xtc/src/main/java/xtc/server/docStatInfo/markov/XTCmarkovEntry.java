/*
 * Holds one fixed-length path of vocabulary ids with a summed cardinality card and a count comp of
 * entries merged into it, so getCardinality returns their average. coalesce adds another entry's
 * totals, and coalescePrefix also turns the path into its prefix followed by a 0 id. An id of 0
 * works as a wildcard: an all-zero path is a star entry, and a path with any 0 is a suffix entry.
 * The byte form is the path's shorts followed by the averaged cardinality as a float.
 */
package xtc.server.docStatInfo.markov;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class XTCmarkovEntry implements Comparable<XTCmarkovEntry>, Serializable {

	private static final long serialVersionUID = 1L;

	public static XTCmarkovEntry fromByteArray(byte[] data) throws Exception {
		return new XTCmarkovEntry(data);
	}
	
	public XTCmarkovEntry(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		// The trailing float takes 4 bytes and each id takes 2, so a 10-byte array yields 3 ids.
		int pathSize = (data.length - 4) / 2;
		this.path = new XTCmarkovPath();
		int i;
		for (i=0; i<pathSize; i++) {
			this.path.add(dis.readShort());
		}
		this.card = dis.readFloat();
		// The stored float is already an average, so a single merge count reproduces it.
		this.comp = 1;
		this.star = this.path.isStar();
		this.suffix = this.path.isSuffix();
	}
	
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (Short v : this.path) {
				dos.writeShort(v & 0xffff);
			}
			dos.writeFloat((float)this.getCardinality());
			baos.flush();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	public String toString() {
		return String.format("%s -> %f / %d", path, card, comp);
	}
	
	public int compareTo(XTCmarkovEntry xme) {
		// Orders by raw card, not the average; the difference is truncated to an int, so cards
		// less than 1 apart compare as equal.
		return (int)(this.card - xme.card);
	}
	
	public XTCmarkovPath path = null;
	
	public double card = (double)0;
	public int comp = 1;
	public boolean marked = false;
	public boolean suffix = false;

	public double getCardinality() {
		return card / (double)comp;
	}
	
	public short getVocid() {
		return 0;
	}
	
	public boolean star = false;
	public boolean isLeaf() {return false;}
	public double getCardinality(short vocid, int level) {
		return 0;
	}

	public boolean isRoot() {
		return false;
	}
	
	public XTCmarkovEntry(int size, double card) {
		this(size);
		this.card = card;
		this.comp = 1;
		this.star = true;
		this.suffix = false;
	}
	
	/**
	 * Builds an all-zero star path of the given length with comp 0, meaning nothing has been
	 * merged into it yet.
	 */
	public XTCmarkovEntry(int size) {
		this.path = new XTCmarkovPath();
		int i;
		for (i=0; i<size; i++) {
			this.path.add((short)0);
		}
		this.comp = 0;
		this.star = true;
		this.suffix = false;
	}

	public XTCmarkovEntry(XTCmarkovPath path) {
		this.path = path;
		this.star = false;
		this.suffix = false;
	}
	
	/**
	 * Example: merging into [3,5] sums the totals and leaves the path [3,0].
	 */
	public void coalescePrefix(XTCmarkovEntry c) {
		this.coalesce(c);
		this.path.remove(this.path.size()-1);
		this.path.add((short)0);
		this.star = false;
		this.suffix = true;
	}
	
	public void coalesce(XTCmarkovEntry c) {
		this.comp += c.comp;
		this.card += c.card;
	}
	
	public String inspect(XTCtransaction ctaSession, Locator lo, DBServices dbSvc) throws XTCexception {
		return String.format("%s -> %f / %d M=%s", path.toString(ctaSession, lo, dbSvc), card, comp, marked);
	}
	
}
