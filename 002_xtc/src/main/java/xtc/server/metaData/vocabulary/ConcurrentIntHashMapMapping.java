package xtc.server.metaData.vocabulary;

import java.util.concurrent.atomic.AtomicInteger;

import xtc.server.util.ConcurrentIntKeyHashMap;
import xtc.server.util.ConcurrentIntValueHashMap;
import xtc.server.util.XTCcalc;

/**
 * This class implements the mapping vocID -> String.
 * It may also be used for String lookup and translation. 
 */
public class ConcurrentIntHashMapMapping implements VocIDMapping {

	// mapping: String -> VocID
	private ConcurrentIntValueHashMap<String> mapping;
	// mapping: VocID -> String
	private ConcurrentIntKeyHashMap<String> reverseMapping;
	// next vocID to be assigned
	private AtomicInteger vocIDCounter = new AtomicInteger(); 
	/**
	 * Counts only strings this instance assigned an ID to; kept apart from vocIDCounter so size()
	 * reads one number without scanning either map.
	 */
	private AtomicInteger mapped = new AtomicInteger(0);
	
	/**
	 * Constructs a {@link ConcurrentIntHashMapMapping} object.
	 * @param initialCapacity
	 */
	public ConcurrentIntHashMapMapping(int initialCapacity) {
		// Both maps start with the same capacity because every added string puts exactly one entry
		// into each.
		mapping = new ConcurrentIntValueHashMap<String>(initialCapacity);
		reverseMapping = new ConcurrentIntKeyHashMap<String>(initialCapacity);
	}

	/**
	 * Resolve a vocID according to this {@link ConcurrentIntHashMapMapping}.
	 * @param vocID
	 * @return  vocabulary string
	 */
	@Override
	public String resolve(int vocID) {
		return reverseMapping.get(vocID);
	}
	
	/**
	 * Passes whatever resolve would return, including a missing entry, straight to
	 * XTCcalc.getBytes.
	 */
	@Override
	public byte[] resolveByteArray(int vocID) {
		return XTCcalc.getBytes(reverseMapping.get(vocID));
	}
	
	/**
	 * Translate a String object to its existing vocID.
	 * @param vocabularyString
	 * @return the vocID, or -1 if the string is not mapped
	 */
	@Override
	public int translate(String vocabularyString) {
		int vocID = mapping.get(vocabularyString);
		return vocID == Integer.MAX_VALUE ? -1 : vocID;
	}

	/**
	 * Maps the given string to a vocID, creating a new one if necessary.
	 * Safe against concurrent additions of the same string.
	 * @param vocabulary
	 * @return the vocID of the string
	 */
	@Override
	public int add(String vocabulary) {
		// Integer.MAX_VALUE in the map is a placeholder meaning another thread has claimed this
		// string but has not yet published its ID.
		int vocID = mapping.get(vocabulary);
		// mapping is a concurrent map
		// see if another thread is just mapping this prefix
		// do a putIfAbsent only if no other thread is currently working with that prefix
		if (vocID == -1 || vocID == Integer.MAX_VALUE) {
			// either not yet mapped or another thread is just working on it
			if (mapping.putIfAbsent(vocabulary, Integer.MAX_VALUE) == -1) {
				// no other thread is working with that prefix - do the mapping
				vocID = vocIDCounter.getAndIncrement();
				// reverse mapping
				reverseMapping.put(vocID, vocabulary);
				// normal mapping - will atomically overwrite a Integer.MAX_VALUE 
				mapping.put(vocabulary, vocID);
				// Counted only after both maps hold the real ID, so size() never includes a
				// placeholder.
				mapped.incrementAndGet();
				
			} else {
				// wait until the other thread has finished the mapping
				do {
					// Spins without sleeping until the claiming thread overwrites the placeholder;
					// if that thread never finishes, this loop never ends.
					vocID =mapping.get(vocabulary);
				} while (vocID == -1 || vocID == Integer.MAX_VALUE);
			}
		}
		return vocID;
	}

	@Override
	public boolean exists(String vocabulary) {
		// A claimed but unfinished string also counts as existing, since its placeholder is not
		// -1.
		return mapping.get(vocabulary) != -1; 
	}

	@Override
	public int translateByteArray(byte[] vocabulary) {
		return translate(XTCcalc.getString(vocabulary));
	}

	@Override
	public int size() {
		return mapped.get();
	}
	
}
