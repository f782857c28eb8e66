package xtc.server.docStatInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Identifies one estimator by its type and parsed parameters. Equality and hashing use only those
 * two fields, so descriptors that differ only in index location compare equal.
 */
public class EstimatorDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final 				XTCestimatorType 		 estimatorType;
	private final 				XTCestimatorParameters 	 parameters;
	/**
	 * Transient because PageID is written by hand as a string in writeObject and rebuilt in
	 * readObject. Stays null until the estimator's data has been written to an index.
	 */
	private transient			PageID indexLocation;

	// Create a new descriptor with the specified parameter string.
	// Note that the parameter string may be null if no parameters are needed.
	// The parameters are parsed and checked with the parser that is set up for this estimator type.
	// Throws an exception if the parameters are not correct
	public EstimatorDescriptor (XTCestimatorType type, String parameterString) throws XTCexception {
		this.estimatorType = type;  // the type of the estimator
		this.indexLocation = null;  // page where the data for this estimator is stored
		// The parameter object is built from the type's own parameter template, so two descriptors
		// of one type share a parser. parse then validates the caller's string against it.
		parameters = XTCestimatorParameters.fromString(type.getParameterString()); // the parameter object
		parameters.parse(parameterString); // check the parameter string; an exception is thrown if it is invalid
	}

	// Create a new descriptor, but do not use any parameters
	public EstimatorDescriptor (XTCestimatorType type) throws XTCexception {
		this(type, null);
	}

	///////////////////////
	/// Object Handling ///
	///////////////////////
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((estimatorType == null) ? 0 : estimatorType.hashCode());
		result = prime * result
				+ ((parameters == null) ? 0 : parameters.hashCode());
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
		EstimatorDescriptor other = (EstimatorDescriptor) obj;
		if (estimatorType == null) {
			if (other.estimatorType != null)
				return false;
		} else if (!estimatorType.equals(other.estimatorType))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		return true;
	}

	public XTCestimatorType getEstimatorType() {
		return estimatorType;
	}

	public XTCestimatorParameters getParameters() {
		return parameters;
	}

	public PageID getIndexLocation() {
		return indexLocation;
	}
	
	public void setIndexLocation(PageID indexLocation) {
		this.indexLocation = indexLocation;
	}
	
	// The string identifier should be unique for each descriptor
	public String getStringIdentifier () {
		// Relies on the parameters' hash code, so two parameter sets with the same hash give the
		// same identifier.
		return new String(this.estimatorType.toString() + " " + Integer.toString(this.parameters.hashCode()));
		// TODO check if this is unique for each parameters object
	}

	@Override
	public String toString() {
		String indexLoc = (this.indexLocation == null) ? "null" : this.indexLocation.toString();
		// When parameters are null the padding space is dropped as well, so the output becomes
		// "TYPE [index=...]".
		String paramString = parameters == null ? "" : parameters + " "; 
		return String.format("%s %s[index=%s]", this.estimatorType.toString(), paramString, indexLoc);
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// indexLocation must be set before serializing. A descriptor that has never been stored
		// reaches toString on null here.
		out.writeObject(this.indexLocation.toString());
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads the string written by writeObject in the same position. Both methods must stay in
		// step.
		this.indexLocation = PageID.fromString((String) in.readObject());
	}
	
}
