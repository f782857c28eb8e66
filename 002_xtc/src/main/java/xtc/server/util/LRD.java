package xtc.server.util;

import org.apache.log4j.Logger;

public final class LRD  implements ReplacementStrategy
{
	private static final Logger logger = Logger.getLogger(LRD.class);
	private final int size;
	private int globalCounter;
	private int[] occupied;
	private int[] fetchTime;
	private int[] referenceCounter;

	public LRD(int size)
	{
		this.size=size;
		
		this.globalCounter=1;
		occupied= new int[size];
		fetchTime= new int[size];
		referenceCounter=new int[size];	
	}

	/**
	 * Occupy a pool slot
	 * will return the new occupation count
	 */
	@Override
	synchronized public int occupy(int i)
	{
		globalCounter++;
		
		// Before the counter nears int overflow, it and every fetch time are scaled down by the
		// same factor, so the spacing between them stays roughly proportional.
		if(globalCounter>999999999)
		{
			for(int j=0; j<size; j++)
			{
				fetchTime[j]=fetchTime[j]/100000;
				if(fetchTime[j]<0)
					fetchTime[j]=0;
			}
			globalCounter=globalCounter/100000;
		}
		

		
		
		
		occupied[i]=occupied[i]+1;
		referenceCounter[i]=referenceCounter[i]+1;
		fetchTime[i]=globalCounter;
		return occupied[i];
	}

	/**
	 * Release a pool slot
	 * will return the new occupation count
	 */
	@Override
	synchronized public int free(int i)
	{
		// Freeing a slot whose count is already zero would drive the count negative, so it fails
		// instead.
		if(occupied[i]==0)
		{
			logger.warn(String.format("Pool position %s is not occupied",i));
			throw new RuntimeException(String.format("Pool position %s is not occupied",i));
		}
		occupied[i]=occupied[i]-1;

		return occupied[i];
	}

	/**
	 * 
	 * @return -1 if every is occupied, otherwise the position which is assumed to be free
	 */
	@Override
	synchronized public int getCandidate()
	{

		double r=Double.MAX_VALUE;
		int i=-1;
		for(int j=0; j<size; j++)
		{
			if(occupied[j]==0)
			{
				// Reference count per clock tick since the last fetch; the lowest ratio among
				// unoccupied slots wins. A slot never used has ratio 0 and is taken first.
				double ratio=(double)referenceCounter[j]/(double)Math.max(1, globalCounter-fetchTime[j]);
				if(ratio<r)	
				{
					r=ratio;
					i=j;
				}
			}
		}
		
		// The chosen slot is counted as occupied before returning, so callers must free it later
		// and must not call occupy for it again.
		if(i!=-1)//in any way occupy is called -> we assume, that you want to use what we return here
		{
			if(occupied[i]!=0)
				throw new RuntimeException();
			
			// Its history is cleared so that the new use starts fresh.
			referenceCounter[i]=0;
			fetchTime[i]=0;
			occupy(i);
		}
		
		return i;
	}
	
	synchronized public int getOccupationCount(int i)
	{
		return occupied[i];
	}
	
	/**
	 * 
	 * @return the sum of all occupation counts in the pool
	 */
	synchronized public int getOccupationCountSum()
	{
		int sum=0;
		for(int i=0; i<size; i++)
		{
			sum=sum+occupied[i];
		}
		return sum;
	}

	/**
	 * Counts slots with at least one occupant, while getOccupationCountSum adds up the counts
	 * themselves.
	 */
	public int getOccupiedCount()
	{
		int sum=0;
		for(int i=0; i<size; i++)
		{
			if(occupied[i]>0)
				sum++;
		}
		return sum;
	}

	@Override
	public void reset() 
	{
		this.globalCounter=1;
		occupied= new int[size];
		fetchTime= new int[size];
		referenceCounter=new int[size];	
	}
}
