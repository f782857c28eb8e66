/*
 * A list of keys tagged with the one occurrence count they all share, fixed at construction;
 * toString puts the count first, so count 3 with keys a and b prints "3 [a, b]".
 */
package xtc.server.docStatInfo.statistics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The keys that share one occurrence count.
 */
public class FrequencyGroup<T> extends ArrayList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int frequency;

	public FrequencyGroup(int frequency) {
		super();
		this.frequency = frequency;
	}

	public int getFrequency() {
		return frequency;
	}

	@Override
	public String toString() {
		return frequency + " " + super.toString();
	}
}
