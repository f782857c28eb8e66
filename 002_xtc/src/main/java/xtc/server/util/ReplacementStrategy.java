package xtc.server.util;

/**
 * Slot indices range from 0 to the pool size minus one. A slot is reusable only when its
 * occupation count is zero.
 */
public interface ReplacementStrategy
{

	public abstract int occupy(int i);

	public abstract int free(int i);

	public abstract int getCandidate();

	/**
	 * 
	 * @return the sum of all occupation counts in the pool
	 */
	public abstract int getOccupationCountSum();

	public abstract int getOccupiedCount();

	public abstract int getOccupationCount(int i);

	public void reset();

}
