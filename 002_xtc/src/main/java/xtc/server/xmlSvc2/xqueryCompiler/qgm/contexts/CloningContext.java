package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.HashMap;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Maps tuple IDs to cloned tuple variables and references, so that each variable is cloned once
 * and later references resolve to the same clone.
 */
public class CloningContext {
	private HashMap<Integer, QgmTupleVariable> tupVars;
	private HashMap<Integer, QgmTupleVariableRef> tupVarRefs;

	/**
	 * Constructor.
	 */
	public CloningContext() {
		this.tupVars = new HashMap<Integer, QgmTupleVariable>();
		this.tupVarRefs = new HashMap<Integer, QgmTupleVariableRef>();
	}

	/**
	 * Checks if this context contains a mapping for a {@link QgmTupleVariable tuple variable}
	 * with the given tuple ID.
	 * @param tupleId the {@link QgmTupleVariable#getId() tuple ID} to search for
	 * @return		<code>true</code> if this context contains a mapping for a {@link QgmTupleVariable tuple variable}
	 * 				with the given tuple ID, <code>false</code> otherwise          
	 */
	public boolean containsTupleVariable(int tupleId) {
		return this.tupVars.containsKey(tupleId);
	}

	/**
	 * Gets the cloned {@link QgmTupleVariable tuple variable} with the given tuple ID.
	 * @param tupleId the {@link QgmTupleVariable#getId() tuple ID} of the {@link QgmTupleVariable tuple variable}
	 * 				to get
	 * @return		the {@link QgmTupleVariable tuple variable} with the given tuple ID,
	 * 				or <code>null</code> if there isn't a {@link QgmTupleVariable tuple variable},
	 * 				with the given tuple ID, in this context
	 */
	public QgmTupleVariable getTupleVariable(int tupleId) {
		return this.tupVars.get(tupleId);
	}

	/**
	 * Adds a {@link QgmTupleVariable tuple variable} to this context.
	 * @param tupVar the {@link QgmTupleVariable tuple variable} to add to this context
	 */
	public void putTupleVariable(QgmTupleVariable tupVar) {
		// A second variable with the same ID replaces the earlier mapping.
		this.tupVars.put(tupVar.getId(), tupVar);
	}

	/**
	 * Checks if this context contains a mapping, for a {@link QgmTupleVariable tuple variable}
	 * with the given tuple ID, to a {@link QgmTupleVariableRef tuple variable reference}.
	 * @param tupleId the {@link QgmTupleVariable#getId() tuple ID} to search for
	 * @return		<code>true</code> if this context contains a mapping, for a {@link QgmTupleVariable tuple variable}
	 * 				with the given tuple ID, to a {@link QgmTupleVariableRef tuple variable reference},
	 * 				<code>false</code> otherwise
	 */
	public boolean containsTupleVariableRef(int tupleId) {
		return this.tupVarRefs.containsKey(tupleId);
	}

	/**
	 * Gets the cloned {@link QgmTupleVariableRef tuple variable reference} for the {@link QgmTupleVariable tuple variable}
	 * with the given tuple ID.
	 * @param tupleId the {@link QgmTupleVariable#getId() tuple ID} to get the {@link QgmTupleVariableRef tuple variable reference}
	 * 				for
	 * @return		the {@link QgmTupleVariableRef tuple variable reference} for the {@link QgmTupleVariable tuple variable}
	 * 				with the given tuple ID, or <code>null</code> if this context doesn't have a {@link QgmTupleVariableRef tuple
	 * 				variable reference} mapped for the {@link QgmTupleVariable tuple variable} with the given tuple ID 
	 */
	public QgmTupleVariableRef getTupleVariableRef(int tupleId) {
		return this.tupVarRefs.get(tupleId);
	}

	/**
	 * Adds a {@link QgmTupleVariableRef tuple variable reference} to this context.
	 * @param tupVarRef the {@link QgmTupleVariableRef tuple variable reference} to add to this context
	 */
	public void putTupleVariableRef(QgmTupleVariableRef tupVarRef) {
		// The key is the referenced variable's ID, not an ID of the reference itself, so one
		// reference is kept per variable.
		this.tupVarRefs.put(tupVarRef.getTupleVariable().getId(), tupVarRef);
	}

}
