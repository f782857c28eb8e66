/*
 * Groups the keys of a count table into buckets that share the same count, one FrequencyGroup per
 * distinct count, in the ascending order that sortMapByValue returns. The constructor walks the
 * sorted entries once and opens a new bucket each time the count changes. view prints the buckets
 * numbered from 1.
 */
package xtc.server.docStatInfo.statistics;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import xtc.server.docStatInfo.text.TextSummarization;

public class FrequencyDistribution<T> extends ArrayList<FrequencyGroup<T>> implements Serializable  {
	public FrequencyDistribution(Hashtable<T, Integer> allOccurences){
		ArrayList<Map.Entry<T,Integer>> sortedFreq = TextSummarization.sortMapByValue(allOccurences);
		
		// The -1 sentinel means no bucket is open yet, so the first change of count does not add
		// an empty bucket.
		int nextExpectedFrequency = -1;
		FrequencyGroup<T> nextBucket = null;
		for (Map.Entry<T,Integer> e : sortedFreq){
			int eFreq = e.getValue();
			if (eFreq != nextExpectedFrequency){
				// Entries with a count of 0 or less form a bucket that is never added. For
				// example, {a:1, b:1, c:3} gives two groups: count 1 with a and b, then count 3
				// with c.
				if (nextExpectedFrequency > 0) add(nextBucket);
				nextBucket = new FrequencyGroup<T>(eFreq);
			}
			nextBucket.add(e.getKey());
			nextExpectedFrequency = eFreq;
		}
		// Adds the last open bucket, which the loop never does. An empty table leaves nextBucket
		// null and the list empty.
		if (nextBucket != null && nextExpectedFrequency > 0) add(nextBucket);
	}
	
	public void view(PrintWriter out) {
		int i = 0;
		for (FrequencyGroup<T> b : this)
			out.println("GROUP " + ++i + " \t" + b.toString() );
	}

	
}
