/*
 * Serializable holder for the outcome of an XQuery call: a string, a node, a node list or a DOM
 * document, plus a result type, processing time and optional info objects such as execution
 * timings.
 */
package xtc.server.xmlSvc2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xtc.driver.InfoObject;

public class XQueryResult implements Serializable{

	/**
	 * Fixed serialization id; changing it breaks deserialization of instances written with the
	 * current value.
	 */
	static final long serialVersionUID = 33344;

	private String stringResult = null;
	private org.w3c.dom.Document documentResult = null;
	private xtc.server.nodeSvc.XTCnode nodeResult = null;
	private ArrayList<xtc.server.nodeSvc.XTCnode> nodeListResult = null;
	private String errorMessage;
	private long processingTime;
	/**
	 * Defaults to STRING; only the ResultType constructor or setResultType change it, so the node
	 * and node-list constructors also report STRING until set.
	 */
	private ResultType type = ResultType.STRING;
	/**
	 * Created lazily by addInfoObject; it stays null, and getInfoObjects returns null, until the
	 * first object is added.
	 */
	private List<InfoObject> infoObjects;
	
	public enum ResultType {
		STRING,
		NODE,
		DOCUMENT,
		ELEMENT_NODES,
		SEQUENCE,
		STRING_SEQUENCE,
		STATISTICS_ONLY,
		INTERNAL_PLAN
	}
	
	public XQueryResult(String result) {
		this.stringResult = result;
	}
	
	public XQueryResult(xtc.server.nodeSvc.XTCnode result) {
		this.nodeResult = result;
	}
	
	public XQueryResult(ArrayList<xtc.server.nodeSvc.XTCnode> nodeList) {
		this.nodeListResult = nodeList;
	}
	
	/**
	 * Sets only the type; every result field stays null.
	 */
	public XQueryResult(ResultType type) {
		this.type = type;
	}
	
	public String getStringResult() {
		return stringResult;
	}
	
	public org.w3c.dom.Document getDocumentResult() {
		return documentResult;
	}
	
	public void setDocumentResult(org.w3c.dom.Document document) {
		this.documentResult = document;
	}
	
	public xtc.server.nodeSvc.XTCnode getNodeResult() {
		return nodeResult;
	}
	
	public void setNodeResult(xtc.server.nodeSvc.XTCnode node) {
		this.nodeResult = node;
	}
	
	public ArrayList<xtc.server.nodeSvc.XTCnode> getNodeListResult() {
		return nodeListResult;
	}
	
	public void setNodeListResult(ArrayList<xtc.server.nodeSvc.XTCnode> nodeListResult) {
		this.nodeListResult = nodeListResult;
	}
	
	public void addInfoObject(InfoObject object) {
		if ( infoObjects == null ) {
			infoObjects = new ArrayList<InfoObject>();
		}
		infoObjects.add(object);
	}
	
	public List<InfoObject> getInfoObjects() {
		return infoObjects;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}
	
	public void setResultType(ResultType type ) {
		this.type = type;
	}
	
	public ResultType getResultType() {
		return type;
	}
}
