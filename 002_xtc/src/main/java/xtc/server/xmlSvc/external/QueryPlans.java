package xtc.server.xmlSvc.external;

import java.util.Collection;

import xtc.driver.InfoObject;

/**
 * Datencontainer Klasse, um alle Pläne, welche grundsätzlich in Frage 
 * kommen, nach außerhalb des Kerns zu exportieren.
 */
public class QueryPlans implements InfoObject {
	private Collection<String> plans;

	/**
	 * Leaves plans null, and getNoOfPlans would then throw.
	 */
	@SuppressWarnings("unused")
	private QueryPlans() {
		
	}
	public QueryPlans(Collection<String> plans) {
		super();
		this.plans = plans;
	}

	/**
	 * Getter für die Anzahl der infragekommenden Pläne.
	 * @return Anzahl der Pläne
	 */
	public int getNoOfPlans() {
		// Requires a non-null collection.
		return plans.size();
	}

	/**
	 * Getter for all queryplans.
	 * @return all queryplans
	 */
	public Collection<String> getPlans() {
		return plans;
	}
}
