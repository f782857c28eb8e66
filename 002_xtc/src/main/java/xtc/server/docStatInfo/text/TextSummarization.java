/*
 * Wraps a TypedWordFrequency and keeps running totals as text is added. Summarization, frequency
 * lookup and byte conversion are passed on to that wrapped object. It also offers two static
 * helpers, which return a map's entries sorted ascending by value or by key; FrequencyDistribution
 * uses the value sort. Built from bytes, only wordFreq is set and the counters stay 0.
 */
package xtc.server.docStatInfo.text;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import xtc.server.XTCexception;

public class TextSummarization implements Serializable {
	private static final long serialVersionUID = 1L;

	private int accumulatedFreq = 0;
	private double averageFreq = 0; // accumulated freq / total count
	private int distinctEntries = 0;

	public TypedWordFrequency wordFreq = null;
	
	public TextSummarization(){
		wordFreq = new TypedWordFrequency();
	}
	
	public void addText(String txt) throws XTCexception {
		wordFreq.addTextOccurrence(txt);

		// accumulatedFreq counts addText calls, while getTotalCount counts the distinct tokens
		// seen. For example, after addText("a b") and then addText("a"), the values are 2 and 2,
		// so averageFreq is 1.0.
		accumulatedFreq++;
		averageFreq = (double)accumulatedFreq / (double)wordFreq.getTotalCount();
		// The check runs after the text has already been added. It looks up the whole string as a
		// single key.
		if (!wordFreq.containsKey(txt)) distinctEntries++; 
	}
		
	public double getAverageFreq(){ return averageFreq; }
	
	public double getFrequency(String context){
		return wordFreq.getFrequency(context);
	}

	public void generateSummarization(boolean includeExactPart){
		wordFreq.generateSummarization(includeExactPart);
	}
	
	public byte[] toByteArray() throws IOException, XTCexception{
		return wordFreq.toByteArray();
	}

	public TextSummarization(byte[] data) throws IOException {
		wordFreq = new TypedWordFrequency(data);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V extends Comparable<V>> ArrayList<Map.Entry<K, V>> sortMapByValue(Map<K, V> map) {
		Set set = map.entrySet();
		Map.Entry<K,V>[] entries = (Map.Entry<K,V>[]) set.toArray(new Map.Entry[set.size()]);
		Arrays.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Map.Entry<K,V>) o1).getValue().compareTo(((Map.Entry<K,V>) o2).getValue());
			}
		});
		return new ArrayList<Map.Entry<K,V>>(Arrays.asList(entries));
	}

	@SuppressWarnings("unchecked")
	public static <K extends Comparable<K>, V> ArrayList<Map.Entry<K, V>> sortMapByKey(Map<K, V> map) {
		Set set = map.entrySet();
		Map.Entry<K,V>[] entries = (Map.Entry<K,V>[]) set.toArray(new Map.Entry[set.size()]);
		Arrays.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Map.Entry<K,V>) o1).getKey().compareTo(((Map.Entry<K,V>) o2).getKey());
			}
		});
		return new ArrayList<Map.Entry<K,V>>(Arrays.asList(entries));
	}

	public int getAccumulatedFreq() {
		return accumulatedFreq;
	}

}
