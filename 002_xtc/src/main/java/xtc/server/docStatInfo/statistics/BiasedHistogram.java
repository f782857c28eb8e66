/*
 * Estimates per-vocid cardinalities for a list of PSNode entries. The entry with the largest
 * cardinality is kept exactly in a singleton bucket. The rest, ordered by vocid, are poured into
 * equal-capacity buckets, and a node that spills over makes neighbouring buckets share a vocid. A
 * BitField records which vocids are present, so a lookup tests the singleton, then the bit field,
 * then sums the heights of the buckets covering the vocid. The byte form stores only the bucket
 * count, singleton, total cardinality, bucket end points and bit field, and the byte-array
 * constructor rebuilds the rest from these.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.ps.XTCpsUpsHistogram;

public class BiasedHistogram implements XTCpsUpsHistogram {
	
	private static final long serialVersionUID = 1L;
	ArrayList<Bucket> bucketList = null;
	/**
	 * totalCard is the summed cardinality of the non-singleton nodes; stdHeight is the capacity of
	 * every bucket but the last, and rest is the last bucket's height, set to stdHeight when the
	 * division is exact.
	 */
	int totalCard, stdHeight, rest;
	double idealFraction = 0.0;	//ratio of nodes to the summed vocid width of the buckets
	BitField bitField = null;	//bit-string marking the vocids of the nodes held in the histogram
	SingletonBucket singletonBucket = null;		//the node with highest freq is the SingletonBucket
	public final byte type = 0x14;
	
	
	@Override
	public byte getType() {
		return type;
	}

	public String toString() {
		return String.format("HIST(SB(%s) %d * %d + %d) BUCKETS(%s) BitField= %s ", singletonBucket.toString(), bucketList.size(), stdHeight, rest, bucketList.toString(), bitField);
		
	}
	
	@Override
	public double getCardByStringElement(String element) {

		return 0.0;
	}

	@Override
	public double getCardByVocid(int vocid) {
		// The int is narrowed to short, so only vocids in the short range keep their value.
		return getCardByVocid((short)vocid);
	}

	// sums the portions of the consecutive buckets whose range covers the vocid
	@Override
	public double getCardByVocid(short vocid) {
		double card = 0.0;
		boolean x = false;
		// The singleton node is answered from its own stored cardinality before any bucket is
		// consulted.
		if (singletonBucket.vocid == vocid) {
			return singletonBucket.cardinality;
		}
		
		// Vocids absent from the bit field return 0.0 without scanning any bucket.
		if (bitField.contains(vocid)) {
			for (Bucket b : this.bucketList) {
				if (b.contains(vocid)) {
					card += b.vocidPortion(vocid, this.idealFraction);
					x = true;
				} else {
					// Buckets are ordered by vocid, so the covering buckets are consecutive and
					// the first non-covering one after a match ends the scan; a vocid split over
					// two buckets of height 8 yields 16.
					if (x) {
						return card;
					}
				}
			}
		}
		return card;
	}
	
	/**
	 * the real size of the object when is serialized (objects are almost consisted of nodeID + some time frequency fields)
	 * 
	 */

	public int serializedLength() {
		return toByteArray().length;	//this approach takes data from bitfield, singletonbucket, and buckets(end points)
		
	}
	@Override
	public byte[] toByteArray() {

		// Layout: short bucket count, the singleton's bytes, int total cardinality, one short end
		// point per bucket, then the bit field's bytes; the byte-array constructor reads the same
		// order.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			//encode singletonBucket and number of buckets
			dos.writeShort(bucketList.size());
			dos.write(singletonBucket.toByteArray());
			dos.writeInt(totalCard);
			
			//encode all the regular buckets (store their end points)
			for (Bucket b : bucketList) {

				dos.writeShort(b.endPoint);
			}
			dos.write(bitField.toByteArray());

			dos.flush();
		} catch (Exception e) {
			
		}
		
		
		return baos.toByteArray();
	}
	
	public static BiasedHistogram fromByteArray(byte[] arr) {
		return new BiasedHistogram(arr);
	}
	
	/**
	 * Reads the singleton as exactly six bytes and recomputes stdHeight and rest from totalCard
	 * and the bucket count, so neither value is stored. Each bucket starts at the previous end
	 * point, the first at 0. An exception while reading leaves the fields filled so far.
	 */
	public BiasedHistogram(byte[] arr) {
		
		ByteArrayInputStream baos = new ByteArrayInputStream(arr);
		DataInputStream dis = new DataInputStream(baos);
		
		int w = 0;
		short startPoint = 0;
		
		int buckets = 0;
		try {
			
			//decode singleton bucket and the number of buckets
			buckets = dis.readShort();
			byte[] bufsb = new byte[6];
			dis.read(bufsb);
			singletonBucket = new SingletonBucket(bufsb);
			totalCard = dis.readInt();
			// E.g. totalCard 23 over 3 buckets gives stdHeight 8 and rest 7, so heights 8, 8, 7.
			stdHeight = (int)Math.ceil((double)totalCard/buckets);
			rest = totalCard%stdHeight;
			if (rest == 0) {
				rest = stdHeight;
			}
			
			//decode the serialized output and fill the histogram
			int height = stdHeight;
			short endPoint;
			this.bucketList = new ArrayList<BiasedHistogram.Bucket>();
			
			for (int i = 0; i < buckets; i++ ) {
				
				if (i == (buckets-1)) {
					height = rest;
				}
				
				endPoint =  dis.readShort();
				Bucket bucket = new Bucket(startPoint, endPoint, height);
 				this.bucketList.add(bucket);
				startPoint = bucket.endPoint;
				w += bucket.endPoint - bucket.startPoint;
			}
			
			// The node count is not stored, so it is approximated as twice the bucket count,
			// matching the ceil(n/2) bucket count used when building.
			idealFraction = (double)(buckets*2)/w; 
			// With no bytes left the bit field stays null.
			if (dis.available() == 0) {
				return;
			}
			byte[] bitfield = new byte[dis.available()];
			dis.read(bitfield);
			this.bitField = new BitField(bitfield);
			
		} catch (Exception e) {}
		
		
	}
	
	/*
	 * The node with the highest cardinality becomes the singleton bucket,
	 * the remaining nodes are sorted by vocid and spread over the buckets.
	 */
	public BiasedHistogram(ArrayList<PSNode> params) {
		int w = 0;
		
		
		// Ascending by cardinality, so the last element is the largest; it becomes the singleton
		// and is removed so no bucket counts it.
		Collections.sort(params, new Comparator<PSNode>() {
			public int compare(PSNode ps1, PSNode ps2) {
				return Double.compare(ps1.getCardinality(), ps2.getCardinality()); 
			}
		});
		
		// At least two nodes are needed, since this line and the one after the removal read
		// element 0.
		System.out.println("Node list size :" + params.size() + " First " + params.get(0) + " Last " + params.get(params.size()-1));
		
		this.singletonBucket = new SingletonBucket(params.get(params.size()-1));
		params.remove(params.size()-1);
		
		// Vocid order makes bucket ranges increase, which the early exit in getCardByVocid relies
		// on.
		Collections.sort(params, new Comparator<PSNode>() {
			public int compare(PSNode ps1, PSNode ps2) {
				return ps1.getVocid() - ps2.getVocid(); 
			}
		});
		
		System.out.println("Node list size After Singleton:" + params.size() + " First " + params.get(0) + " Last " + params.get(params.size()-1));
		
		this.bitField = new BitField(params);
		
		int totalCard = 0;
		for (PSNode nd : params) {
			totalCard += nd.getCardinality();
		}
		
		// Two nodes per bucket on average: 5 remaining nodes totalling 23 give 3 buckets,
		// stdHeight 8 and rest 7. A total of 0 makes stdHeight 0 and the modulo throws
		// ArithmeticException.
		int buckets = (int)Math.ceil(params.size()/2.0);
		int stdHeight = (int)Math.ceil((double)totalCard/buckets);
		int rest = totalCard % stdHeight;
		if (rest == 0) {
			rest = stdHeight;
		}
		this.bucketList = new ArrayList<Bucket>();
		
		Bucket bucket = null;
		short endPoint = 0;
		int width = 0;
		
		// A node larger than the open bucket's space fills it and closes it, and the remainder
		// opens a new bucket starting at the same vocid. E.g. stdHeight 8, spaceLeft 3, card 10: 3
		// fit, then 7 go into a new bucket left with 1.
		for (PSNode nd : params) {
			int card = (int)nd.getCardinality();
			
			while(card > 0) {
				if (bucket == null) {
					bucket = new Bucket((short)nd.getVocid(), stdHeight);
					this.bucketList.add(bucket);
				}
				int adddedCards = bucket.addNode((short)nd.getVocid(), card);
				card -= adddedCards;
				if (bucket.spaceLeft <= 0) {
					bucket = null;
					endPoint = (short)nd.getVocid();
				}
				
			}			
		}
		
		this.totalCard = totalCard;
		this.stdHeight = stdHeight;
		this.rest = rest;
		
		for (Bucket b : bucketList) {
			width += b.endPoint - b.startPoint;
			}

		// Ratio of node count to the summed bucket widths; if every bucket spans one vocid the
		// width is 0 and the double division gives Infinity.
		idealFraction = (double) params.size() / width;
	}

	/**
	 * Prints stdHeight, each end point, the serialized bytes in hex, and totalCard split into full
	 * buckets plus the last.
	 */
	public void inspect() {
		System.out.println("---------------------");

		System.out.printf("%11d", stdHeight);
		for (Bucket b : bucketList) {

			System.out.printf(" %5d", b.endPoint);
		}
		System.out.println();

		
		byte[] arr = toByteArray();

		for (byte b : arr) {
			System.out.printf("%02X ", b);
		}

		System.out.println();

		System.out.printf("%d * %d + %d = %d (%d)", stdHeight,
				bucketList.size() - 1, rest, totalCard, bucketList.size());

		System.out.println();
		System.out.println("---------------------");
	}
	
	/**
	 * A vocid range inclusive at both ends with a nominal height; spaceLeft tracks remaining
	 * capacity while building.
	 */
	public class Bucket implements Serializable {
		private static final long serialVersionUID = 1L;
		public short startPoint, endPoint;
		public int height;
		public int spaceLeft;
	
		
		public String toString() {
		return String.format("%d %d", this.startPoint, this.endPoint);
		}

		public Bucket(short startPoint, int height) {
			this.startPoint = startPoint;
			this.height = height;
			this.spaceLeft = height;
		}
		/**
		 * Decoding form: spaceLeft is 0 because no nodes are added after decoding.
		 */
		public Bucket(short startPoint, short endPoint, int height) {
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			this.height = height;
			this.spaceLeft = 0;
		}
		
		public boolean contains(short vocid) {
			return vocid >= startPoint && vocid <= endPoint; 
		}
		
		
		/*
		* the whole bucket height is taken as the portion of any vocid in its range
		*/
		public double vocidPortion(short vocid, double idealFraction) {
			return (double)height;
			
		}
		
		/**
		 * Moves the end point to vocid and returns how much of card fit: all of it, or the old
		 * spaceLeft on overflow, leaving spaceLeft negative. The caller closes the bucket once
		 * spaceLeft is 0 or below.
		 */
		public int addNode(short vocid, int card) {
			
			this.spaceLeft = spaceLeft - card;
			endPoint = vocid;
			if (this.spaceLeft >= 0) {
				return card;
			} else {
				return (card+this.spaceLeft);
			}
		}

	}
	
}
