/*
 * Marks which vocids in a contiguous range are present, as flags whose index 0 is startPoint. It
 * is built from a node list (range from the smallest to the largest vocid), as an empty range, or
 * from its byte form. The byte form writes the start point and packs the remaining flags, dropping
 * flag 0, which the decoder restores as set. Two cost estimates, plain packing and a combinatorial
 * code, are compared for reporting.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.VocidComparator;

public class BitField implements Serializable{
	private static final long serialVersionUID = 1L;
	boolean[] bits = null;
	int size = 0;
	int startPoint = 0;
	int endPoint = Short.MAX_VALUE;
	
	public String toString() {
		
		int oc = 0;
		for (boolean b : bits) {
			if (b) {
				oc++;
			}
		}
		
		int naivecost = (int) Math.ceil(this.size/8.0) + 2;
		// Uses the same two costs as serializedLength and names the cheaper one.
		int compcost = (int) Math.ceil(comp((int)Math.ceil(this.size / 8.0) * 8, oc - 1) / 8.0) + 2;
		
		return naivecost < compcost ? "naive" : "compressed";
	}
	
	public BitField(ArrayList<PSNode> params) {
		this.startPoint = Collections.min(params, new VocidComparator()).getVocid();
		this.endPoint = Collections.max(params, new VocidComparator()).getVocid();
		
		// The array holds size + 1 flags, one for each vocid from startPoint to endPoint.
		this.size = (short) (this.endPoint - this.startPoint);
		bits = new boolean[size + 1];

		for (PSNode nd : params) {
			setBit(nd.getVocid(), true);
		}

	}
	
	public BitField(short startPoint, short endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.size = (short) (this.endPoint - this.startPoint);
		bits = new boolean[size + 1];

		for (int i = 0; i < size; i++) {
			bits[i] = false;
		}
	}
	

	public BitField(byte[] bitfield) throws Exception {
		byte[] masks = {
			(byte) (1 << 7), (byte) (1 << 6), (byte) (1 << 5),
			(byte) (1 << 4), (byte) (1 << 3), (byte) (1 << 2),
			(byte) (1 << 1), (byte) (1 << 0)
		};

		ByteArrayInputStream baos = new ByteArrayInputStream(bitfield);
		DataInputStream dos = new DataInputStream(baos);

		ArrayList<Boolean> bfaux = new ArrayList<Boolean>();

		this.startPoint = dos.readShort();
		bfaux.add(true);

		// Each byte after the two-byte start point expands to eight flags, most significant bit
		// first.
		for (int i = 0; i < bitfield.length - 2; i++) {
			byte b = dos.readByte();
			
			for (int j = 0; j < 8; j++) {
				bfaux.add((b & masks[j]) != 0);
			}
		}

		// Trailing padding is stripped so the last set flag fixes endPoint; the leading true stops
		// the loop. E.g. bytes 00 0A 60 decode to start 10, flags 1011, endPoint 13.
		while (!bfaux.get(bfaux.size() - 1)) {
			bfaux.remove(bfaux.size() - 1);
		}

		this.size = (short) (bfaux.size() - 1);
		bits = new boolean[size + 1];

		for (int i = 0; i < bfaux.size(); i++) {
			bits[i] = bfaux.get(i).booleanValue();
		}
		
		this.endPoint = (short) (startPoint + size);
	}

	public byte[] toByteArray() {
		byte[] masks = {
			(byte) (1 << 7), (byte) (1 << 6), (byte) (1 << 5),
			(byte) (1 << 4), (byte) (1 << 3), (byte) (1 << 2),
			(byte) (1 << 1), (byte) (1 << 0)
		};

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Flags 1..size are packed from the top bit of the first byte; flag 0 is skipped because
		// it is the start point, which the node-list constructor always sets.
		byte[] bits = new byte[this.size / 8 + 1];
		for (int i = 0; i < bits.length; i++) {
			bits[i] &= 0x00;
		}
		for (int i = 1; i <= this.size; i++) {
			if (this.bits[i]) {
				bits[(i - 1) / 8] |= masks[(i - 1) % 8];
			}
		}

		try {
			dos.writeShort(this.startPoint);
			dos.write(bits);

			dos.flush();
		} catch (Exception e) {
			
		}

		return baos.toByteArray();
	}
	
	public void setBit(int vocid, boolean bit){
		// A vocid outside the range throws ArrayIndexOutOfBoundsException; contains checks the
		// range first.
		this.bits[vocid-this.startPoint] = bit;
	}
	public boolean getBit(short vocid){
		return this.bits[vocid - this.startPoint];
	}
	
	public String inspect() {
		StringBuilder sb = new StringBuilder();
		sb.append("startPoint: ");
		sb.append(this.startPoint);
		sb.append(" bits:");
		
		for (boolean b : bits) {
			sb.append(b ? 1 : 0);
		}

		
		return sb.toString();
	}
	
	/**
	 * Computes the binomial coefficient C(n,k) exactly with BigInteger and returns its bit length,
	 * the bits needed to name one k-subset of n positions; C(8,2)=28 needs 5 bits.
	 */
	public int comp(int n, int k) {
		BigInteger numerator = BigInteger.valueOf(1);
		BigInteger denomerator = BigInteger.valueOf(1);

		for (int i = 0; i < k; i++) {
			numerator = numerator.multiply(BigInteger.valueOf(n - i));
			denomerator = denomerator.multiply(BigInteger.valueOf(k - i));
		}
		
		return numerator.divide(denomerator).bitLength();
	}

	public int serializedLength() {
		int oc = 0;
		for (boolean b : bits) {
			if (b) {
				oc++;
			}
		}
		
		// An estimate: indexing which padded positions hold the oc-1 set flags after the implied
		// first, against plain packing, each plus two bytes for the start point. toByteArray
		// always writes the plain form.
		int compcost = (int) Math.ceil(comp((int)Math.ceil(this.size / 8.0) * 8, oc - 1) / 8.0) + 2;
		int naivecost =  (int) Math.ceil(this.size / 8.0) + 2;   
		
		return naivecost < compcost ? naivecost : compcost;
	}
	
	
	public boolean contains(short vocid) {
		if (vocid >= startPoint && vocid <= endPoint) {
		return getBit(vocid);
		}
		return false;
	}

}
