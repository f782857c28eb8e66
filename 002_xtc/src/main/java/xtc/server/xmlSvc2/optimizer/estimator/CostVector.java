package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;

/**
 * Represents a CostVector for an element in a XML-path.
 * 
 * 
 */
public class CostVector {

	/**
	 * the document this cost vector is for.
	 */
	private Locator document;

	/**
	 * Cpu Cost.
	 */
	private double cpuCost;

	/**
	 * I/O Cost.
	 */
	private double ioCost;

	/**
	 * The total Cost.
	 * 
	 */
	private double totalCost;

	/**
	 * The Output Cardinality.
	 */
	private double outputCardinality;

	/**
	 * The Path-Expression this one is built on.
	 */
	private SimplePathExpr pathExpr;

	/**
	 * Defines whether an caching node is scanned and thus no statistics can be
	 * expected, because the path expression is not rewritten.
	 */
	private boolean documentAccess;

	/**
	 * The name of the element.
	 */
	private String outputElementName;

	/**
	 * Zero value used to initialize the costs.
	 */
	private static final double no = 0;

	/**
	 * The selectivity of the predicate inside this base access.
	 */
	private double selectivity;

	/**
	 * Creates a new Costvector for a specific document.
	 * 
	 * @param document
	 *            the document which is target to this costVector.
	 * @param cpuCost
	 *            the cpuCost.
	 * @param ioCost
	 *            the ioCost.
	 */
	// XXX: How to set the selectivity?
	CostVector(Locator document, double cpuCost, double ioCost,
			double outputCardinality) {
		super();
		// The fields are first reset to zero and then overwritten from the arguments, so only
		// totalCost and outputCardinality-independent state keep the zero start; selectivity stays
		// 0 unless the five-argument constructor sets it.
		this.cpuCost = no;
		this.ioCost = no;
		this.totalCost = no;
		this.outputCardinality = no;
		this.documentAccess = false;
		this.document = document;
		this.cpuCost = cpuCost;
		this.ioCost = ioCost;
		this.outputCardinality = outputCardinality;
	}

	/**
	 * 
	 * @param document
	 * @param cpuCost
	 * @param ioCost
	 * @param outputCardinality
	 * @param selectivity
	 */
	public CostVector(Locator document, double cpuCost, double ioCost,
			double outputCardinality, double selectivity) {
		// Delegates so the zero initialization and field assignment happen once, then adds the
		// selectivity on top.
		this(document, cpuCost, ioCost, outputCardinality);
		this.selectivity = selectivity;
	}

	/**
	 * 
	 * @return Returns the cpuCost.
	 */
	public double getCpuCost() {
		// Costs are stored unrounded but always returned rounded to the nearest integer, with ties
		// going to the even value, so 2.5 gives 2 and 3.5 gives 4.
		return Math.rint(cpuCost);
	}

	/**
	 * 
	 * @return Returns the ioCost.
	 */
	public double getIoCost() {
		return Math.rint(ioCost);
	}

	/**
	 * 
	 * @return Returns the outputCardinality.
	 */
	public double getOutputCardinality() {
		return Math.rint(outputCardinality);
	}

	/**
	 * 
	 * @return Returns the totalCost.
	 */
	public double getTotalCost() {
		// A total of zero is treated as not yet computed, so the sum is recomputed on every call
		// when both rounded costs add up to zero. Once it is non-zero it is cached, and later
		// increases to the cpu or io cost do not change it.
		if (this.totalCost == 0) {
			// The sum uses the rounded getters, for example a cpu cost of 1.4 and an io cost of
			// 2.6 give 1 + 3 = 4.
			this.totalCost = this.getIoCost() + this.getCpuCost();
		}
		return this.totalCost;
	}

	/**
	 * 
	 * @return Returns the document.
	 */
	protected Locator getDocument() {
		return document;
	}

	/**
	 * 
	 * @return Returns the pathExpr.
	 */
	protected SimplePathExpr getPathExpr() {
		return pathExpr;
	}

	/**
	 * Sets the pathExpr to the value.
	 * 
	 * @param pathExpr
	 *            The pathExpr to set.
	 */
	protected void setPathExpr(SimplePathExpr pathExpr) {
		this.pathExpr = pathExpr;
	}

	/**
	 * 
	 * @return Returns the documentAccess.
	 */
	protected boolean isDocumentAccess() {
		return documentAccess;
	}

	/**
	 * Sets the documentAccess to the value.
	 * 
	 * @param documentAccess
	 *            The documentAccess to set.
	 */
	protected void setDocumentAccess(boolean documentAccess) {
		this.documentAccess = documentAccess;
	}

	/**
	 * 
	 * @return Returns the outputElementName.
	 */
	public String getOutputElementName() {
		return this.outputElementName;
	}

	/**
	 * 
	 * @return the element name of the last step of the path expression.
	 */
	public String getLastElementOfStep() {
		// This needs pathExpr to be set and to have at least one step. Otherwise it fails with a
		// null pointer or an index error.
		return this.pathExpr.getSteps()
				.get(this.pathExpr.getSteps().size() - 1).getElementName();
	}

	/**
	 * Sets the outputElementName to the value.
	 * 
	 * @param outputElementName
	 *            The outputElementName to set.
	 */
	protected void setOutputElementName(String outputElementName) {
		this.outputElementName = outputElementName;
	}

	protected void setCpuCost(double cpuCost) {
		this.cpuCost = cpuCost;
	}

	protected void setIoCost(double ioCost) {
		this.ioCost = ioCost;
	}

	public void increaseIoCost(double cost) {
		// This adds to the raw value; rounding only happens when the cost is read.
		this.ioCost += cost;
	}

	public void increaseCpuCost(double cost) {
		this.cpuCost += cost;
	}

	public void setOutputCardinality(double outputCardinality) {
		this.outputCardinality = outputCardinality;
	}

	public String toString() {
		// The string is built from the raw, unrounded costs, not the rounded getter values.
		return "element +" + outputElementName + "cpu " + cpuCost + " ioCost"
				+ ioCost;
	}

	/**
	 * 
	 * @return the selectivity.
	 */
	public double getSelectivity() {
		return this.selectivity;
	}
}
