package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of index definitions, as parsed from one definition text.
 */
public class IdxDefinitions {

	private final List<SingleIdxDefinition> definitions;

	public IdxDefinitions() {
		this.definitions = new ArrayList<SingleIdxDefinition>();
	}

	public IdxDefinitions(List<SingleIdxDefinition> definitions) {
		// The list is copied, so later changes to the caller's list do not show here.
		this.definitions = new ArrayList<SingleIdxDefinition>(definitions);
	}

	public int size() {
		return definitions.size();
	}

	public List<SingleIdxDefinition> getDefinitions() {
		// This is the live list: changes made through it alter this object.
		return definitions;
	}

	public void addDefinitions(SingleIdxDefinition... defs) {
		Collections.addAll(definitions, defs);
	}

	/**
	 * @return the position (in this list) of the first definition equivalent to one of existing,
	 *         or -1
	 */
	public int checkOverlapWith(IdxDefinitions existing) {
		// Returns the first match in this list's order. It also returns -1 when either list is
		// empty.
		for (int i = 0; i < definitions.size(); i++) {
			for (SingleIdxDefinition other : existing.getDefinitions()) {
				if (definitions.get(i).equivalentTo(other)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return true if two definitions of this list are equivalent
	 */
	public boolean containsDuplicates() {
		for (int i = 0; i < definitions.size(); i++) {
			// Both orders of every pair are tested, so equivalentTo need not be symmetric.
			for (int j = 0; j < definitions.size(); j++) {
				if (i != j && definitions.get(i).equivalentTo(definitions.get(j))) {
					return true;
				}
			}
		}
		return false;
	}
}
