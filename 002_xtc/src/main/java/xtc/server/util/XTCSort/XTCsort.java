/*
 * Declares the sort contract: SortInitialize takes the transaction, sort type, key and value field
 * types, memory limit and direction, and items enter through addItem and leave through
 * getNextItem.
 */
package xtc.server.util.XTCSort;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.taSvc.XTCtransaction;

public interface XTCsort {
	public enum SortDirection {
		ASC, DESC;
	}
	
	public enum SortType {
		NoSort, Internal, External; 
	}
	
	public void SortInitialize(XTCtransaction tid, SortType type, FieldType keyType, FieldType valueType, int memoryLimit, SortDirection direction);
	
	public void addItem(XTCsortItem item) throws XTCexception;

	public void finalizeSort();

	public XTCsortItem getNextItem();

	public void cleanSort();

	public String toInfo();
	
	/**
	 * Fields of an interface are implicitly static and final.
	 */
	public final static int inputBufferSize = 8192;
	public final static int outputBufferSize = 8192;
}
