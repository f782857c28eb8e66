/*
 * Extends WordFrequency by sending every token that parses as a Double to its own number table and
 * histogram. All other tokens go to the inherited word counting. addTextOccurrence splits the text
 * on single spaces and sends each token through addWordOccurrence. generateSummarization builds
 * both histograms, and getFrequency picks one by the same parse test. The byte form holds the word
 * histogram followed by the number histogram, and is read back in that order.
 */
package xtc.server.docStatInfo.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.statistics.EBHistogram;

public class TypedWordFrequency extends WordFrequency {
	private static final long serialVersionUID = -4414005863417716349L;

	protected EBHistogram<Double> numberHistogram = null;
	protected Hashtable<Double, Integer> numberTable = null;

	public TypedWordFrequency(){
		super();
		numberTable = new Hashtable<>();
	}
	
	@Override
	public void addWordOccurrence (String word) throws XTCexception{
		// Double parsing accepts forms such as "3", "2.5", "1e3", "NaN", "Infinity" and "5d", so
		// all of these are counted as numbers.
		Double d = strToNumber(word);
		if (d == null) super.addWordOccurrence(word);
		else addNumberOccurence(d);
	}

	@Override
	public void addTextOccurrence (String text) throws XTCexception{
		// trim removes only outer spaces. Consecutive inner spaces yield empty tokens, which are
		// not numbers, so "a  b" becomes "a", "" and "b".
		String[] words = text.trim().split(" ");
		for (String w : words) addWordOccurrence(w);
	}
	
	/**
	 * Uses the same state rules as word adds. totalCount is shared, so it counts distinct words
	 * plus distinct numbers. "3" and "3.0" both become the key 3.0, which then has count 2.
	 */
	private void addNumberOccurence(Double n) throws XTCexception{
		switch (state){
			case HISTOGRAM: throw new XTCexception("Can only add text during build. Text for this document is already summarized."); 
			case EMPTY: 	state = SummarizationState.FULL_TEXT;
		}		
		
		if (numberTable.containsKey(n)){
			int freq = numberTable.get(n);
			numberTable.put(n, ++freq);
		} else {
			numberTable.put(n, 1);
			totalCount++;
		}
	}

	@Override
	public void generateSummarization(boolean includeExactPart){
		// Both histograms are built with the same includeExactPart setting, the word histogram
		// first.
		super.generateSummarization(includeExactPart);
		numberHistogram = new EBHistogram<Double>(numberTable, includeExactPart);
	}
	
	@Override
	public double getFrequency(String word){
		// Numeric words are looked up by their Double value, so "3" and "3.0" give the same
		// estimate.
		Double n = strToNumber(word);
		if (n == null) return super.getFrequency(word);
		return numberHistogram.getFrequency(n);
	}

	@Override
	public void view(PrintWriter out) throws IOException{
		super.view(out);
		out.println("-------------------- NUMBER HISTOGRAM --------------------");
		numberHistogram.view(out);
	}

	public static Double strToNumber(String num){
		// Only NumberFormatException is caught; that case returns null and marks the token as a
		// word.
		try{ return new Double(num);
		} catch (NumberFormatException nfe) { return null; }
	}

	@Override
	public byte[] toByteArray() throws XTCexception, IOException{
		if (state != SummarizationState.HISTOGRAM) 
			throw new XTCexception("Only structures in histogram state can be serialized.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream so = new ObjectOutputStream(out);

		// The write order must match the reads in the byte constructor.
		so.writeObject(histogram);
		so.writeObject(numberHistogram);
		
		so.flush();
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public TypedWordFrequency(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        try {
			histogram = (EBHistogram<String>) is.readObject();
			numberHistogram = (EBHistogram<Double>) is.readObject();
		} catch (ClassNotFoundException e) { e.printStackTrace();}
        is.close();
        state = SummarizationState.HISTOGRAM;
	}
	
}
