package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TupVarRefObserver implements MatchableObserver{

	private HashSet<QgmTupleVariableRef> observerTupVarRefs;

	
	public TupVarRefObserver(){
		super();
		observerTupVarRefs = new HashSet<QgmTupleVariableRef>();
	}

	/**
	 * This replaces the set instead of clearing it, so a set obtained earlier from getVariableRefs
	 * keeps its contents.
	 */
	public void init(){
		observerTupVarRefs = new HashSet<QgmTupleVariableRef>();
	}
	
	/**
	 * This returns the live set, which keeps growing with each notification until init is called.
	 */
	public HashSet<QgmTupleVariableRef> getVariableRefs(){
		return observerTupVarRefs;
	}
	
	/**
	 * Collects every tuple variable reference found in the syntax tree.
	 * @param m the matchable node to look at
	 * @param deweyId the dewey id of that node in the tree
	 * @throws XTCexception if there is an error during traversal.
	 */
	@Override
	public boolean notifyNodeFound(Matchable m, LightID deweyId) throws XTCexception {
		if (m instanceof QgmTupleVariableRef){
		  // The HashSet drops repeated notifications of the same reference.
		  observerTupVarRefs.add((QgmTupleVariableRef) m);
		}
		return false;
	}
	
}
