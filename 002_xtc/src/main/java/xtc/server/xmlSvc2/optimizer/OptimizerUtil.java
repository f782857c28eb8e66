package xtc.server.xmlSvc2.optimizer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class OptimizerUtil 
{
	/**
	 * Counter shared by every call, so each printed plan goes to a new file: qep_0.dot, qep_1.dot,
	 * and so on.
	 */
	private static int i = 0;
	
	public static boolean isNull(Object o)
	{
		return (o == null ? true : false);
	}
	
	/**
	 * Small helper method to make checking parameters easier. 
	 * @param x the value to check
	 * @param bound the lower bound
	 * @return true if x is not below the lower bound
	 */
	public static boolean checkBounds(int x, int bound)
	{
		// Inclusive lower bound: checkBounds(5, 5) is true.
		return (x >= bound ? true : false);
	}
	
	public static boolean checkBounds(long x, long bound)
	{
		return (x >= bound ? true : false);
	}
	
	public static boolean checkBounds(int x, int bound, int upperBound)
	{
		// Both bounds inclusive: checkBounds(3, 1, 3) is true, checkBounds(4, 1, 3) is false.
		return (checkBounds(x, bound) && x <= upperBound ? true : false);
	}
	
	public static void printPlan(String planAsDot, String name)
	{
		try
		{
			// name is used as a prefix, so a directory must end with a separator; an I/O error is
			// printed and the counter stays unchanged.
			BufferedWriter w = new BufferedWriter(new FileWriter(new File(name + "qep_" + i + ".dot")));
			w.append(planAsDot);
			w.flush();
			w.close();
			i++;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
