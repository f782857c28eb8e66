package xtc.server.xmlSvc.external;

import java.util.ArrayList;
import java.util.SortedMap;

import xtc.driver.InfoObject;

public final class TransformationMatchGroups implements InfoObject {

	private SortedMap<Integer, ArrayList<String>> matchGroup;

	public TransformationMatchGroups(SortedMap<Integer, ArrayList<String>> map) {
		// The map reference is kept as given, and the getter returns that same map.
		matchGroup = map;
	}

	/**
	 * returns the Result of the Information request
	 * 
	 * @return a map which contains all MatchGroups and the accociated patterns
	 */
	public SortedMap<Integer, ArrayList<String>> getMatchGroup() {
		return matchGroup;
	}
}
