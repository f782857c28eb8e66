/*
 * Holds the mutable state of a step-by-step estimation over a path. That state is the step count,
 * the axis and target vocabulary id of the current step, an optional predicate and locator, and
 * the results of the current and previous steps. Callers set the axis and target for a step and
 * then call setResult. setResult shifts the current result into previousCardinality, records the
 * target as the previous id and advances the step count.
 */
package xtc.server.docStatInfo;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc.XTCxpathPredicate;

public abstract class AbstractEstimationContext implements EstimationContext {

  protected int stepCount = 0;

  protected Axis axis = null;

  protected int targetVocID = 0;

  protected int previousVocID = 0;

  /**
   * Starts at 1.0, so a first step sees a neutral previous cardinality before any setResult.
   */
  protected double previousCardinality = 1.0;

  protected double stepResult = 0.0;

  protected XTCxpathPredicate predicate = null;

  protected Locator locator = null;

  public Locator getLocator() {
    return locator;
  }

  public void setLocator(Locator locator) {
    this.locator = locator;
  }

  public AbstractEstimationContext(int stepCount, Axis axis, int targetVocID,
      XTCxpathPredicate predicate) {
    this.stepCount = stepCount;
    this.targetVocID = targetVocID;
    this.axis = axis;
    this.predicate = predicate;
  }

  public AbstractEstimationContext(int stepCount, Axis axis, int targetVocID) {
    this(stepCount, axis, targetVocID, null);
  }

  public AbstractEstimationContext(Axis axis, int targetVocID) {
    this(0, axis, targetVocID);
  }

  public AbstractEstimationContext() {

  }

  /**
   * The predicate and locator are assigned as references, so the copy shares those objects with
   * the source.
   */
  public AbstractEstimationContext(AbstractEstimationContext copy) {
    this(copy.getStepCount(), copy.getAxis(), copy.getTargetVocID(), copy
        .getPredicate());
    this.previousVocID = copy.getPreviousVocID();
    this.previousCardinality = copy.getPreviousCardinality();
    this.stepResult = copy.getStepResult();
    this.locator = copy.getLocator();
  }

  /**
   * The order matters, because previousCardinality must read stepResult before it is overwritten.
   * Example: with stepResult 4.0, target 7 and count 2, setResult(10.0) leaves previousCardinality
   * 4.0, stepResult 10.0, previousVocID 7 and count 3.
   */
  public void setResult(double result) {
    this.previousCardinality = this.stepResult;
    setStepResult(result);
    setPreviousVocID(this.targetVocID);
    incStepCount();
  }

  /**
   * increases the step count by one
   */
  public void incStepCount() {
    stepCount++;
  }

  /**
   * number of steps done so far
   */
  public int getStepCount() {
    return this.stepCount;
  }

  /**
   * axis linking to the current target vocID
   */
  public Axis getAxis() {
    return axis;
  }

  public void setAxis(Axis axis) {
    this.axis = axis;
  }

  /**
   * Only labels known to Axis.match(String) are accepted; any other label throws before the axis
   * changes.
   */
  public void setAxis(String axisLabel) throws XTCexception {
    Axis axis = Axis.match(axisLabel);
    this.setAxis(axis);
  }

  /**
   * last target label
   */
  public int getTargetVocID() {
    return this.targetVocID;
  }

  public void setTargetVocID(int vocID) {
    this.targetVocID = vocID;
  }

  public int getPreviousVocID() {
    return this.previousVocID;
  }

  public void setPreviousVocID(int vocID) {
    this.previousVocID = vocID;
  }

  @Override
  public double getStepResult() {
    return stepResult;
  }

  public void setStepResult(double stepResult) {
    this.stepResult = stepResult;
  }

  public XTCxpathPredicate getPredicate() {
    return predicate;
  }

  public void setPredicate(XTCxpathPredicate predicate) {
    this.predicate = predicate;
  }

  public double getPreviousCardinality() {
    return previousCardinality;
  }

}
