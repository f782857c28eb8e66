package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.XTCexception;

/**
 * Traverses the syntax tree of a query bottom up or top down. On each node it
 * notifies the observers.
 */
public class TreeWalker {
	private ArrayList<MatchableObserver> observers;
	private String boundaryMatchable;
	private String boundaryMatchableInc;

	public TreeWalker() {
		observers = new ArrayList<MatchableObserver>();
	}

	/**
	 * Set the class name of a matchable at which a top down traversal should
	 * stop. The matchable itself will not be notified.
	 * 
	 * @param tup
	 */
	public void setBoundaryMatchable(String tup) {
		boundaryMatchable = tup;
	}

	/**
	 * Set the class name of a matchable at which a top down traversal should
	 * stop. The matchable itself will be notified.
	 * 
	 * @param tup
	 */
	public void setBoundaryMatchableInc(String tup) {
		boundaryMatchableInc = tup;
	}

	/**
	 * Register an observer.
	 * 
	 * @param observer
	 *            the observer to be registered.
	 */
	public void register(MatchableObserver observer) {
		observers.add(observer);
	}

	/**
	 * Unregister an observer.
	 * 
	 * @param observer
	 *            the observer to be unregistered.
	 */
	public void unregister(MatchableObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Walk through the tree, based at the given matchable. Initiates bottom up
	 * traversal
	 * 
	 * @param matchable
	 *            the root of the tree to traverse.
	 * @throws XTCexception
	 *             if there is an error during traversal.
	 */
	public void traverseBottomUp(Matchable matchable) throws XTCexception {
		traverseBottomUp(matchable, new LightID());
	}

	/**
	 * Traverse the tree bottom-up until fix point (at most three passes per
	 * node)
	 * 
	 * @param matchable
	 * @param deweyId
	 * @throws XTCexception
	 *             if there is an error during traversal.
	 */
	private final void traverseBottomUp(Matchable matchable, LightID deweyId) throws XTCexception {
		// breaker caps the loop at three passes per node. A node whose retraverse flag is still
		// set after the third pass is left as it is.
		int breaker = 0;
		do {
			breaker++;
			// Clearing the flag first means another pass happens only if something sets the flag
			// again during this pass, either an observer or a child's traversal.
			if (matchable.getRetraverse()) {
				matchable.setRetraverse(false);
			}
			// Children are re-read on every pass because observers may have restructured the
			// subtree in the previous pass.
			ArrayList<Matchable> children = matchable.getChildren();
			// Children get consecutive sibling ids under this node's id. The node keeps the same
			// deweyId on every pass.
			LightID childDeweyId = deweyId.createChild();
			for (int x = 0; x < children.size(); x++) {
				Matchable childMatchable = children.get(x);
				traverseBottomUp(childMatchable, childDeweyId);
				childDeweyId = childDeweyId.createNextSibling();
			}

			// The node is notified after all its children, and the observers' stop result is
			// ignored here.
			notifyNode(matchable, deweyId);
			/*
			 * iterate again only if there was a modification at this (or any
			 * child) node
			 */
		} while (matchable.getRetraverse() && breaker < 3);
	}

	/**
	 * Walk through the tree, based at the given matchable. Initiates top down
	 * traversal
	 * 
	 * @param matchable
	 *            the root of the tree to traverse.
	 * @throws XTCexception
	 *             if there is an error during traversal.
	 */
	public final void traverseTopDown(Matchable matchable) throws XTCexception {
		// A root that matches the exclusive boundary produces no notification at all.
		if (boundaryMatchable != null) {
			if (matchable.getClass().getSimpleName().equals(boundaryMatchable)) {
				return;
			}
		}
		traverseTopDown(matchable, new LightID());
	}

	/**
	 * Top down traversal
	 * 
	 * @param matchable
	 * @param deweyId
	 * @throws XTCexception
	 *             if there is an error during traversal.
	 */
	protected void traverseTopDown(Matchable matchable, LightID deweyId) throws XTCexception {
		if (boundaryMatchable != null) {
			if (matchable.getClass().getSimpleName().equals(boundaryMatchable)) {
				return;
			}
		}

		// The node is notified before its children. The observers' stop result is not used to
		// prune the walk.
		notifyNode(matchable, deweyId);

		// At the inclusive boundary the node is notified, but its children are skipped.
		if (boundaryMatchableInc != null) {
			if (matchable.getClass().getSimpleName().equals(boundaryMatchableInc)) {
				return;
			}
		}

		LightID childDeweyId = deweyId.createChild();

		// The size is re-read on every iteration, so the loop follows changes to the child list
		// made while earlier children were visited.
		for (int x = 0; x < matchable.getChildren().size(); x++) {
			Matchable childMatchable = matchable.getChildren().get(x);
			traverseTopDown(childMatchable, childDeweyId);
			childDeweyId = childDeweyId.createNextSibling();
		}
	}

	/**
	 * Notifies all observers for the current node.
	 * 
	 * @param m
	 *            the node
	 * @throws XTCexception
	 *             if there is an error during traversal.
	 * @return true if an observer returned true; observers after it still get
	 *         notified, but their results are ignored
	 */
	protected final boolean notifyNode(Matchable m, LightID deweyId) throws XTCexception {
		boolean stopTraversal;
		stopTraversal = false;
		// iterate through observers
		for (MatchableObserver observer : observers) {
			// Once an observer returns true, the observers after it are not called for this node.
			if (!stopTraversal)
			 {
			    if  (observer.notifyNodeFound(m, deweyId)) {
				stopTraversal = true;
			    }
			}
		}
		return stopTraversal;
	}
}
