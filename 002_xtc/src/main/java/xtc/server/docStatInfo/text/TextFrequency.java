/*
 * Counts how often each string occurs in one document, then replaces the counts with a histogram
 * used to estimate frequencies. The state field fixes the order of calls: EMPTY until the first
 * addTextOccurrence, FULL_TEXT while counts are gathered, and HISTOGRAM after
 * generateSummarization or the byte constructor. getFrequency, view and toByteArray read the
 * histogram, so one of those two steps must come first. totalCount counts distinct strings, not
 * occurrences.
 */
package xtc.server.docStatInfo.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.statistics.EBHistogram;

public class TextFrequency extends Hashtable<String, Integer> implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public enum SummarizationState {EMPTY, FULL_TEXT, HISTOGRAM}
	
	protected int totalCount = 0;
	protected SummarizationState state = null;

	protected EBHistogram<String> histogram = null;
	
	public TextFrequency(){
		super();
		state = SummarizationState.EMPTY;
	}
	
	public void addTextOccurrence(String text) throws XTCexception{
		// The switch has no FULL_TEXT case, so adding during a build continues. HISTOGRAM rejects
		// the add, and EMPTY moves to FULL_TEXT.
		switch (state){
			case HISTOGRAM: throw new XTCexception("Can only add text during build. Text for this document is already summarized."); 
			case EMPTY: 	state = SummarizationState.FULL_TEXT;
		}		
		
		// totalCount rises only the first time a string is seen. For example, "a", "a", "b" give
		// {a:2, b:1} with totalCount 2.
		if (this.containsKey(text)){
			int freq = this.get(text);
			this.put(text, ++freq);
		} else {
			this.put(text,1);
			totalCount++;
		}
	}
	
	/**
	 * Builds the histogram from this table's current counts. The table itself stays filled, but
	 * once the state is HISTOGRAM any further add throws.
	 */
	public void generateSummarization(boolean includeExactPart){
		histogram = new EBHistogram<String>(this, includeExactPart);
		state = SummarizationState.HISTOGRAM;
	}
	
	public int getTotalCount(){ return totalCount; }
	
	/**
	 * Needs the histogram, so it can only be called after generateSummarization or on an object
	 * built from bytes.
	 */
	public double getFrequency(String word){	return histogram.getFrequency(word); }
	
	public void view(PrintWriter out) throws IOException {
		out.println("----------------------- HISTOGRAM -----------------------");
		histogram.view(out);
		out.println();
	}
	
	/**
	 * Only the histogram is written. The raw counts and totalCount are not part of the bytes.
	 */
	public byte[] toByteArray() throws XTCexception, IOException{
		if (state != SummarizationState.HISTOGRAM) 
			throw new XTCexception("Only structures in histogram state can be serialized.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream so = new ObjectOutputStream(out);
		so.writeObject(histogram);
		so.flush();
		return out.toByteArray();
	}
	
	@SuppressWarnings("unchecked")
	public TextFrequency(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        try {
			histogram = (EBHistogram<String>) is.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        is.close();
        
		state = SummarizationState.HISTOGRAM;
	}
	

	
}
