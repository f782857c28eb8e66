/*
 * Prints text histograms of int values in a fixed number of equal-width buckets, with star rows
 * scaled to a step limit, and draws self-similar random integers.
 */
package xtc.server.util;

import java.util.Random;

public class StaUtil
{
	public static void plotHistogram(int[] val)
	{
		// Defaults to 8 buckets and about 64 stars per row.
		plotHistogram(val,8, 64);
	}
	
	public static void plotHistogram(int[] val,int width,int maxScaleSteps)
	{
		int max=Integer.MIN_VALUE;
		int min=Integer.MAX_VALUE;
		for(int i:val)
		{
			if(min>i)
				min=i;
			if(max<i)
				max=i;
		}

		double diff=max-min;
		double step=diff/(double)width;
		int[] bucket=new int[width];
		
		for(int i=0; i<val.length; i++)
		{
			// Each bucket bound is truncated to int before the next step is added, so fractions
			// are lost: min 0, max 10 and width 8 give step 1.25 and bounds 1, 2, …, 7, so the
			// last bucket takes every value from 7 to 10.
			int marker=min;
			for(int w=0; w<bucket.length; w++)
			{
				marker=(int)(marker+step);
				if(val[i]<marker || w==bucket.length-1)
				{
					bucket[w]++;
					break;
				}
			}
		}

		int maxCount=0;
		for(int i=0; i<width; i++)
		{
			if(maxCount<bucket[i])
				maxCount=bucket[i];
		}
		
		// Example: a largest bucket of 200 with 64 steps gives scale 3, and a star prints for j =
		// 0, 3, 6, … (67 stars). Below 64 the scale is 0 and each value prints one star.
		int scale=(int)((double)maxCount/(double)maxScaleSteps);
		for(int i=0; i<width; i++)
		{
			System.out.print(String.format("%,2d ",i));
			for(int j=0; j<bucket[i]; j++)
			{
				if(scale==0 || j%scale==0)
				System.out.print("*");
			}
			System.out.println(String.format(" [%,d]",bucket[i]));
		}
		
		System.out.println(StrUtil.formatKeyValue("min", min));
		System.out.println(StrUtil.formatKeyValue("max", max));
		System.out.println(StrUtil.formatKeyValue("scale", scale));
		
	}
	
	/**
	 * Same steps as the int[] version; the loop unboxes every element.
	 */
	public static void plotHistogram(Integer[] val)
	{
		plotHistogram(val,8, 64);
	}
	
	public static void plotHistogram(Integer[] val,int width,int maxScaleSteps)
	{
		int max=Integer.MIN_VALUE;
		int min=Integer.MAX_VALUE;
		for(int i:val)
		{
			if(min>i)
				min=i;
			if(max<i)
				max=i;
		}

		double diff=max-min;
		double step=diff/(double)width;
		int[] bucket=new int[width];
		
		for(int i=0; i<val.length; i++)
		{
			int marker=min;
			for(int w=0; w<bucket.length; w++)
			{
				marker=(int)(marker+step);
				if(val[i]<marker || w==bucket.length-1)
				{
					bucket[w]++;
					break;
				}
			}
		}

		
		int maxCount=0;
		for(int i=0; i<width; i++)
		{
			if(maxCount<bucket[i])
				maxCount=bucket[i];
		}
		
		int scale=(int)((double)maxCount/(double)maxScaleSteps);
		for(int i=0; i<width; i++)
		{
			System.out.print(String.format("%,2d ",i));
			for(int j=0; j<bucket[i]; j++)
			{
				if(scale==0 || j%scale==0)
				System.out.print("*");
			}
			System.out.println(String.format(" [%,d]",bucket[i]));
		}
		
		System.out.println(StrUtil.formatKeyValue("min", min));
		System.out.println(StrUtil.formatKeyValue("max", max));
		System.out.println(StrUtil.formatKeyValue("scale", scale));
		
	}
	
	/**
	 * Exponent is log(h)/log(1-h): h = 0.5 gives 1 and a uniform draw, while h = 0.2 gives about
	 * 7.2, which pushes most results toward 1. Because nextDouble is below 1, the result stays in
	 * 1..N.
	 */
	public static int nextSelfSimilar(Random r,int N,double self_similarity)
	{
		//x ~ [1, N] with self-similarity
		return 1 + (int)(N * Math.pow(r.nextDouble(), Math.log(self_similarity)/Math.log(1-self_similarity)));
	}
	
}
