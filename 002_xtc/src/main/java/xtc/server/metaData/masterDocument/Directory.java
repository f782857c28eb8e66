package xtc.server.metaData.masterDocument;

import java.util.HashMap;
import java.util.Map;

import xtc.server.metaData.Locator;

/**
 * A cached directory of the master document: the locators of the documents held in the cache,
 * by document name.
 */
public class Directory {

	private final Map<String, Locator> locators = new HashMap<String, Locator>();

	public Directory() {
	}

	/**
	 * Adds the locator under the document name, replacing an earlier one.
	 */
	public void addLocator(String docName, Locator locator) {
		// A second locator for the same name replaces the first.
		locators.put(docName, locator);
	}

	/**
	 * @return the locator of the document, or null if it is not cached
	 */
	public Locator getLocator(String docName) {
		return locators.get(docName);
	}

	/**
	 * Removing a name that is not cached does nothing.
	 */
	public void delLocator(String docName) {
		locators.remove(docName);
	}

	/**
	 * @return the number of locators held
	 */
	public int getCounter() {
		return locators.size();
	}

	/**
	 * The live map, not a copy; changes through it change this directory.
	 */
	public Map<String, Locator> getLocators() {
		return locators;
	}
}
