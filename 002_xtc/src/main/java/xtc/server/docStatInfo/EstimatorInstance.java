/*
 * Pairs an estimator descriptor with the estimator object built or loaded for it. Equality and
 * hashing use only the descriptor, so a new instance wrapping a descriptor lets a list lookup find
 * the stored entry. The estimator object is not serialized and must be supplied again through
 * setInstance, which checks it against the descriptor's estimator class.
 */
package xtc.server.docStatInfo;

import java.io.Serializable;

public class EstimatorInstance implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final EstimatorDescriptor descriptor; // parameter object
	/**
	 * Transient, so it is null after deserialization until setInstance fills it.
	 */
	private transient 		AbstractEstimator instance;   // the estimator instance
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((descriptor == null) ? 0 : descriptor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EstimatorInstance other = (EstimatorInstance) obj;
		if (descriptor == null) {
			if (other.descriptor != null)
				return false;
		} else if (!descriptor.equals(other.descriptor))
			return false;
		return true;
	}

	public EstimatorInstance(EstimatorDescriptor descriptor, AbstractEstimator instance) {
		this.descriptor = descriptor;
		this.instance = instance;
	}
	
	public EstimatorInstance(EstimatorDescriptor descriptor) {
		this(descriptor, null);
	}

	public EstimatorDescriptor getDescriptor() {
		return descriptor;
	}

	public AbstractEstimator getInstance() {
		return instance;
	}

	// Sets the instance that is associated with this descriptor to the specified instance.
	// This method must be careful due to possible class cast exceptions
	public void setInstance(Object instance) throws ClassCastException {
		// Only an object of the estimator type's class or a subclass is stored; anything else is
		// logged and rejected with a ClassCastException, and the current instance stays as it was.
		if (this.descriptor.getEstimatorType().getEstimatorClass().isInstance(instance))
			this.instance = (AbstractEstimator) instance;
		else {
			DBServices.debugStatic(this, String.format("Could not set instance for estimator: Expecting instance of %s, got %s", 
					this.descriptor.getEstimatorType().getEstimatorClass().getName(), instance.getClass().getName()));
			throw new ClassCastException("Could not set instance for estimator");
		}
	}
}
