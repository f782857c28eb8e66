/*
 * Holds the numbers for one estimation step: accumulated and per-step cardinality and selectivity,
 * all doubles with public setters.
 */
package xtc.server.docStatInfo;

public class EstimatedStepResult {

	private double accumulatedCardinality = 0.0;
	private double accumulatedSelectivity = 0.0;
  public double getStepCardinality() {
    return stepCardinality;
  }

  public void setStepCardinality(double stepCardinality) {
    this.stepCardinality = stepCardinality;
  }

  public double getStepSelectivity() {
    return stepSelectivity;
  }

  public void setStepSelectivity(double stepSelectivity) {
    this.stepSelectivity = stepSelectivity;
  }

  protected double stepCardinality = 0.0;
	protected double stepSelectivity = 0.0;
	
	
	/**
	 * Only the step cardinality is set; the other three values are 0.0.
	 */
	public EstimatedStepResult(double card) {
		this(0.0, 0.0, card, 0.0);
	}
	
	public EstimatedStepResult(double accCard, double accSel, double stepCard, double stepSel) {
		this.accumulatedCardinality = accCard;
		this.accumulatedSelectivity = accSel;
		this.stepCardinality = stepCard;
		this.stepSelectivity = stepSel;
	}
	
	@Override
	public String toString() {
		// Prints six decimals each, e.g. "ac 15.000000, as 0.500000, sc 5.000000, ss 0.500000".
		return String.format("ac %f, as %f, sc %f, ss %f", getAccumulatedCardinality(),
				getAccumulatedSelectivity(),
				this.stepCardinality,
				this.stepSelectivity);
	}

	public void setAccumulatedCardinality(double accumulatedCardinality) {
		this.accumulatedCardinality = accumulatedCardinality;
	}

	public double getAccumulatedCardinality() {
		return this.accumulatedCardinality;
	}

	public void setAccumulatedSelectivity(double accumulatedSelectivity) {
		this.accumulatedSelectivity = accumulatedSelectivity;
	}

	public double getAccumulatedSelectivity() {
		return this.accumulatedSelectivity;
	}
	
	
	
}
