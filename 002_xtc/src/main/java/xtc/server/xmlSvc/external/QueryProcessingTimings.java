/*
 * Measures how long each query-processing phase takes, as wall-clock milliseconds between
 * successive recordTime calls, and formats the results as a text report. The constructor stamps
 * both totalStart and lastTime. Each phase recordTime stores the time since the previous
 * recordTime of any type and then moves lastTime forward, so phases must be recorded in the order
 * they run. TOTAL is measured from construction instead. getStatistics lists only phases with a
 * nonzero duration, each with its share of totalTime, so TOTAL should be recorded before the
 * report is built.
 */
package xtc.server.xmlSvc.external;

import xtc.driver.InfoObject;

public class QueryProcessingTimings implements InfoObject {
	private static final long serialVersionUID = 6118821747221052227L;

	/**
	 * Total query processing time in ms
	 */
	private long totalTime = 0;

	/**
	 * Query parser time in ms
	 */
	private long parserTime = 0;

	/**
	 * Query normalization time in ms
	 */
	private long normalizationTime = 0;

	/**
	 * Query static typing time in ms
	 */
	private long staticTypingTime = 0;

	private long simplificationTime = 0;

	private long restructuringTime = 0;

	private long preOptimizationTime = 0;

	/**
	 * Time needed for the optimization of the query.
	 */
	private long optimizationTime = 0;

	private long translationTime = 0;

	private long planGenerationTime = 0;

	private long executionTime = 0;

	private long materializationTime = 0;

	/**
	 * Fixed at construction and used only as the base for TOTAL.
	 */
	private final long totalStart;

	/**
	 * Timestamp of the latest recordTime call, or of construction, which marks the start of the
	 * next phase to be measured.
	 */
	private long lastTime;

	/**
	 * Time, which the Enumeration needed to finish.
	 */
	private long autoIndexEnumerationTime = 0;

	/**
	 * Time, which the Analyzes needed totoal to finish.
	 */
	private long autoIndexAnalyzeTime = 0;

	public QueryProcessingTimings() {
		totalStart = System.currentTimeMillis();
		lastTime = totalStart;
	}

	public long getTotalTimings() {
		return totalTime;
	}

	public long getParserTimings() {
		return parserTime;
	}

	public long getNormalizationTimings() {
		return normalizationTime;
	}

	public long getStaticTypingTimings() {
		return staticTypingTime;
	}

	public long getSimplificationTimings() {
		return simplificationTime;
	}

	public long getRestructuringTimings() {
		return restructuringTime;
	}

	public long getTranslationTimings() {
		return translationTime;
	}

	public long getExecutionTimings() {
		return executionTime;
	}

	public long getMaterializationTimings() {
		return materializationTime;
	}

	/**
	 * Phases appear in this fixed order, not the order they were recorded. A phase that was never
	 * recorded, or that took under a millisecond, is left out.
	 */
	public String getStatistics() {
		StringBuffer buffer = new StringBuffer();

		if (parserTime != 0) {
			buffer.append(toTimeString(parserTime, "Parsing"));
		}

		if (translationTime != 0) {
			buffer.append(toTimeString(translationTime, "Translation"));
		}

		if (normalizationTime != 0) {
			buffer.append(toTimeString(normalizationTime, "Normalization"));
		}

		if (staticTypingTime != 0) {
			buffer.append(toTimeString(staticTypingTime, "Static type checking"));
		}

		if (simplificationTime != 0) {
			buffer.append(toTimeString(simplificationTime, "Simplification"));
		}

		if (restructuringTime != 0) {
			buffer.append(toTimeString(restructuringTime, "Restucturing"));
		}

		if (preOptimizationTime != 0) {
			buffer
					.append(toTimeString(preOptimizationTime,
							"Pre-Optmization"));
		}

		if (autoIndexEnumerationTime != 0) {
			buffer.append(toTimeString(autoIndexEnumerationTime,
					"AIEnumeration"));
		}

		if (optimizationTime != 0) {
			buffer.append(toTimeString(optimizationTime, "Optmization"));
		}
		
		if (autoIndexAnalyzeTime != 0) {
			buffer.append(toTimeString(autoIndexAnalyzeTime,
					"AIAnalyze"));
		}

		if (planGenerationTime != 0) {
			buffer.append(toTimeString(planGenerationTime,
					"Plan-Generation"));
		}

		if (executionTime != 0) {
			buffer.append(toTimeString(executionTime, "Execution"));
		}
		if (materializationTime != 0) {
			buffer
					.append(toTimeString(materializationTime,
							"Materialization"));
		}

		return buffer.toString();
	}

	/**
	 * Gives the phase's share of the total as a percentage. For example, 20 ms against a 200 ms
	 * total gives "Parsing took 20 ms (10.0%)". The figure depends on TOTAL having been recorded
	 * first.
	 */
	private String toTimeString(long time, String tag) {
		return tag + " took " + time + " ms ("
				+ ((double) (100 * time)) / totalTime + "%)\n";
	}

	public long getOptimizationTimings() {
		return optimizationTime;
	}

	public long getPreOptimizationTiming() {
		return preOptimizationTime;
	}

	/**
	 * Enum for the different types of times
	 * 
	 */
	public static enum TYPE {
		TOTAL, PARSER, NORMALIZATION, STATICTYPING, SIMPLIFICATION, TRANSLATION, RESTRUCTURING, PREOPTIMIZATION, OPTIMIZATION, PLANGENERATION, EXECUTION, MATERIALIZATION, AUTOINDEXENUMERATION, AUTOINDEXANALYZE;
	}

	/**
	 * Method to set the Timings
	 * 
	 * @param type
	 */
	public void recordTime(TYPE type) {
		// Example: built at 1000, PARSER recorded at 1020 gives parserTime 20, then OPTIMIZATION
		// at 1070 gives 50. The time of a phase that is never recorded is counted into the next
		// one. Recording a phase twice overwrites its earlier value.
		Long now = System.currentTimeMillis();

		switch (type) {
		case TOTAL:
			totalTime = now - totalStart;
			break;
		case PARSER:
			parserTime = now - lastTime;
			break;
		case NORMALIZATION:
			normalizationTime = now - lastTime;
			break;
		case STATICTYPING:
			staticTypingTime = now - lastTime;
			break;
		case SIMPLIFICATION:
			simplificationTime = now - lastTime;
			break;
		case TRANSLATION:
			translationTime = now - lastTime;
			break;
		case RESTRUCTURING:
			restructuringTime = now - lastTime;
			break;
		case PREOPTIMIZATION:
			preOptimizationTime = now - lastTime;
			break;
		case OPTIMIZATION:
			optimizationTime = now - lastTime;
			break;
		case PLANGENERATION:
			planGenerationTime = now - lastTime;
			break;
		case EXECUTION:
			executionTime = now - lastTime;
			break;
		case MATERIALIZATION:
			materializationTime = now - lastTime;
			break;
		case AUTOINDEXENUMERATION:
			autoIndexEnumerationTime = now - lastTime;
			break;
		case AUTOINDEXANALYZE:
			autoIndexAnalyzeTime = now - lastTime;
			break;
		default:
			break;
		}
		// Moves forward for every type, TOTAL included, so a phase recorded after TOTAL is
		// measured from the TOTAL call.
		lastTime = now;
	}
}
