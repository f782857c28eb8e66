package xtc.server.xmlSvc.external;

import java.io.Serializable;

import xtc.driver.InfoObject;

/**
 * Container Klasse, um Execution Informationen nach außerhalb des Kernels zu
 * exportieren
 * 
 * 
 */
public class ExecutionTimings implements InfoObject, Serializable {

	/**
	 * Statements formatiert in XML, für Ausgabe nach außerhalb des Kernels
	 */
	private String query;

	/**
	 * String, welcher Execution Plan enthält
	 */
	private String executionPlan;

	/**
	 * Time, which the DBMS needed to execute the Plan
	 */
	private long executionTime;

	/**
	 * Number of running plan
	 */
	
	private int planNo;
	/**
	 * Konstruktor für Klasse ExecutionTimings
	 * 
	 * @param executionPlan
	 *            gibt den auszuführenden Ausführungsplan an
	 * @param planNo
	 *            Nummer des ausgeführten Plans
	 * @param executionTime
	 *            Zeit, welche die Ausführung des Plans brauchte
	 * @param query
	 *            Statements formatiert in XML
	 */
	public ExecutionTimings(String executionPlan, int planNo,
			long executionTime, String query) {
		// Parameter order is plan, plan number, time, query; all values are stored unchecked.
		super();
		this.executionPlan = executionPlan;
		this.executionTime = executionTime;
		this.query = query;
		this.planNo = planNo;
	}

	/**
	 * Getter for the query as XML formatted String.
	 * @return Query as String
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Getter for the Execution Plan as String
	 * @return Execution Plan as String
	 */
	public String getExecutionPlan() {
		return executionPlan;
	}

	/**
	 * Getter for the executionTime which was needed start to finish all the statements. 
	 * Excluding transfer times and all other times outside the wrapper.
	 * @return the execution time
	 */
	public long getExecutionTime() {
		return executionTime;
	}

	/**
	 * Getter für Nummer des Plans
	 * @return Plannummer
	 */
	public int getPlanNo() {
		return planNo;
	}
}
