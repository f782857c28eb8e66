/*
 * Drives LRD through a fresh ten-slot pool for each test and prints which slot getCandidate hands
 * out while slots are freed, re-occupied or kept.
 */
package xtc.server.util;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LRDTest
{
	private LRD lrd;

	@Test
	public void test()
	{
		int assigned=-1;
		for(int i=0; i<20; i++){
			// getCandidate already occupies the returned slot, so one free brings it back to zero.
			assigned=lrd.getCandidate();
			System.out.println(i+":  Assigned = "+assigned);
			lrd.free(assigned);

		}	
	}

	@Test
	public void test3()
	{
		int assigned=-1;
		for(int i=0; i<20; i++){
			assigned=lrd.getCandidate();
			System.out.println(i+":  Assigned = "+assigned);

			if(i%2==0)//immediate reuse
			{
				// Raises the count to two; the two frees that follow bring it back to zero.
				lrd.occupy(assigned);
				lrd.free(assigned);
			}
			
			lrd.free(assigned);

		}	
	}

	@Test
	public void test2()
	{
		int assigned=-1;
		// Nothing is freed, so after ten calls every slot is held and getCandidate returns -1.
		for(int i=0; i<20; i++){
			assigned=lrd.getCandidate();
			System.out.println(i+":  Assigned = "+assigned);

		}	
	}

	@Test
	public void testOnlyFreeSlotWasJustReleased()
	{
		LRD two=new LRD(2);
		two.getCandidate();
		int last=two.getCandidate();
		two.free(last);
		// The only free slot was occupied last, so no tick has passed since its fetch.
		Assert.assertEquals(last, two.getCandidate());
	}

	@Before
	public void setUp()
	{
		lrd=new LRD(10);
	}
}
