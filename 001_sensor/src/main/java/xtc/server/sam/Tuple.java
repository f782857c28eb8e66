package xtc.server.sam;

import java.beans.ConstructorProperties;

/**
 * Tuple provides a simple no-dependency calculation of min, max, count and sum  
 * Note that there are no access so synchronization is needed = caller should 
 * assure that all changes are synchronized and prevented from multi-thread access  
 */
public class Tuple {
	
	/**
	 * Starting values make the first update set both min and max to that value.
	 */
	private long cnt = 0; // total ocurrence count 
	private long sum = 0; // total sum of values
	private long min = Long.MAX_VALUE; // minimum of values recorded so far
	private long max = Long.MIN_VALUE; // maximum of values recorded so far
	private double avg = 0.0; // average
	
	/**
	 * Lets JMX rebuild a Tuple from its five getter-named properties.
	 */
	@ConstructorProperties({"cnt","sum","min","max","avg"})
	public Tuple(long cnt, long sum, long min, long max, double avg) {
		this.cnt = cnt;
		this.sum = sum;
		this.min = min;
		this.max = max;
		this.avg = avg;
	}
	
	public Tuple() {
		
	}
	
	/** value only */
	public void update(long value) {
		cnt++;
		sum += value;
		min = value < min ? value : min;
		max = value > max ? value : max;
		// cnt is at least 1 here, so the -1 branch is never taken.
		avg = cnt == 0 ? -1 : (double)sum / (double)cnt;
	}

	public long getCnt() {
		return cnt;
	}


	public long getSum() {
		return sum;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}
	
	public double getAvg() {
		return avg;
	}

	/**
	 * Restores the no-argument constructor's initial state so the next update starts fresh.
	 */
	public void reset() {
		cnt = 0;
		sum = 0;
		min = Long.MAX_VALUE;
		max = Long.MIN_VALUE;
		avg = 0.0;
	}
}
