/*
 * Collects the per-step cardinality and selectivity estimates for one query, together with the
 * estimator used and the elapsed time, and renders them as a table. Steps are appended with
 * addStep. The one-value form derives the accumulated and step selectivities from the previous
 * step. Time from each startTimer/stopTimer pair is added to duration.
 */
package xtc.server.docStatInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EstimatedResult implements Iterable<EstimatedStepResult>{

	protected final String query;

	/**
	 * the result list
	 */
	protected List<EstimatedStepResult> steps = null;

	protected XTCestimator estimator = null;

	/**
	 * duration in milliseconds
	 */
	public long duration;

	public long start;
	
  /**
   * When true, toString leaves out the leading separator line.
   */
  public boolean isPredicate = false;

	public EstimatedResult(XTCestimator estimator, String query, boolean isPredicate) {
		super();
		this.query = query;
		this.steps = new ArrayList<EstimatedStepResult>();
		this.estimator = estimator;
    this.isPredicate = isPredicate;
	}

	public void resetTimer() {
		duration=0;
	}
	
	public void startTimer() {
		start = System.currentTimeMillis();
	}

	public void stopTimer() {
		// Also restarts start, so a second stopTimer without a startTimer adds only the time since
		// the first stop.
		duration += System.currentTimeMillis() - start;
		start = System.currentTimeMillis();
	}

	public void addStep(double accumulatedCard, double accumulatedSel,
			double stepCard, double stepSel) {
		this.steps.add(new EstimatedStepResult(accumulatedCard, accumulatedSel,
				stepCard, stepSel));
	}

	public void addStep(double result) {
		EstimatedStepResult last = getLastStep();
		// First step example: addStep(10) stores accumulated card 10, accumulated sel 1.0, step
		// card 10 and step sel 1.0.
		if (last == null) {
			addStep(result, 1.0, result, 1.0);
		} else {
			// Continuing the example, addStep(5) gives accumulated card 15, accumulated sel 5/10 =
			// 0.5, step card 5 and step sel 5/10 = 0.5. These are double divisions, so a previous
			// value of 0 yields Infinity or NaN rather than an exception.
			double accCard = last.getAccumulatedCardinality() + result;
			double accSel = result / last.getAccumulatedCardinality();
			double stepCard = result;
			double stepSel = result / last.getStepCardinality();

			addStep(accCard, accSel, stepCard, stepSel);
		}
	}

	public EstimatedStepResult getLastStep() {
		if (steps.size() == 0) {
			return null;
		}
		return steps.get(steps.size() - 1);
	}

	public int getNumberOfSteps() {
		return steps.size();
	}

	@Override
	public String toString() {
		StringWriter resultWriter = new StringWriter();
		PrintWriter res = new PrintWriter(resultWriter);

    if (!this.isPredicate) {
      res.printf("**********************************\n");
    }
		res.printf("QUERY: %s\n", this.query);
		res.printf("DURATION: %d ms\n", this.duration);
		res.printf("ESTIMATOR: %s\n", this.estimator);

		// Builds five rows with one tab-separated column per step: the indices as width-12
		// integers and the values with ten decimals.
		String buildString1 = "       STEP   ";
		String buildString2 = "ACCUM. CARD ->";
		String buildString3 = "ACCUM. SEL  ->";
		String buildString4 = "  STEP CARD ->";
		String buildString5 = "  STEP SEL  ->";

		for (int i = 0; i < steps.size(); i++) {
			EstimatedStepResult r = steps.get(i);

			buildString1 += String.format("%12d\t", i);
			buildString2 += String.format("%.10f\t", r
					.getAccumulatedCardinality());
			buildString3 += String.format("%.10f\t", r
					.getAccumulatedSelectivity());
			buildString4 += String.format("%.10f\t", r.stepCardinality);
			buildString5 += String.format("%.10f\t", r.stepSelectivity);
		}

		res.println(buildString1);
		res.println(buildString2);
		res.println(buildString3);
		res.println(buildString4);
		res.println(buildString5);

		res.printf("**********************************\n");
		
		return resultWriter.toString();
	}

  public EstimatedStepResult getStepResult(int i) {
    // Throws IndexOutOfBoundsException for any i outside 0 to getNumberOfSteps()-1.
    return this.steps.get(i);    
  }

  @Override
  public Iterator<EstimatedStepResult> iterator() {
    return this.steps.iterator();
  }
}
