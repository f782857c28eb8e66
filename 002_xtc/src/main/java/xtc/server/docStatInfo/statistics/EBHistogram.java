/*
 * Summarizes element frequencies by replacing one contiguous run of the ordered frequencies with
 * their mean and keeping every other entry exactly. The constructor orders entries with
 * TextSummarization.sortMapByValue and slides a fixed-length window over the frequencies. It picks
 * the start with the smallest sum of absolute deviations from the window mean. Entries inside
 * become the average bucket, the rest singleton buckets. Lookups check singletons and otherwise
 * return the mean, and the average bucket's elements can be kept as a deflated serialized list.
 */
package xtc.server.docStatInfo.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import xtc.server.docStatInfo.text.TextSummarization;

/*
 * Histogram with singleton buckets for the outlying frequencies and one average bucket
 * whose elements can be kept as a deflated descriptor.
 */

public class EBHistogram <T extends Comparable<T>>  implements Serializable {

	private static final long serialVersionUID = -2763234737790749645L;

	protected ArrayList<SingletonBucket> singletonBuckets = null;
	protected AverageBucket averageBucket = null;
	
	public class AverageBucket implements Serializable {
		private static final long serialVersionUID = 3252262154252705556L;
		
		/**
		 * value is the mean frequency of the average bucket's elements, totalCount how many
		 * elements it holds.
		 */
		private double value = 0;
		private int totalCount = 0;
		
		/*
		 * This zipDescriptor is only consistent if the count never changes...
		 */
		private byte[] zipDescriptor = null; 
		
		public void setValue(double value) {
			this.value = value;
		}
		
		public double getValue() {
			return value;
		}
		
		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}
		
		public int getTotalCount() {
			return totalCount;
		}
		
		/**
		 * Writes the list with Java object serialization through a deflate stream and records its
		 * size as the count; an IOException is printed and the bytes written so far are kept.
		 */
		public void generateZipDescriptor(ArrayList<T> original) {
			ByteArrayOutputStream  bs = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(bs);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(d);
				oos.writeObject(original);
				d.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			zipDescriptor = bs.toByteArray();
			setTotalCount(original.size());
		}
		
		/**
		 * Returns null when no descriptor was generated or when reading fails.
		 */
		public ArrayList<T> getUnzippedDescriptor() {
			ArrayList<T> result = null;
			if(zipDescriptor != null) {

				ByteArrayInputStream si = new ByteArrayInputStream(zipDescriptor);
				InflaterInputStream is = new InflaterInputStream(si);
				ObjectInputStream iis = null;
				
				try {
					iis = new ObjectInputStream(is);
					result = (ArrayList<T>) iis.readObject();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
			}
			return result;
		}
	}
	
	public class SingletonBucket implements Serializable {
		private static final long serialVersionUID = -4898502664862193205L;

		/**
		 * An element paired with its exact frequency.
		 */
		T element = null;
		int freq = 0;

		public SingletonBucket(T e, int f) {
			this.element = e;
			this.freq = f;
		}

		public SingletonBucket(Map.Entry<T, Integer> e) {
			this(e.getKey(), e.getValue().intValue());
		}
	}
	
	public EBHistogram(Hashtable<T, Integer> original, boolean shouldUseDirectDescriptor) {
		// Defaults: at most 10 singletons, about half the elements.
		this(original, 10, 0.5, shouldUseDirectDescriptor);
	}
	
	/*
	 * the fraction parameter needs to be between 0.0 and 1.0, otherwise a single singleton is used
	 */
	protected int calculateSingletonCount(int totalWords, int maxSingletonCount, double fraction) {
		// Fractions outside (0, 1) give one singleton. Otherwise ceil(totalWords * fraction) is
		// capped at the maximum, and a count leaving one element for averaging is raised to leave
		// none. With 10 and 0.5: 7 words give 4, 30 give 10, 3 give 2 then 3.
		int count = 1;
		if(fraction < 1.0 && fraction > 0) {
			count = (int) Math.ceil(totalWords * fraction);
			if(count > maxSingletonCount) {
				count = maxSingletonCount;
			}
			
			if(count == totalWords - 1) {
				count++;
			}
		}
		
		return count;
	}
	
	public EBHistogram(Hashtable<T, Integer> original, int maxSingletonCount, double fraction, boolean shouldUseDirectDescriptor) {

		int numberOfSingletons = calculateSingletonCount(original.size(), maxSingletonCount, fraction);
		int numberOfElementsInAverageBucket = original.size() - numberOfSingletons;
		
		singletonBuckets = new ArrayList<EBHistogram<T>.SingletonBucket>();

		averageBucket = new AverageBucket();
		// first step: sort by value
		ArrayList<Map.Entry<T, Integer>> sortedList = TextSummarization.sortMapByValue(original);
		ArrayList<Integer> sortedFrequencyList = new ArrayList<Integer>();
		for (Map.Entry<T, Integer> e : sortedList) {
			sortedFrequencyList.add(e.getValue());
		}

		//now we find the slice that minimizes the error
		double minDiff = Double.MAX_VALUE;
		int bestInitialIndex = 0;
		
		// Starts run from 0 to numberOfSingletons, so the last index read is the final list
		// element. Strict < keeps the earliest start on ties. An empty window gives a 0/0 mean,
		// NaN, and start 0 wins.
		for (int i = 0; i <= (numberOfSingletons); i++) {
			double localAverage = 0;
			double localDiff = 0;
			for (int j = 0; j < numberOfElementsInAverageBucket; j++) {
				localAverage += sortedFrequencyList.get(i + j);
			}
			localAverage /= ((double) numberOfElementsInAverageBucket);

			for (int k = 0; k < numberOfElementsInAverageBucket; k++) {
				localDiff += Math.abs(sortedFrequencyList.get(i + k) - localAverage);
			}
			if (localDiff < minDiff) {
				minDiff = localDiff;
				bestInitialIndex = i;
				averageBucket.setValue(localAverage);
			}
		}

		//now we place the singletons in the singleton bucket and we create the list for the descriptor
		ArrayList<T> averageBucketUnzippedDescriptor = new ArrayList<T>();
		
		// Entries before and after the chosen window become singletons, in sorted order.
		for(int i = 0 ; i< sortedList.size(); i++) {
			if(i >= bestInitialIndex &&  i < (bestInitialIndex + numberOfElementsInAverageBucket)) {
				averageBucketUnzippedDescriptor.add(sortedList.get(i).getKey());
			} else {
				singletonBuckets.add(new SingletonBucket(sortedList.get(i)));
			}
		}
		
		if(shouldUseDirectDescriptor) {
			averageBucket.generateZipDescriptor(averageBucketUnzippedDescriptor);
			
		}		
		// The count is set whether or not a descriptor was generated, so getTotalCount holds
		// either way.
		averageBucket.setTotalCount(averageBucketUnzippedDescriptor.size());
	}
	
	
	
	public int getTotalCount() {
		return averageBucket.getTotalCount() + singletonBuckets.size();
	}
	
	/**
	 * Linear scan using equals; any other element, present or not, gets the mean.
	 */
	public double getFrequency(T element) {
		for(SingletonBucket bucket : singletonBuckets) {
			if(bucket.element.equals(element)) {
				return bucket.freq;
			}
		}
		return averageBucket.getValue();
	}
	

	/**
	 * Returns 0 when serialization fails, for example when T is not serializable.
	 */
	public int serializedSize() {
		try {
			return this.toByteArray().length;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return 0;
	}
	
	
	public int getDescriptorSize() {
		if(averageBucket.zipDescriptor != null) {
			return averageBucket.zipDescriptor.length;
		}
		return 0;
	}
	
	/**
	 * Prints each singleton as frequency, tab, element, then the mean, the descriptor word count
	 * or null, and byte sizes; a histogram with no elements prints EMPTY.
	 */
	public void view(PrintWriter out) throws IOException {
		if(getTotalCount() > 0 ) {
			for(SingletonBucket b : singletonBuckets) {
				out.print(new Integer(b.freq).toString());
				out.print('\t');
				out.println(b.element.toString());
			}
			out.println();
			
			out.println("AVERAGE: " + averageBucket.getValue());
			ArrayList<T> unzippedDescriptor = averageBucket.getUnzippedDescriptor();
			out.print("DESCRIPTOR: ");
			
			if(unzippedDescriptor != null) {
				out.println(unzippedDescriptor.size() + " words");
			} else {
				out.println(" null");
			}
			out.println("TOTAL SIZE IN BYTES: " + serializedSize() + " DESCRIPTOR: " + getDescriptorSize());
		} else {
			out.println("EMPTY");
		}
		out.println();
	}
	
	/**
	 * Serializes the whole histogram, including both bucket kinds and any descriptor bytes, with
	 * Java object serialization.
	 */
	public byte[] toByteArray() throws IOException{
	     ByteArrayOutputStream b = new ByteArrayOutputStream();
	     ObjectOutputStream o = new ObjectOutputStream(b);
	     o.writeObject(this);
	     o.flush();
	     return b.toByteArray();
	}
}
