package xtc.server.util;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Bloom filter over byte array keys: {@link #hasKey(byte[])} is true for every key put, and may be
 * true for others. Its text form ({@link #toString()}) is 4 hex digits of the hash count, 4 hex
 * digits of the bit count and then one character '0' or '1' per bit; {@link #XTCbloomFilter(String)}
 * reads it back.
 */
public class XTCbloomFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_BITS = 1024;

	private static final int DEFAULT_HASHES = 3;

	private final int numBits;

	private final int numHashes;

	private final BitSet bits;

	public XTCbloomFilter() {
		numBits = DEFAULT_BITS;
		numHashes = DEFAULT_HASHES;
		// The BitSet size is only a hint; index keeps every bit below numBits.
		bits = new BitSet(numBits);
	}

	/**
	 * Rebuilds a filter from the text form of {@link #toString()}.
	 */
	public XTCbloomFilter(String s) {
		// The text form holds each count in 4 hex digits, so only values up to 65535 read back.
		numHashes = Integer.parseInt(s.substring(0, 4), 16);
		numBits = Integer.parseInt(s.substring(4, 8), 16);
		bits = new BitSet(numBits);
		// The string must hold 8 + numBits characters; any character other than '1' leaves the bit
		// unset.
		for (int i = 0; i < numBits; i++) {
			if (s.charAt(8 + i) == '1') {
				bits.set(i);
			}
		}
	}

	public void put(byte[] key) {
		int h1 = hash1(key);
		int h2 = hash2(key);
		// Double hashing: probe i sets bit (h1 + i * h2) mod numBits.
		for (int i = 0; i < numHashes; i++) {
			bits.set(index(h1, h2, i));
		}
	}

	public boolean hasKey(byte[] key) {
		int h1 = hash1(key);
		int h2 = hash2(key);
		for (int i = 0; i < numHashes; i++) {
			// One clear bit proves the key was never put.
			if (!bits.get(index(h1, h2, i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(8 + numBits);
		sb.append(String.format("%04x%04x", numHashes, numBits));
		for (int i = 0; i < numBits; i++) {
			sb.append(bits.get(i) ? '1' : '0');
		}
		return sb.toString();
	}

	private int index(int h1, int h2, int i) {
		// floorMod keeps the index in 0..numBits-1 even when h1 + i * h2 overflows to a negative
		// number; floorMod(-5, 1024) is 1019.
		return Math.floorMod(h1 + i * h2, numBits);
	}

	private static int hash1(byte[] key) {
		int h = 1;
		for (byte b : key) {
			// & 0xFF makes each byte count as 0 to 255, not as a signed value.
			h = 31 * h + (b & 0xFF);
		}
		return h;
	}

	/** FNV-1a, odd so that the probe steps differ */
	private static int hash2(byte[] key) {
		int h = 0x811C9DC5;
		for (byte b : key) {
			h ^= (b & 0xFF);
			h *= 0x01000193;
		}
		// Forced odd so the probe step is never 0.
		return h | 1;
	}
}
