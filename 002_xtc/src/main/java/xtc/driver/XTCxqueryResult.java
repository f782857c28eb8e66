/*
 * Always built from a string result. The other fields start unset and are filled through setters,
 * and resultType, which defaults to STRING, tells which of them holds the answer.
 */
package xtc.driver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a query as the client receives it; only the fields suited to the result type are set.
 */
public class XTCxqueryResult implements Serializable {

	static final long serialVersionUID = 1L;

	public enum ResultType {
		STRING,
		NODE,
		DOCUMENT,
		ELEMENT_NODES,
		SEQUENCE,
		STRING_SEQUENCE,
		STATISTICS_ONLY
	}

	private String stringResult;
	private org.w3c.dom.Document documentResult;
	private XTCnode nodeResult;
	private ArrayList<XTCnode> nodeListResult;
	/**
	 * Stays 0 unless setProcessingTime is called.
	 */
	private long processingTime;
	private ResultType resultType = ResultType.STRING;
	private List<InfoObject> infoObjects;

	public XTCxqueryResult(String stringResult) {
		this.stringResult = stringResult;
	}

	public String getStringResult() {
		return stringResult;
	}

	/**
	 * Never null: an empty list when the server sent none.
	 */
	public List<InfoObject> getInfoObjects() {
		// Returns a fresh empty list each time, so adding to it stores nothing in this result.
		if (infoObjects == null) {
			return new ArrayList<InfoObject>();
		}
		return infoObjects;
	}

	/**
	 * Replaces the whole list; passing null brings back the empty-list behaviour of
	 * getInfoObjects.
	 */
	public void setInfoObject(List<InfoObject> infoObjects) {
		this.infoObjects = infoObjects;
	}

	public org.w3c.dom.Document getDocumentResult() {
		return documentResult;
	}

	public void setDocumentResult(org.w3c.dom.Document documentResult) {
		this.documentResult = documentResult;
	}

	public ArrayList<XTCnode> getNodeListResult() {
		return nodeListResult;
	}

	public void setNodeListResult(ArrayList<XTCnode> nodeListResult) {
		this.nodeListResult = nodeListResult;
	}

	public XTCnode getNodeResult() {
		return nodeResult;
	}

	public void setNodeResult(XTCnode nodeResult) {
		this.nodeResult = nodeResult;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	/**
	 * Prints only the string result, which is null when none was set.
	 */
	public String toString() {
		return stringResult;
	}
}
