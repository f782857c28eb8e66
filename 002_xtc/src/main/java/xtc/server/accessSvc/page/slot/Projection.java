package xtc.server.accessSvc.page.slot;

/**
 * This interface defines common methods for projection filters which can
 * be used to filter out single fields.
 */
public interface Projection {
	/**
	 * Method returns true if the provided field index must be selected by the
	 * projection filter. If the field should be filtered out, the return value
	 * has to be false.
	 * 
	 * @param field the field index to check for selection.
	 * @return True if the provided field has to be selected. False otherwise.
	 */
	public abstract boolean selectField(int field);
}
