/*
 * Holds per-phase query processing times in milliseconds, which callers fill in through the
 * setters. Unlike the recording class, it measures nothing itself. getStatistics turns the stored
 * values into a text report.
 */
package xtc.server.xmlSvc.external;

import xtc.driver.InfoObject;

public class QueryProcessorTimings implements InfoObject {
	/**
	 * Total query processing time in ms
	 */
	private long totalTimings = 0;

	/**
	 * Query parser time in ms
	 */
	private long parserTimings = 0;

	/**
	 * Query normalization time in ms
	 */
	private long normalizationTimings = 0;

	/**
	 * Query static typing time in ms
	 */
	private long staticTypingTimings = 0;

	/**
	 * Like the other fields, it stays 0 until its setter is called, and a value of 0 keeps the
	 * phase out of the report.
	 */
	private long simplificationTimings = 0;

	private long restructuringTimings = 0;

	/**
	 * Time needed for the optimization of the query.
	 */
	private long optimizationTimings = 0;

	private long translationTimings = 0;

	private long executionTimings = 0;

	private long materializationTimings = 0;

	public QueryProcessorTimings() {
	}

	public long getTotalTimings() {
		return totalTimings;
	}

	/**
	 * Stored as given. Nothing checks it against the sum of the phase times, and getStatistics
	 * never prints it.
	 */
	public void setTotalTimings(long totalTimings) {
		this.totalTimings = totalTimings;
	}

	public long getParserTimings() {
		return parserTimings;
	}

	public void setParserTimings(long parserTimings) {
		this.parserTimings = parserTimings;
	}

	public long getNormalizationTimings() {
		return normalizationTimings;
	}

	public void setNormalizationTimings(long normalizationTimings) {
		this.normalizationTimings = normalizationTimings;
	}

	public long getStaticTypingTimings() {
		return staticTypingTimings;
	}

	public void setStaticTypingTimings(long staticTypingTimings) {
		this.staticTypingTimings = staticTypingTimings;
	}

	public long getSimplificationTimings() {
		return simplificationTimings;
	}

	public void setSimplificationTimings(long simplificationTimings) {
		this.simplificationTimings = simplificationTimings;
	}

	public long getRestructuringTimings() {
		return restructuringTimings;
	}

	public void setRestructuringTimings(long restructuringTimings) {
		this.restructuringTimings = restructuringTimings;
	}

	public long getTranslationTimings() {
		return translationTimings;
	}

	public void setTranslationTimings(long translationTimings) {
		this.translationTimings = translationTimings;
	}

	public long getExecutionTimings() {
		return executionTimings;
	}

	public void setExecutionTimings(long executionTimings) {
		this.executionTimings = executionTimings;
	}

	public long getMaterializationTimings() {
		return materializationTimings;
	}

	public void setMaterializationTimings(long materializationTimings) {
		this.materializationTimings = materializationTimings;
	}

	/**
	 * Lists nonzero phases in a fixed order, one line each. For example, a parser value of 15
	 * gives "Parsing took 15 ms". If every phase is 0, the result is the empty string.
	 */
	public String getStatistics() {
		StringBuffer buffer = new StringBuffer();

		if (parserTimings != 0) {
			buffer.append(toTimeString(parserTimings, "Parsing"));
		}

		if (translationTimings != 0) {
			buffer.append(toTimeString(translationTimings, "Translation"));
		}

		if (normalizationTimings != 0) {
			buffer.append(toTimeString(normalizationTimings, "Normalization"));
		}

		if (staticTypingTimings != 0) {
			buffer.append(toTimeString(staticTypingTimings, "Static type checking"));
		}

		if (simplificationTimings != 0) {
			buffer.append(toTimeString(simplificationTimings, "Simplification"));
		}

		if (restructuringTimings != 0) {
			buffer.append(toTimeString(restructuringTimings, "Restucturing"));
		}

		if (optimizationTimings != 0) {
			buffer.append(toTimeString(optimizationTimings, "Optmization"));
		}

		if (executionTimings != 0) {
			buffer.append(toTimeString(executionTimings, "Execution"));
		}

		if (materializationTimings != 0) {
			buffer.append(toTimeString(materializationTimings,
					"Materialization"));
		}

		return buffer.toString();
	}

	/**
	 * Prints no percentage, so the report does not depend on totalTimings being set.
	 */
	private String toTimeString(long time, String tag) {
		return tag + " took " + time + " ms\n";
	}

	public long getOptimizationTimings() {
		return optimizationTimings;
	}

	public void setOptimizationTimings(long optimizationTimings) {
		this.optimizationTimings = optimizationTimings;
	}
}
