/*
 * Runs the four pattern test classes in a single JUnitCore.runClasses call from main. It then
 * prints a summary of success, run, failure and ignore counts taken from the returned Result.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class PatternEngineTestSuite {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(PatternABCDTest.class,
				PatternABCTest.class,
				PatternABTest.class,
				PatternDescTest.class);

		// wasSuccessful is true only when no test failed; individual failure messages are not
		// printed, only the counts.
		System.out.println("\n\n" +
				"Running all test cases for the query optimizer:\n" +
				"-----------------------------------------------\n" +
				"Tests were successful: " + result.wasSuccessful() + "\n" +
				"#Run:\t\t\t" + result.getRunCount() + "\n" +
				"#Failed:\t\t" + result.getFailureCount() + "\n" + 
				"#Ignored:\t\t" + result.getIgnoreCount());
	}
}
