/*
 * A sort record holding private copies of a key and an optional value, plus next and last links
 * that SimpleList uses to chain records. Ordering is either raw byte order through compareTo or
 * field-type order through compareDeepTo.
 */
package xtc.server.util.XTCSort;

import xtc.server.accessSvc.index.FieldType;

public class XTCsortItem implements Comparable<XTCsortItem> {

	final byte[] key;

	final byte[] value;

	/**
	 * Set by the owning list; null at either end of the chain.
	 */
	XTCsortItem next = null;

	XTCsortItem last = null;

	public XTCsortItem(final byte[] key) {
		super();
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
		value = null;
	}

	public XTCsortItem(final XTCsortItem in) {
		super();
		this.key = new byte[in.key.length];
		if (in.value != null) {
			value = new byte[in.value.length];
			System.arraycopy(in.value, 0, value, 0, value.length);
		} else {
			value = null;
		}
		System.arraycopy(in.key, 0, this.key, 0, key.length);
	}

	public XTCsortItem(final byte[] key, final byte[] value) {
		super();
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
		this.value = new byte[value.length];
		System.arraycopy(value, 0, this.value, 0, value.length);
	}

	/**
	 * A key of 4 bytes with a value of 6 bytes gives 12; with no value, 6.
	 */
	public int getSize() {
		if (value != null) {
			return (key.length + value.length + 2);
		} else {
			return (key.length + 2);
		}
	}

	/**
	 * Compares the keys byte by byte as signed bytes, so 0x80 sorts before 0x01. When one key is a
	 * prefix of the other, the shorter one is smaller, so {1,2} sorts before {1,2,3}.
	 */
	public int compareTo(final XTCsortItem item) {
		final int length = (key.length <= item.key.length) ? key.length
				: item.key.length;

		for (int idx = 0; idx < length; idx++) {
			if (key[idx] < item.key[idx]) {
				return -1;
			} else if (key[idx] > item.key[idx]) {
				return 1;
			}
		}

		if (key.length > length) {
			return 1;
		} else if (length < item.key.length) {
			return -1;
		}
		return 0;
	}

	public int compareTo(final XTCsortItem item, final FieldType ft) {
		return ft.compare(getKey(), item.getKey());
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * Compares keys by keyType first. Values are compared only on a key tie with a non-null
	 * valueType.
	 */
	public int compareDeepTo(XTCsortItem item2add,	final FieldType keyType2Compare, final FieldType valueType2Compare) {
		if(valueType2Compare == null) return compareTo(item2add, keyType2Compare);
		
		int compResult = compareTo(item2add, keyType2Compare);
		if(compResult == 0) {
			return valueType2Compare.compare(getValue(), item2add.getValue());
		} else {
			return compResult;
		}
	}
}
