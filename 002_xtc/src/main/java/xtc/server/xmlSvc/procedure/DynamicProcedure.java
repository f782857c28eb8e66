package xtc.server.xmlSvc.procedure;

/**
 * Procedure which dynamically adapt to system changes.
 */

public interface DynamicProcedure {
	
	
	/**
	 * remove an {@link InfoContributor} from the list of contributors to this procedure
	 * @param contributor
	 */
	void removeInfoContributor(InfoContributor contributor);
	
	/**
	 * Adds a {@link InfoContributor} to the list of Contributors to this dynamic procedure
	 * @param contributor
	 */
	void addInfoContributor(InfoContributor contributor);
	
}
