package xtc.server.docStatInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.Locator;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Per-document list of estimators, serialized as a whole into the document's statistics index.
 * dbServices and freedIndexes are transient and must be restored through setDbServices after
 * loading.
 */
public class EstimatorList extends ArrayList<EstimatorInstance> implements Serializable {

	private static final long serialVersionUID = 3L;

	private transient 	DBServices dbServices;

	/* ===================
	 *     CONSTRUCTORS 
	 * ===================
	 */
	
	public EstimatorList(DBServices dbServices) {
		this.dbServices = dbServices;
		this.freedIndexes = new Stack<PageID>();
	}
	
	// Make the current list persistent.
	// Writes all estimator structures that do not have an index location yet,
	// removes all indexes that were marked for removal and stores the list itself
	public void makePersistent (XTCtransaction transaction, Locator locator) throws XTCexception {
		
		this.dbServices.debug(this, String.format("Making list persistent. Transient state is:\n%s", this.toString()));
				
		// Creates the document's statistics root page and records it in Statistics if the page
		// does not exist yet.
		PageID currPageID = IndexStorer.getStatPageForDocument(transaction, this.dbServices, locator);
		
		try {
			// check consistency
			for (EstimatorInstance instance : this) {
				// instance must have a valid index location at this point, otherwise it was not made persistent
				if (instance.getDescriptor().getIndexLocation() == null) {

					// make instance persistent
					IndexIterator iterator = IndexStorer.getIterator(
							transaction, dbServices.getBufferManager(), instance.getDescriptor().getIndexLocation());
					this.dbServices.debug(this, String.format("Writing estimator %s to index %s", 
							instance.getDescriptor(), iterator.getCurrentPageID().toString()));
					
					AbstractEstimator.saveStructure(transaction, iterator, instance);
					iterator.close();
				}
			}

			// check if there are any indexes left to be cleared
			if (this.freedIndexes.size() > 0) {
				this.dbServices.debug(this, "Found indexes to clear");
				Index index = new BPlusIndex(this.dbServices.getBufferManager()); 
				while (this.freedIndexes.size() > 0) {
					PageID clear = this.freedIndexes.pop();
					this.dbServices.debug(this, String.format("Removing index %s", clear));
					index.dropIndex(transaction, clear);
				}
			}

			// check if there is stuff in the index for this document that must be cleared
			IndexIterator iterator = IndexStorer.getIterator(transaction, dbServices.getBufferManager(), currPageID);
			// The old serialized list is deleted entry by entry before rewriting. Without this, a
			// shorter new list would leave old chunks behind that read() would append.
			if (iterator.getKey() != null) {
				this.dbServices.debug(this, String.format("Clearing non-empty index %s", currPageID));
				// Index is not empty - remove all entries from this index				
				while (iterator.getKey() != null) {
					this.dbServices.debug(this, String.format("Deleted key %s", iterator.getKey()));
					iterator.delete();
				}
			}

			// Store the entire list
			this.dbServices.debug(this, String.format("Writing list to index %s", currPageID));
			// The list itself is written after the estimators, so their descriptors already carry
			// index locations when serialized. Otherwise descriptor writeObject would fail on a
			// null location.
			IndexStorer.writeObject(this, transaction, iterator);
			iterator.close();
			return;

		}  catch (IOException e) {
			throw new XTCexception(e);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}
	
	/* ==========================================
	 *    BUILDING AND LOADING OF ESTIMATORS 
	 * ==========================================
	 */
	
	// Create a new estimator of the given type with the given parameters, place it in the list
	public void buildEstimator (XTCtransaction transaction, String parameters, EstimatorDescriptor descriptor) throws XTCexception {
		EstimatorInstance instance = new EstimatorInstance(descriptor);
		
		Object estimatorObject = AbstractEstimator.buildStructure(transaction, this.dbServices, parameters, descriptor);
		instance.setInstance(estimatorObject);
		this.add(instance);
	}

	// Load estimator instance into transient storage from database for the given descriptor
	@SuppressWarnings("unchecked")
	protected <T extends AbstractEstimator> void loadEstimator (XTCtransaction transaction, EstimatorDescriptor descriptor) throws XTCexception {
		DBServices.debugStatic(this, "Loading instance for descriptor " + descriptor.toString());
		try {
			int index = 0;
			// Equality looks only at the descriptor, so a fresh EstimatorInstance works as a
			// lookup key.
			if ((index = indexOf(new EstimatorInstance(descriptor))) < 0) {
				// If wrong descriptor is given, or structure is not loaded yet, throw exception
				throw new XTCexception("Cannot load estimator object: The given descriptor is not loaded in the database. Perhaps you should build the structure first");
			}
			
			IndexIterator iterator = IndexStorer.getIterator(
					transaction, this.dbServices.getBufferManager(), descriptor.getIndexLocation());
			AbstractEstimator estimatorInstance = AbstractEstimator.loadStructure(this.dbServices, iterator, descriptor);
			
			this.get(index).setInstance(estimatorInstance);
			iterator.close();
			
		} catch (Exception e) {
			throw new XTCexception(e);
		}
	}
	
	/* ==========================================
	 *    HANDLING OPTIONS OF ESTIMATOR ENTRIES
	 * ==========================================
	 */

	// This list holds the indexes that have been removed from the list while it is loaded. 
	// Indexes are removed from the database and buffer manager when the status of this list is made
	// persistent again
	private transient Stack<PageID> freedIndexes;
	
	// Remove the estimator for the given descriptor from the list and mark its index for removal
	public void removeEstimator(XTCtransaction transaction, EstimatorDescriptor descriptor) throws XTCexception {
		// Check for existence and get loadedness
		getEstimator(transaction, descriptor);
		
		// Get the index for this estimator
		PageID index = getIndexLocation(transaction, descriptor);
		
		// Add this index to the stack of freed indexes
		this.freedIndexes.add(index);
		this.dbServices.debug(this, String.format("Index %s marked for removal", index));	
		
		// Remove from the list
		this.remove(getIndexOfDescriptor(transaction, descriptor));
		this.dbServices.debug(this, String.format("Structure %s removed from list", descriptor));
	}

	// Find and return the (persistent) index number of the given structure descriptor in the list
	public int getIndexOfDescriptor (XTCtransaction transaction, EstimatorDescriptor descriptor) throws XTCexception {
		int index = 0;
		if ((index = this.indexOf(new EstimatorInstance(descriptor))) >= 0)
			return index;
		throw new XTCexception("Estimator with descriptor " + descriptor + " not found");
	}

	// Try to find an estimator for the given descriptor
	// If no estimator is found, a null pointer is returned (not an index -1).
	// If a an estimator is found and is loaded, return it directly.
	// If the object is not loaded, the content is loaded into memory by calling loadStructure () of
	// the corresponding class with the index location. 
	@SuppressWarnings("unchecked")
	public AbstractEstimator getEstimator (XTCtransaction transaction, EstimatorDescriptor descriptor) throws XTCexception {
		DBServices.debugStatic(this, "Trying to find estimator in list with descriptor " + descriptor.toString());
		int index = 0;
		// Returns null, not an exception, when the descriptor is absent. Callers must check for
		// it.
		if ((index = this.indexOf(new EstimatorInstance(descriptor))) >= 0) {
			AbstractEstimator instance = this.get(index).getInstance();
			DBServices.debugStatic(this, String.format("Estimator found. Object instance is %s", 
					(instance == null) ? "null" : "loaded"));
			
			if (instance == null) {
				// load estimator
				this.loadEstimator(transaction, this.get(index).getDescriptor());
				instance = this.get(index).getInstance();
			} 
		
			// Estimators restored from storage may lack services, so the list's own services are
			// injected here.
			if (instance != null && instance.dbServices == null)
				instance.setDbServices(this.dbServices);
			
			return instance;
		} 
		// estimator structure could not be found
		return null;
	}
	
	// Returns the PageID where this estimator is persistent inside the database
	public PageID getIndexLocation (XTCtransaction transaction, EstimatorDescriptor descriptor) throws XTCexception {
		DBServices.debugStatic(this, "Trying to find estimator in list with descriptor " + descriptor.toString());
		
		int index = 0;
		// Both a missing descriptor and a descriptor without a stored location lead to the same
		// exception.
		if ((index = this.indexOf(new EstimatorInstance(descriptor))) >= 0) {
			PageID indexLocation = this.get(index).getDescriptor().getIndexLocation();
			if (indexLocation != null)
				return indexLocation;
		} 
		
		// descriptor not found (eg is not persistent)
		throw new XTCexception("Descriptor not found while trying to get index location");
	}
	
	
	/* ==================================
	 *    TOSTREAM - TOSTRING - HASHING
	 * ==================================
	 */
	
	@Override
	public String toString () {
		StringWriter sWriter = new StringWriter();
		PrintWriter w = new PrintWriter(sWriter);
		if (this.size() == 0)
			return "No estimators found for this document";
		int counter = 0;
		for (EstimatorInstance structure : this) {
			w.println(String.format("%s - %s - %s", 
					counter++,
					structure.getDescriptor().toString(), 
					structure.getInstance() == null ? "not loaded" : "loaded"));
		}
		return sWriter.toString();
	}
	
	/**
	 * Must be called after deserialization, before any removal, because freedIndexes is transient
	 * and would be null.
	 */
	public void setDbServices(DBServices dbServices) {
		this.dbServices = dbServices;
		
		if (this.freedIndexes == null) {
			// set up freed indexes (transient, so missing after deserialization)
			this.freedIndexes = new Stack<PageID>();
		}
	}

	public boolean contains(EstimatorDescriptor estimatorDescriptor) {
		
		if(estimatorDescriptor==null)
			return super.contains(null);
		
		Iterator<EstimatorInstance> iterator = this.iterator();
		
		while(iterator.hasNext()) {
			if(iterator.next().getDescriptor().equals(estimatorDescriptor)) {
				return true;
			}
		}
		
		return false;
	}

}
