package xtc.server.xmlSvc2.optimizer.estimator;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.statistics.StatisticsManager;
import xtc.server.metaData.statistics.StatisticsManagerFactory;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Calculates the estimation of a xpath-expression.
 * 
 * 
 */
class Estimator {
	
	/**
	 * Context of the Estimitor.
	 */
	private XTCxqueryContext context;	
	
	/**
	 * Provides the statistics of the document.
	 */
	private StatisticsManager statisticsManager;
	
	/**
	 * 
	 * @param context
	 * @param doc
	 */
	Estimator(XTCxqueryContext context, Locator doc) {
		this.context = context;
		try {
            // If the factory throws, the exception is only printed and statisticsManager stays
            // null, so every later estimate call fails with a null pointer.
            this.statisticsManager = new StatisticsManagerFactory()
                    .newInstance(context, doc);
        } 
		catch (XTCexception cexception) {
    		// XXX: Exception handling
        	cexception.printStackTrace();
        }
	}
	
	/**
	 * Returns the cardinality of the given element.
	 * 
	 * @return
	 */
	public double getTotalCard(String elementName) {		
		return this.statisticsManager.getElementCardinality(elementName);
	}
	
	/**
	 * Total amount of all Elements Cardinality
	 * @return
	 */
	public double getTotalElementCount() {
		return this.statisticsManager.getTotalElementCount();
	}
	
	/**
	 * Calculates the Output Cardinality.
	 * 
	 * @param previousElementName
	 *            the element of the previous step.
	 * @param currentElementName
	 *            the element of the current step.
	 * @param previousCardinality
	 *            the previous card.
	 * @param inputCardinality
	 *            the selectivity of an predicate.
	 * @param axis
	 *            the axis of the step.
	 * @param isLocationPath
	 *            whether the step belongs to the location path.
	 * @return
	 * @throws EstimationException 
	 */
	public double getOutputCard(String previousElementName, String currentElementName, double previousCardinality, double inputCardinality, int axis, boolean isLocationPath) throws EstimationException {
		/* a step not on the location path is a step in a predicate */
		if (isLocationPath) {
			// Location-path steps are scaled by the incoming cardinality, while predicate steps
			// use the raw statistics.
			return getLocationStepOutputCard(previousElementName, currentElementName, previousCardinality, inputCardinality, axis);
		}
		else {
			return getPredicateStepOutputCard(previousElementName, currentElementName, previousCardinality, inputCardinality, axis);
		}
	}
	
	/**
	 * Calculates the Output Cardinality.
	 * 
	 * @param previousElementName
	 *            the element of the previous step.
	 * @param currentElementName
	 *            the element of the current step.
	 * @param previousCardinality
	 *            the previous card.
	 * @param inputCardinality
	 *            the selectivity of an predicate.
	 * @return
	 */
	private double getPredicateStepOutputCard(String previousElementName, String currentElementName, double previousCardinality, double inputCardinality, int axis) {
		// previousCardinality and inputCardinality are ignored here, and the statistics are asked
		// with the location flag set to false.
		return this.statisticsManager.getOutputCardinality(previousElementName, 
				currentElementName, false, axis);
	}
	
	/**
	 * 
	 * @param previousElementName
	 * @param currentElementName
	 * @param previousCardinality
	 * @param inputCardinality
	 * @param axis
	 * @throws EstimationException 
	 */
	private double getLocationStepOutputCard(String previousElementName, String currentElementName, double previousCardinality, double inputCardinality, int axis) throws EstimationException {
		double result = 0;
		// A negative value means the value is unknown. If both are unknown, the raw statistic for
		// the element pair is used.
		if (previousCardinality < 0 && inputCardinality < 0) {
			result = this.statisticsManager.getOutputCardinality(previousElementName, 
					currentElementName, true, axis);
		}
		/* non-selective access */
		else if (previousCardinality >= 0 && inputCardinality < 0) {
			// The pair statistic is scaled by the fraction of previous elements still flowing in.
			// For example, 50 of 200 previous elements with 400 output elements gives 50 / 200 *
			// 400 = 100. A previous element cardinality of zero gives an estimate of zero.
			double previousTotal = this.statisticsManager.getElementCardinality(previousElementName);
			result = previousTotal == 0 ? 0 : Math.rint(previousCardinality 
					/ previousTotal
					* this.statisticsManager.getOutputCardinality(previousElementName, 
							currentElementName, true, axis));
		} 
		else {
			// This is reached whenever inputCardinality is non-negative, or when the previous
			// cardinality is unknown but an input cardinality is given.
			throw new EstimationException("Could not estimate the output cardinality");
		}
		return result;
	}
	
	/**
	 * 
	 * @return
	 */
	public double getEvaluationCost() {
		// TODO: Implement
		return 1;
	}

	/**
	 * 
	 * @return
	 */
	public double getPredicateSelectivity() {
		// TODO Do real calculation
		return 1;
	}
	
}
