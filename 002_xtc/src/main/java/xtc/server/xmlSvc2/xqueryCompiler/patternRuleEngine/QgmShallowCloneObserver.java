/*
 * For each select, access or set operator reached, prints the operator's fragment with a walker
 * that stops at tuple variables. It then clones the operator, keeping IDs, and prints the clone
 * with a plain TreeWalker. Both walkers print IDs and hash codes, so the two outputs can be
 * compared node by node.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

public class QgmShallowCloneObserver implements MatchableObserver {

	
	private TreeWalker treeWalker;
	private PrintObserver printObserver;
	private OperatorFragmentTreeWalker opFragmentTreeWalker;
	private PrintObserver opFragmentPrintObserver;
	
	public QgmShallowCloneObserver() {
		treeWalker = new TreeWalker();
		printObserver = new PrintObserver();
		printObserver.setPrintDeweyId(true);
		printObserver.setPrintHashCode(true);
		treeWalker.register(printObserver);
	
		opFragmentTreeWalker = new OperatorFragmentTreeWalker();
		
		opFragmentPrintObserver = new PrintObserver();
		opFragmentPrintObserver.setPrintDeweyId(true);
		opFragmentPrintObserver.setPrintHashCode(true);
		opFragmentTreeWalker.register(opFragmentPrintObserver);
		
	}
	
	@Override
	public boolean notifyNodeFound(Matchable m, LightID id) {
		
		
		try {
			
			if ((m instanceof QgmSelectOp) || (m instanceof QgmAccessOp) || 
					(m instanceof QgmSetOp)) {
				System.out.println("================ ORIGNINAL TREE ====================");
				opFragmentTreeWalker.traverseTopDown(m);
				System.out.println("---------------- CLONED TREE ------------------------");
				// Each operator is cloned with a fresh CloningContext, so clones made for
				// different operators share no record of already cloned objects.
				Matchable clonedTree = m.clone(new CloningContext(), true);
				treeWalker.traverseTopDown(clonedTree);
				System.out.println("======================================================");

			}
			
		} catch (XTCexception e) {
			// The exception is printed and does not leave this method, which still returns false.
			System.out.println("Caught exception during tree traversal: " + e.getMessage());
			e.printStackTrace();
		}
		
		
		return false;
	}
	

}
