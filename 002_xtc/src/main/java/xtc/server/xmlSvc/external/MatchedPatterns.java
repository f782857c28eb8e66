package xtc.server.xmlSvc.external;

import java.util.Collection;

import xtc.driver.InfoObject;

/**
 * Datencontainer Klasse, um alle gefundenen Muster nach außerhalb des Kerns
 * zu exportieren.
 */
public class MatchedPatterns implements InfoObject {
	private Collection<String> patterns;

	public MatchedPatterns(Collection<String> patterns) {
		super();
		// The collection reference is stored as given, so later changes by the caller are visible
		// here.
		this.patterns = patterns;
	}

	/**
	 * Getter für alle gefundenen Muster.
	 * @return alle gefundenen Muster
	 */
	public Collection<String> getMatchedPatternss() {
		return patterns;
	}
}
