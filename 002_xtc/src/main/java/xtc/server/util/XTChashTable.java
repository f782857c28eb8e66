/*
 * Maps byte-array keys to int values in a fixed-size open-addressing table with linear probing;
 * put, get and pop are synchronized, and each finds its slot through getPos. maxOverflowSteps
 * records, per home slot, the farthest distance any key from that slot was placed, so a lookup
 * probes exactly that many extra slots instead of stopping at the first empty one. Removal just
 * nulls the slot, which keeps lookups working because probing passes over empty slots within the
 * bound.
 */
package xtc.server.util;

import xtc.server.XTCexception;

public class XTChashTable implements IXTCHashTable {

	private String name = "";
	
	private int numberOfElements = 0;
	
	private int maxElements = 0;
	
	private byte[][] keys = null;
	
	private int[] values = null;
	
	/**
	 * Indexed by home slot; it only grows, except when pop clears it on an empty table.
	 */
	private int[] maxOverflowSteps = null;
	
	/**
	 * Counts how often the table has become empty; the bounds are cleared the 101st time.
	 */
	private int resetOverflowStepsCount = 0;
	private int resetOverflowStepsCountInterval = 100;
	
	public XTChashTable(String name, int maxElements) {
		super();
		
		this.name = name;
		this.numberOfElements = 0;
		this.maxElements = maxElements;
		
		// Capacity is fixed; getHashPos reduces modulo this length, so maxElements must be
		// positive.
		this.keys = new byte[maxElements][];
		this.values  = new int[maxElements];
		
		this.maxOverflowSteps = new int[maxElements];
		
		for(int i = 0; i < this.keys.length; i++) {
			this.keys[i] = null;
			// -1 marks the value of an empty slot and is what pop returns for one.
			this.values[i] = -1;
			this.maxOverflowSteps[i] = 0;
		}
	}
	
	public synchronized void put(byte[] key, int value) throws XTCexception {
		if(this.numberOfElements == this.maxElements) {
			XTCdiagMgr.addException(22, 1, "Hashtable " + this.name + " full, max elements " + this.maxElements + " reached.");
		}
		
		// An equal key reuses its slot, so a second put overwrites the value.
		int pos = this.getPos(key, true);
		this.values[pos] = value;
	}
	
	public synchronized int get(byte[] key) throws XTCexception {
		int pos = this.getPos(key, false);
		return this.values[pos];
	}
	
	/**
	 * A missing key makes getPos throw, so this never reaches the -1 case.
	 */
	public synchronized int pop(byte[] key) throws XTCexception {
		int pos = this.getPos(key, false);
		return pop(pos);
	}
	
	private synchronized int pop(int pos) {
		if(this.keys[pos] == null) {
			return -1;
		}
		
		int removedValue = this.values[pos];
		
		this.keys[pos] = null;
		this.values[pos] = -1;
		
		numberOfElements--;
		
		// Clearing the bounds is only correct with no key stored, since then no key sits beyond
		// its home slot.
		if(numberOfElements == 0) {
			this.resetOverflowStepsCount++;
			if(this.resetOverflowStepsCount > this.resetOverflowStepsCountInterval) {
				for(int step = 0; step < keys.length; step++) {
					this.maxOverflowSteps[step] = 0;
				}
				this.resetOverflowStepsCount = 0;
			}
		}
		return removedValue;
	}
	
	private int getPos(byte[] key, boolean create) throws XTCexception {
		int hashPos, startPos, step;
		
		if(key == null) {
			throw new XTCexception("XTChashTable [getPos]: " +
								  "Invalid key " + key + " to get pos in hashtable " +
								  this.name + "."
				);
		}
		
		hashPos = this.getHashPos(key);
		step = 0;
		startPos = hashPos;
		// linear probing, bounded by the longest overflow chain seen for this hash position
		do {
			// The do-while checks bound+1 slots, wrapping at the end; a bound of 2 checks home,
			// home+1 and home+2.
			if(this.keys[hashPos] != null &&
			   XTCcalc.compare(this.keys[hashPos], key, 3) == 0) {
				return hashPos;
			}
			
			hashPos = (hashPos + 1) % this.keys.length;
			step++;
		} while(step <= (this.maxOverflowSteps[startPos]));
		
		// Insertion restarts at the home slot and takes the first empty one; its distance newSteps
		// widens the bound if it is larger.
		if(create) {
			hashPos = this.getHashPos(key);
			int newSteps = 0;
			while(this.keys[hashPos] != null) {
				hashPos = (hashPos + 1) % this.keys.length;
				newSteps++;
				if(hashPos == startPos) {
					XTCdiagMgr.addException(22, 1, "Hashtable " + this.name + " full, max elements " + this.maxElements + " reached.");
				}
			}
			
			// Stores a copy, so later changes to the caller's array cannot move the key.
			this.keys[hashPos] = new byte[key.length];
			System.arraycopy(key, 0, this.keys[hashPos], 0, key.length);
			
			if(this.maxOverflowSteps[startPos] < newSteps) {
				this.maxOverflowSteps[startPos] = newSteps;
			}
			
			numberOfElements++;
			
			return hashPos;
		}

		throw new XTCexception("XTChashTable [getPos]: " +
				  "Key " + key + " in hashtable " +
				  this.name + " not found."
		);
	}

	private int getHashPos(byte[] key) {
		int hash = 0;
		for(int idx = 0; idx < key.length; idx++) {
			// Adds each byte's absolute value times 29 times (position+1), reducing at each step
			// so the result stays within [0, length). For key {1,2} with 100 slots: 29, then
			// (29+116)%100 = 45. An empty key hashes to 0.
			hash = (hash+ ((key[idx]<0)?(key[idx]*-1):key[idx]) * 29 * (idx+1)) % this.keys.length;
		}
		
		return hash;
	}
	
	public String toString() {
		String s = "[XTChashTable " + this.name + ": TODO content";
		s += "]";
		return s;
	}
}
