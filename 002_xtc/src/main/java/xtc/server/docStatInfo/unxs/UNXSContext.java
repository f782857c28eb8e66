package xtc.server.docStatInfo.unxs;

import java.util.Hashtable;

import xtc.server.docStatInfo.AbstractEstimationContext;
import xtc.server.docStatInfo.Axis;
import xtc.server.docStatInfo.EstimationContext;

/**
 * An EstimationContext for the UNXS used with
 * {@link UNXS#estimateStep(XTCtransaction, UNXSContext)}.
 */
public class UNXSContext extends AbstractEstimationContext implements EstimationContext {	
	public EstimationMethod paramEstimationMethod = null;
	public TextEstimationMethod paramTextEstimationMethod = null;
	
	private int greatestRecLevel;
	private Hashtable<Integer, Integer> vocidOccur = null;
	private int previousDPC;
	private double lastNoDivisorCardinality;
	
	/**
	 * @param axis						The XPath axis to use.
	 * @param targetVocID				The vocid of the step's target node.
	 * @param paramEstimationMethod		The estimation algorithm to use.
	 * @param paramTextEstimationMethod	The text estimation method which was provided by
	 * 									the user.
	 */
	public UNXSContext(Axis axis, int targetVocID, EstimationMethod paramEstimationMethod, TextEstimationMethod paramTextEstimationMethod) {
		super(axis, targetVocID);
		this.vocidOccur = new Hashtable<Integer, Integer>();
		this.greatestRecLevel = 0;
		this.previousDPC = 1;
		this.lastNoDivisorCardinality = 0;
		this.paramEstimationMethod = paramEstimationMethod;
		this.paramTextEstimationMethod = paramTextEstimationMethod;
	}

	/**
	 * @param axis						The XPath axis to use.
	 * @param targetVocID				The vocid of the step's target node.
	 * @param paramEstimationMethod		The estimation algorithm to use.
	 */
	public UNXSContext(Axis axis, int targetVocID, EstimationMethod paramEstimationMethod) {
		this(axis, targetVocID, paramEstimationMethod, null);
	}
	
	/**
	 * Initializes the context with the given estimation method
	 * and plain '/' and '//' pathindex definition.
	 * 
	 * @param paramTextEstimationMethod	The method of text estimation to use (word
	 * 									significance, frequencies...)
	 */
	public UNXSContext(EstimationMethod paramEstimationMethod, TextEstimationMethod paramTextEstimationMethod) {
		super();
		
		this.vocidOccur = new Hashtable<Integer, Integer>();
		this.greatestRecLevel = 0;
		this.previousDPC = 1;
		this.lastNoDivisorCardinality = 0;
		this.paramEstimationMethod = paramEstimationMethod;
		this.paramTextEstimationMethod = paramTextEstimationMethod;
	}
	
	/**
	 * @see UNXSContext#UNXSContext(EstimationMethod, TextEstimationMethod)
	 */
	public UNXSContext(EstimationMethod paramEstimationMethod) {
		this(paramEstimationMethod, null);
	}
	
	/**
	 * Constructs an UNXSContext with the default EstimationMethod.
	 * 
	 * @param axis						The XPath axis to use.
	 * @param targetVocID				The vocid of the step's target node.
	 */
	public UNXSContext(Axis axis, int targetVocID) {
		this(axis, targetVocID, EstimationMethod.getDefault());
	}
	
	/**
	 * @see UNXSContext#UNXSContext(EstimationMethod)
	 */
	public UNXSContext() {
		this(EstimationMethod.getDefault());
	}
	
	/**
	 * Copy constructor.
	 */
	public UNXSContext(UNXSContext other) {
		super(other);
		// The occurrence table is shared and not copied, so addOccurrence on a copy also changes
		// the original and its greatest level. lastNoDivisorCardinality is not copied and starts
		// at 0.
		this.vocidOccur = other.vocidOccur;
		this.greatestRecLevel = other.getGreatestRecLevel();
		this.previousDPC = other.getPreviousDPC();	
        this.paramEstimationMethod = other.paramEstimationMethod;
        this.paramTextEstimationMethod = other.paramTextEstimationMethod;
	}
	
	public void setResult(double stepResult, int previousDPC) {
		super.setResult(stepResult);
		this.previousDPC = previousDPC;
	}
	
	public void addOccurrence(int targetVocID) {
		if (this.vocidOccur.containsKey(targetVocID))
			this.vocidOccur.put(targetVocID, this.vocidOccur.get(targetVocID)+1);
		else
			this.vocidOccur.put(targetVocID, 1);		
		// The level is the occurrence count minus one: the second time a name appears gives level
		// 1.
		if (this.vocidOccur.get(targetVocID)-1 > this.greatestRecLevel)
				this.greatestRecLevel = this.vocidOccur.get(targetVocID)-1;
	}
	
	public void addTargetOccurrence() {
		this.addOccurrence(this.getTargetVocID());
	}
	
	public int getGreatestRecLevel() {
		return this.greatestRecLevel;
	}
	
	public int getPreviousDPC() {
		return this.previousDPC;
	}
	
	public void setPreviousDPC(int previousDPC) {
		this.previousDPC = previousDPC;
	}
	
	/**
	 * @return The last cardinality that was stored
	 * by a previous {@link #setLastNoDivisorCardinality(double)}
	 * which is assumed to be called after each step only.
	 */
	public double getLastNoDivisorCardinality() {
		return this.lastNoDivisorCardinality;
	}
	
	/**
	 * For (simple) Min/Max PathEstimations.
	 * @param lastNoDivisorCardinality		Stores this number
	 * 										(which is to be set after every step).
	 */
	public void setLastNoDivisorCardinality(double lastNoDivisorCardinality) {
		this.lastNoDivisorCardinality = lastNoDivisorCardinality;
	}	
}
