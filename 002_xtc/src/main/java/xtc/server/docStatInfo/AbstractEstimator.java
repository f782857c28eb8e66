/*
 * Base for statistics estimators, with static methods that build, store and reload them by
 * reflection, driven by an EstimatorDescriptor. Building calls the estimator class's constructor
 * that takes a BuildingHelper. Saving calls the class's serialize method, or else writes the whole
 * object through IndexStorer. Loading calls the constructor that takes DBServices and an
 * IndexIterator, or else reads the stored object back. Because dbServices is transient,
 * loadStructure reinstalls it after either path. Subclasses supply view and can receive name/value
 * options through setParameters.
 */
package xtc.server.docStatInfo;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.taSvc.XTCtransaction;

public abstract class AbstractEstimator implements XTCestimator, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Java serialization skips transient fields, so an object read back holds null here until
   * setDbServices runs.
   */
  protected transient DBServices dbServices;
  
  /**
   * parameters set through setParameters
   */
  protected XTCestimatorParameters estimationParams;
  

	/**
	 * buildStructure looks up a constructor with this same argument type in each subclass.
	 */
	protected AbstractEstimator(BuildingHelper helper) {
		this(helper.dbServices);
		
		parameters = null;
	}
	
	protected AbstractEstimator(DBServices dbServices) {
    this.dbServices = dbServices;
    
  }

  @SuppressWarnings("unchecked")
  public static <T extends AbstractEstimator> T buildStructure(
      XTCtransaction ta, DBServices services, String docName,
      EstimatorDescriptor descriptor) throws XTCexception {
    AbstractEstimator object = null;
    
    try {
      // The helper resolves the document locator and, if the descriptor's type needs it, the PS
      // tree, so a missing PS tree fails here.
      BuildingHelper helper = new BuildingHelper(services, ta, descriptor, docName);
      // getConstructor finds only public constructors, so a subclass must declare a public
      // constructor taking just a BuildingHelper.
      Constructor<?> constr = descriptor.getEstimatorType().getEstimatorClass()
          .getConstructor(BuildingHelper.class);
      object = (AbstractEstimator) constr.newInstance(helper);
    } catch (NoSuchMethodException e) {
			XTCexception xtcex = new XTCexception("Summary structure class does not implement the required constructor");
			xtcex.setStackTrace(e.getStackTrace());
			throw xtcex;
    } catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the estimator constructor and keeps that
			// exception's stack trace.
			XTCexception xtcex = new XTCexception(e.getCause());
			xtcex.setStackTrace(xtcex.getCause().getStackTrace());
			throw xtcex;
    } catch (Exception e) {
      throw new XTCexception(e);
    }
		// The comparison is on the exact class, so an instance of a subclass of the descriptor's
		// class is rejected too.
		if (object != null && object.getClass() != descriptor.getEstimatorType().getEstimatorClass()) {
			throw new XTCexception("Object constructed from summary build is not an instance of " +
					descriptor.getEstimatorType().getEstimatorClass().getName());
		}
		
    // Unchecked cast: if the caller picks the wrong T, the failure surfaces later as a
    // ClassCastException in the caller.
    return (T) object;
  }

  public static void saveStructure(XTCtransaction ta,
      IndexIterator destinationIterator, EstimatorInstance object)
      throws XTCexception {
    EstimatorDescriptor descriptor = object.getDescriptor();
    try {
      // The descriptor records the page the iterator is on when writing starts; a location that is
      // already set is kept.
      if (descriptor.getIndexLocation() == null) {
        descriptor.setIndexLocation(destinationIterator.getCurrentPageID());
      }

      Method m = descriptor.getEstimatorType().getEstimatorClass().getMethod(
          "serialize", XTCtransaction.class, IndexIterator.class);

      m.invoke(descriptor.getEstimatorType().getEstimatorClass().cast(
          object.getInstance()), ta, destinationIterator);
    } catch (NoSuchMethodException e) {
      try {
        if (descriptor.getIndexLocation() == null) {
          descriptor.setIndexLocation(destinationIterator.getCurrentPageID());
        }

        // Without a public serialize(XTCtransaction, IndexIterator) method, the whole instance is
        // written through IndexStorer instead.
        IndexStorer.writeObject(object.getInstance(), ta, destinationIterator);
      } catch (Exception ex) {
      	ex.printStackTrace();
        throw new XTCexception(ex);
      }
    } catch (InvocationTargetException e) {
      throw new XTCexception(e.getCause());
    } catch (Exception e) {
      throw new XTCexception(e);
    }
  }

  public static AbstractEstimator loadStructure(DBServices services,
      IndexIterator locateIterator, EstimatorDescriptor descriptor)
      throws XTCexception {
    AbstractEstimator object = null;
    try {
      Constructor<?> constr = descriptor.getEstimatorType().getEstimatorClass()
          .getConstructor(DBServices.class, IndexIterator.class);
      object = (AbstractEstimator) constr.newInstance(services, locateIterator);
    } catch (NoSuchMethodException e) {
      try {
        if (descriptor.getIndexLocation() == null) {
          // The catch just below catches this exception and wraps it in another XTCexception.
          throw new XTCexception(
              "Cannot load estimator object: No correspondant index PageID was found in descriptor");
        }
        Object result = IndexStorer.readObject(locateIterator);
        // The stored object must be of exactly the descriptor's class; a subclass fails as well.
        if (result.getClass() != descriptor.getEstimatorType()
            .getEstimatorClass()) {
          throw new XTCexception(
              "Cannot load estimator object: Descriptor contained different class from the serialized object");
        }
        object = (AbstractEstimator) result;
      } catch (Exception ex) {
        throw new XTCexception(ex);
      }
    } catch (InvocationTargetException e) {
      throw new XTCexception(e.getCause());
    } catch (Exception e) {
      throw new XTCexception(e);
    }

    // Both load paths reach this line, so the services reference is set on deserialized objects as
    // well.
    object.setDbServices(services);
    
    return object;
  }

  /**
   * maybe EstimatorParameters should be other than a 
   * string[], but parsed out of the cli somewhere.
   * 
   * @param params
   * @throws XTCexception
   */
  public void setParameters(String[] params) throws XTCexception {
    // Each entry is either "name=value" or a bare "name", which gets the value "true". An entry
    // such as "a=b=c" or "a=" does not split into exactly two parts and throws. Example:
    // {"k=5","v"} sets k to "5" and v to "true".
    for (String s : params) {
    	String paramName = "";
    	String paramValue = "";
    	
    	if(s.contains("=")) {
    		String[] splitted = s.split("=");
    		if(splitted.length != 2)
    			throw new XTCexception();
    		
    		paramName = splitted[0];
    		paramValue = splitted[1];
    	} else {
    		paramName = s;
    		paramValue = "true"; // TODO maybe we should fail if our estimatortype does not know that param
    	}
    	
    	// Created on the first entry, so an empty array leaves estimationParams null.
    	if(this.estimationParams == null) 
        this.estimationParams = new XTCestimatorParameters();
      
      XTCestimatorParameters p = this.estimationParams;
      p.setParameter(paramName, paramValue);
    }
  }
  
  @Override
  public abstract void view(XTCtransaction taID, String docName, PrintWriter out) throws XTCexception;
  
	public XTCestimatorParameters parameters;

	public void setDbServices(DBServices dbServices) {
    DBServices.debugStatic(this, "Restoring DBServices object in AbstractEstimator");
    
    // A null argument is still stored; it is only logged as a warning.
    if (dbServices == null) {
      DBServices.debugStatic(this, "WARNING: DBServices object is null!");
    }
    
    this.dbServices = dbServices;
  }

}
