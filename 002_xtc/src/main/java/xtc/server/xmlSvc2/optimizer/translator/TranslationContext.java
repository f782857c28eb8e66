package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitRef;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;

/** 
 * <p> The optimizer translator context keeps track of the currently processed
 * 	query execution plans which is needed to implemented the translation rules
 * 	of the XML Query optimizer.
 * </p>
 */
public class TranslationContext {
	//------------- Private static members ---------
	private static int 	palId = 0;
	
	//------------- Private members ----------------
	private XTCxqueryContext 				xqueryContext;
	
	/** The PAL operators produced so far by the translation */
	private Stack<PalOperator> 				stack; 
	
	/** A Map for splitting query execution plan / PAL subtrees **/
	private HashMap<Integer,PalSplitOperator> 	splitSubtrees;
	
	/** A Map for storing threaded references to the PAL split operators */
	private HashMap<Integer,ArrayList<PalSplitRef>> splitRefs;
	/**
	 * Both maps are keyed by the qgm operator id of a tuple variable; each list keeps operators in
	 * the order they were added.
	 */
	private HashMap<Integer,ArrayList<PalTupleAccessOperator>>  tupleAccessOperators; 
	private HashMap<Integer,ArrayList<PalAbstractAxisAccessOperator>> axisAccessOperators;
	
	/** 
	 * Public constructor 
	 */
	public TranslationContext(XTCxqueryContext xqueryContext) {
		// All collections start empty, so getters for unknown ids return null rather than an empty
		// list.
		this.stack = new Stack<PalOperator> ();
		this.xqueryContext = xqueryContext;
		this.splitSubtrees = new HashMap<Integer, PalSplitOperator> ();
		this.splitRefs  = new HashMap<Integer, ArrayList<PalSplitRef>> ();
		this.tupleAccessOperators = new HashMap<Integer, ArrayList<PalTupleAccessOperator>> ();
		this.axisAccessOperators = new HashMap<Integer, ArrayList<PalAbstractAxisAccessOperator>>();
	} 
	
	// --------------- public methods ---------------------
	
	/** 
	 * This methods generates a Id-number for PAL operators
	 */
	public static int getId() {
		// The counter is static and unsynchronized, so ids are unique across all contexts only
		// while translations run on one thread; the first id handed out is 1.
		palId++; 
		return palId;
	}
	
	/**
	 * Pops a PAL operator from the context's stack
	 */
	public PalOperator pop() {
		// Throws EmptyStackException when nothing has been pushed; a pattern must push its result
		// before a parent pops it.
		return this.stack.pop();
	}
	
	/**
	 * Peeks a PAL operator from the context's stack
	 */
	public PalOperator peek() {
		return this.stack.peek();
	}
	
	/**
	 * Pushes a PAL operator onto the context's stack
	 * 
	 * @param op
	 */
	public void push(PalOperator op) {
		this.stack.push(op);
	}
	
	/** 
	 * Returns the size of the stack
	 */
	public int getSize() {
		return stack.size();
	}
	
	/**
	 * Clears the context
	 */
	public void clear() {
		stack.clear();
		splitSubtrees.clear();
		tupleAccessOperators.clear();
		axisAccessOperators.clear();
		splitRefs.clear();
	}
	
	/** 
	 * Returns the xquery-Context
	 */
	public XTCxqueryContext getXQueryContext() {
		return this.xqueryContext;
	}	
	
	/** 
	 * Adds a PalSubTree for the given splitOperator-Id
	 * 
	 * @param splitOperatorId
	 * @param palSplitOperator 
	 */
	public void addSplitSubtree(int splitOperatorId, PalSplitOperator palSplitOperator) { 
		// A second subtree for the same id replaces the first one.
		this.splitSubtrees.put(splitOperatorId,palSplitOperator);
	}
	
	/**
	 *  Returns the PalSplitSubtree for the given splitOperator-Id or null, if the 
	 *  id is invalid (negative) 
	 *  
	 *  @param splitOperatorId
	 */
	public PalSplitOperator getSplitSubtree(int splitOperatorId) {
		// Negative ids are treated as "no split operator" and never reach the map.
		if(splitOperatorId<0) return null;
		return this.splitSubtrees.get(splitOperatorId); 
	}
	
	/** 
	 * Returns true if the split subtree map is not empty
	 */
	public boolean hasSplitSubtrees() {
		return this.splitSubtrees.size()>0;
	}
	
	/** 
	 * Adds a reference to a PalSplitOperatoRef for the given splitOperatorId 
	 * 
	 * @param splitOperatorId
	 * @param ref
	 */
	public void addSplitRef(int splitOperatorId, PalSplitRef ref) {
		// Several references may share one split id; each is kept, duplicates included, and all
		// receive the same subtree on injection.
		if(this.splitRefs.containsKey(splitOperatorId)) {
			ArrayList<PalSplitRef> list = this.splitRefs.get(splitOperatorId);
			list.add(ref);
			this.splitRefs.put(splitOperatorId, list);
		} else {
			ArrayList<PalSplitRef> list = new ArrayList<PalSplitRef>();
			list.add(ref);
			this.splitRefs.put(splitOperatorId, list);
		}
	}
	
	/**
	 * Adds a reference to a PalTupleAccessOperator for the given qgm-operator-id's 
	 * tuple-variable
	 * 
	 * @param qgmOperatorId
	 * @param tupleOperator
	 */
	public void addTupleAccessOperator(int qgmOperatorId, PalTupleAccessOperator tupleOperator) {
		// Same append-or-create rule as addSplitRef: one list per qgm id, growing in call order.
		if(this.tupleAccessOperators.containsKey(qgmOperatorId)) {
			ArrayList<PalTupleAccessOperator> list = this.tupleAccessOperators.get(qgmOperatorId);
			list.add(tupleOperator);
			this.tupleAccessOperators.put(qgmOperatorId, list);
		} else {
			ArrayList<PalTupleAccessOperator> list = new ArrayList<PalTupleAccessOperator>(); 
			list.add(tupleOperator);
			this.tupleAccessOperators.put(qgmOperatorId,list);
		}
	}
	
	/**
	 * Returns all PalTupleAccess operators for the given qgm-id or null
	 * 
	 * @param qgmId
	 */
	public ArrayList<PalTupleAccessOperator> getTupleAccessOperators(int qgmId) {
		// Returns null, not an empty list, for an id never registered; check
		// containsTupleAccessOperator first.
		return tupleAccessOperators.get(qgmId);
	}

	/**
	 * Adds a reference to a PalAbstractAxisAccessOperator for the given qgm-operator-id's 
	 * tuple-variable
	 * 
	 * @param qgmOperatorId
	 * @param axisOperator
	 */
	public void addAxisAccessOperator(int qgmOperatorId, PalAbstractAxisAccessOperator axisOperator) {
		// Same append-or-create rule as addTupleAccessOperator.
		if(this.axisAccessOperators.containsKey(qgmOperatorId)){
			ArrayList<PalAbstractAxisAccessOperator> list = this.axisAccessOperators.get(qgmOperatorId);
			list.add(axisOperator);
			this.axisAccessOperators.put(qgmOperatorId, list);
		} else {
			ArrayList<PalAbstractAxisAccessOperator> list = new ArrayList<PalAbstractAxisAccessOperator>();
			list.add(axisOperator);
			this.axisAccessOperators.put(qgmOperatorId, list);
		}
	}
	
	/**
	 * Returns all PalAbstractAxisAccessOperator operators for the given qgm-id or null
	 * 
	 * @param qgmId
	 */
	public ArrayList<PalAbstractAxisAccessOperator> getAbstractAxisAccessOperators(int qgmId) {
		return axisAccessOperators.get(qgmId);
	}
	
	/**
	 * Removes the PalTupleAccess and PalAbstractAxisAccess operators registered for the given qgm-id
	 * 
	 * @param qgmId
	 */
	public void removeAccessOperators(int qgmId) {
		tupleAccessOperators.remove(qgmId);
		axisAccessOperators.remove(qgmId);
	}
	
	/** 
	 * Finally injects the split subtrees into the appropriate split-references 
	 * to simulate the multiple output feature of the duplicate-elimination split operators
	 * 
	 */
	public void injectSplitSubtrees() {
		// Only the reference map guards the loop; if a subtree id has no references, get returns
		// null and the inner loop throws.
		if(splitRefs==null || splitRefs.size()==0) return;  
		// Each reference gets its own adapter over the shared split subtree, so one subtree feeds
		// several consumers.
		for (Integer splitId : this.splitSubtrees.keySet()) {
			for (PalSplitRef ref : this.splitRefs.get(splitId)) {
				ref.setSplitAdapter(new PalSplitAdapter(this.splitSubtrees.get(splitId)));
			}
		}
	}
	
	/**
	 * Returns true if the tupleVariableAcessMap contains an entry for the 
	 * specified tuple-variable 
	 * 
	 * @param tupleVarId
	 */
	public boolean containsTupleAccessOperator(int tupleVarId) {
		return this.tupleAccessOperators.containsKey(tupleVarId);
	}
	
	/**
	 * Returns true if the axisAccessOperatorsMap contains an entry for the 
	 * specified tuple-variable
	 *  
	 * @param tupleVarId
	 */
	public boolean containsAxisAccessOperator(int tupleVarId) {
		return this.axisAccessOperators.containsKey(tupleVarId);
	}

}
