/*
 * Keeps a table from variable names to their types: the constructor seeds fs:dot, fs:pos and
 * fs:last, declareVariable and setVariablesDynamicType store entries, and getType reads them back,
 * with undeclared names reported through XTCdiagMgr.
 */
package xtc.server.xmlSvc2.xqueryUtils;

import java.util.Hashtable;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryDynVarManager {

	int counter = 0;
	/** Hashtable for predeclared types */
	private Hashtable dynVarTypes;

	public XTCxqueryDynVarManager() {
		this.dynVarTypes = new Hashtable();
		// fs:dot gets item kind -1, while fs:pos and fs:last share kind 11, so these three names
		// count as declared from the start.
		this.dynVarTypes.put("fs:dot", new XTCxqueryItemType(-1));
		this.dynVarTypes.put("fs:pos", new XTCxqueryItemType(11));
		this.dynVarTypes.put("fs:last", new XTCxqueryItemType(11));
	}

	public void declareVariable(String name, XTCxqueryType type) throws XTCexception {
		if (this.dynVarTypes.contains(name)) {
			XTCdiagMgr.addException(25, 24, "Variable $" + name + " is already declared");
		}
		this.dynVarTypes.put(name, type);
	}

	/**
	 * Meant to replace the type of a known name; an unknown name is reported as undeclared before
	 * the put still stores it.
	 */
	public void setVariablesDynamicType(String name, XTCxqueryType type) throws XTCexception {
		if (!this.dynVarTypes.containsKey(name)) {
			XTCdiagMgr.addException(25, 25, "Variable $" + name + " was not declared");
		}
		this.dynVarTypes.put(name, type);
	}

	public XTCxqueryType getType(String name) throws XTCexception {
		if (!this.dynVarTypes.containsKey(name)) {
			XTCdiagMgr.addException(25, 25, "Variable $" + name + " was not declared");
		}
		// For a name never put, Hashtable.get yields null.
		return (XTCxqueryType) this.dynVarTypes.get(name);
	}

	public boolean variableDeclared(String name) {
		return (this.dynVarTypes.containsKey(name));
	}

}
