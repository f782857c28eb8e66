/*
 * Walks a content index in key order and stops at the first key outside a requested range. One of
 * four constructors fixes the range as strings, ints, longs or doubles, together with inclusive
 * flags. The numeric fields left at -1 tell validEntry which kind of range applies. next advances
 * the underlying iterator and checks each new key. getDeweyID checks the current key before
 * decoding its value into a DeweyID of the locator's document. getContent decodes the key by the
 * index's key type without a range check.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;

public class ContentIndexIteratorImpl implements ContentIndexIterator {

	private final IndexIterator iterator;
	private final Locator locator;

	private final ContentEncoder encoder;
	/**
	 * True until next finds the end or an out-of-range key; after that, next returns false without
	 * moving.
	 */
	private boolean open;
	/**
	 * Keeps close from closing the underlying iterator twice.
	 */
	private boolean closed = false;

	private String minKey = ""; // lexicographical smallest
	private String maxKey = ""; // lexicographical largest

	//Keys in num
	private int minIntKey = -1;
	/**
	 * -1 means unset. validEntry picks its branch from the first pair with a value other than -1,
	 * testing doubles first, then ints, then longs, and falls back to strings.
	 */
	private int maxIntKey = -1;
	private long minLongKey = -1;
	private long maxLongKey = -1;
	private double minDoubleKey = -1.0;
	private double maxDoubleKey = -1.0;
	
	private final boolean includeMin;
	private final boolean includeMax;
	private boolean minReached = false;

	public ContentIndexIteratorImpl(IndexIterator iterator,
			Locator locator, String minKey, String maxKey,
			boolean includeMin, boolean includeMax) throws IndexAccessException {

		this.iterator = iterator;
		this.locator = locator;
		this.open = true;
		this.minKey = minKey;
		this.maxKey = maxKey;
		this.includeMax = includeMax;
		this.includeMin = includeMin;
		this.encoder = new DefaultContentEncoder();
	}
	
	public ContentIndexIteratorImpl(IndexIterator iterator,
			Locator locator, int minKey, int maxKey,
			boolean includeMin, boolean includeMax) throws IndexAccessException {

		this.iterator = iterator;
		this.locator = locator;
		this.open = true;
		this.minIntKey = minKey;
		this.maxIntKey = maxKey;
		this.includeMax = includeMax;
		this.includeMin = includeMin;

		// The encoder's key type only labels it; validEntry and getContent choose the decode
		// method by branch.
		this.encoder = new DefaultContentEncoder(FieldType.INTEGER);
	}

	
	public ContentIndexIteratorImpl(IndexIterator iterator,
			Locator locator, long minKey, long maxKey,
			boolean includeMin, boolean includeMax) throws IndexAccessException {

		this.iterator = iterator;
		this.locator = locator;
		this.open = true;
		this.minLongKey = minKey;
		this.maxLongKey = maxKey;
		this.includeMax = includeMax;
		this.includeMin = includeMin;

		this.encoder = new DefaultContentEncoder(FieldType.LONG);
	}

	
	public ContentIndexIteratorImpl(IndexIterator iterator,
			Locator locator, double minKey, double maxKey,
			boolean includeMin, boolean includeMax) throws IndexAccessException {

		this.iterator = iterator;
		this.locator = locator;
		this.open = true;
		this.minDoubleKey = minKey;
		this.maxDoubleKey = maxKey;
		this.includeMax = includeMax;
		this.includeMin = includeMin;

		this.encoder = new DefaultContentEncoder(FieldType.DOUBLE);
	}
	
	public void close() throws IndexAccessException {
		if (!closed) {
			closed = true;
			open = false;
			if (iterator != null) iterator.close();
		}
	}

	/**
	 * @return A string representation of the content of the iterator object, 
	 * 			if the underlying iterator object is not null.
	 * @see xtc.server.accessSvc.idxMgr.content.ContentIndexIterator#getContent()
	 */
	public String getContent() throws IndexAccessException {
		if (iterator != null && iterator.getKey() != null) {
			FieldType keyType = iterator.getKeyType();
			// String decoding is the default, kept when the index reports no key type or one not
			// listed below.
			String content = encoder.decodeContent(iterator.getKey());
			if (keyType != null) {
				switch (keyType) {
				case INTEGER:
					content = String.valueOf(encoder.decodeIntContent(iterator.getKey()));
					break;
				case STRING:
					content = encoder.decodeContent(iterator.getKey());
					break;
				case DOUBLE:
					content = String.valueOf(encoder.decodeDoubleContent(iterator.getKey()));
					break;
				case LONG:
					content = String.valueOf(encoder.decodeLongContent(iterator.getKey()));
				}
			}
			return content;
		}
		return null;
	}

	public XTCdeweyID getDeweyID() throws IndexAccessException {
		// The entry the index was opened on is checked against the range like the following ones.
		if (iterator != null && iterator.getKey() != null && validEntry(iterator.getKey()))
			return encoder.decodeDeweyID(locator.getID(), iterator.getValue());
		return null;
	}

	public boolean next() throws IndexAccessException {
		if (iterator != null) {
			// Any invalid key, below the minimum as well as above the maximum, ends the iteration
			// for good.
			if (open && iterator.next()  && validEntry(iterator.getKey())) {
				return true;
			}
			open = false;
		}
		
		return false;
	}
	
	private boolean validEntry(byte[] key) {
		if (minDoubleKey != -1.0 || maxDoubleKey != -1.0) {
			double dKey = encoder.decodeDoubleContent(key);
			int minCmp = Double.compare(minDoubleKey, dKey);
			int maxCmp = Double.compare(maxDoubleKey, dKey);
			
			// Double.compare(min, key) < 0 means the key is above min. E.g. range 1.5 to 3.0 with
			// includeMin true and includeMax false accepts 1.5 (minCmp 0) and rejects 3.0 (maxCmp
			// 0).
			boolean validMin = minCmp == 0 && includeMin || minCmp < 0;
			boolean validMax = maxCmp == 0 && includeMax || maxCmp > 0;

			return validMax && validMin;
		} else if (minIntKey != -1 || maxIntKey != -1) {
			// Same rules for ints, e.g. min 10 and max 20, both inclusive: 10 and 20 pass and 21
			// fails. A bound left at -1 is still compared as -1.
			int iKey = encoder.decodeIntContent(key);
			
			boolean validMin = iKey == minIntKey && includeMin || iKey > minIntKey;
			boolean validMax = iKey == maxIntKey && includeMax || iKey < maxIntKey;

			return validMax && validMin;
		} else if ((minLongKey != -1 || maxLongKey != -1)) {
			long lKey = encoder.decodeLongContent(key);
			
			boolean validMin = lKey == minLongKey && includeMin || lKey > minLongKey;
			boolean validMax = lKey == maxLongKey && includeMax || lKey < maxLongKey;

			return validMax && validMin;
		} else {
			String sKey = encoder.decodeContent(key);
			//lexicographical comparison
			int minCmp = minKey != null ? minKey.compareTo(sKey) : -1;
			int maxCmp = maxKey != null ? maxKey.compareTo(sKey) : 1;

			boolean validMin = minCmp == 0 && includeMin || minCmp < 0;
			boolean validMax = maxCmp == 0 && includeMax || maxCmp > 0;

			return validMax && validMin;
		}
	}

}
