/*
 * Runs the optimizer's JUnit tests from a main method and prints a short summary to standard
 * output.
 */
package xtc.server.xmlSvc2.optimizer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import xtc.server.xmlSvc2.optimizer.plans.SearchSpaceTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtilTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerTest;

public class OptimizerTestSuite 
{
	public static void main(String[] args) 
	{
		Class<?>[] testClasses;
		Result result;
		
		// The three test classes run together in a single JUnitCore call. The summary shows
		// overall success and the run, failed and ignored counts, and the process exit status is
		// not set from the result.
		testClasses = new Class<?>[]{TransformationUtilTest.class, TransformerTest.class, SearchSpaceTest.class};
		result = JUnitCore.runClasses(testClasses);
		System.out.println("Running all test cases for the query optimizer:" + 
						   "\n-----------------------------------------------" +
						   "\nTests were successful: " + result.wasSuccessful() + 
						   "\n#Run:\t\t\t" + result.getRunCount() +
						   "\n#Failed:\t\t" + result.getFailureCount() +
						   "\n#Ignored:\t\t" + result.getIgnoreCount());
	}
	
}
