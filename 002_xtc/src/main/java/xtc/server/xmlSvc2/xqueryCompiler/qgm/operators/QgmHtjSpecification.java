/*
 * Holds the tree of QgmHtjNode objects for an operator and turns a chain of those nodes into index
 * path expressions. Both getPathFor variants start at a node and follow parent links upward,
 * adding one step for each path node whose tuple variable reads from an access operator, and stop
 * at a document or collection access. The String variant caches its results per access operator,
 * in one map for attribute mode and one for plain mode. setRootNode must be called before the path
 * and printing methods, because they use rootNode without a null check.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmVertex;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmHtjSpecification implements QgmVertex {
	private QgmHtjNode rootNode;
	/**
	 * Created on the first attribute-mode call of the String getPathFor; maps an access operator
	 * to its finished path, and an empty string is stored when no path could be built.
	 */
	HashMap<QgmAccessOp, String>  atbPathCache;
	HashMap<QgmAccessOp, String>  plainPathCache;
	private Matchable parent;
	private boolean retraverse = false;
	protected StringBuilder signature;
	public QgmHtjSpecification(QgmOperator operator) {
		this.parent = operator;
	}
	
	/**
	 * Gets the root node and all path descendants of it
	 * @return A list with the root node and its path descendants
	 */
	public ArrayList<QgmHtjNode> getHtjPathNodes() {
		// The root comes first, followed by the path descendants in the order the root node
		// returns them.
		ArrayList<QgmHtjNode> ret = new ArrayList<QgmHtjNode>();
		ret.add(this.rootNode);
		ret.addAll(this.rootNode.getHtjPathDescendants());
		return ret;
	}
	
	/** 
	 * Uses a postorder based on the paths
	 * @return All path nodes in the subtree in postorder
	 */
	public ArrayList<QgmHtjNode> getHtjPathNodesInPostorder() {
		return this.rootNode.getSubtreePathNodesInPostOrder();
	}
	
	/**
	 * Checks whether the node may be used for an attribute path; currently every node is accepted.
	 */
	private boolean checkForAtbInput(QgmHtjNode curNode, boolean first) {
		return true;
	}
	/**
	 * Builds the path from the given node up to the enclosing document or collection access
	 * @param context The query context
	 * @param curNode The node the path starts at
	 * @return The path, or null if no path can be determined
	 * @throws XTCexception If an unsupported axis is found
	 */
	public SimplePathExpr getPathFor(XTCxqueryContext context, QgmHtjNode curNode, Locator locator, boolean atb) throws XTCexception {
		SimplePathExpr path = new SimplePathExpr();
		// -1 means no step has been added yet, which decides whether a non-indexable ancestor
		// returns null or just ends the path.
		int lastAxis = -1;
		boolean first = true;
		while(curNode!=null) {
			if(curNode.isPathNode()) {
				if(atb) {
					if(!this.checkForAtbInput(curNode, first)) {
						return null;
					}
				}
				first = false;
				QgmTupleVariable qtv = curNode.getTupleVariable();
				QgmOperator qop = qtv.getInput();
				// Stepping above a non-access input after at least one step has been added turns
				// the topmost step into a descendant step, because the path no longer starts at
				// the document root; for example, collected child steps a and b give //a/b instead
				// of /a/b.
				if(qop instanceof QgmAccessOp==false) {
					if(lastAxis==-1) {
						return null;
					}
					path.getSteps().get(0).setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
					break;
				}
				QgmAccessOp aop = (QgmAccessOp) qop;
				// Reaching the document or collection access ends the walk with the steps gathered
				// so far.
				if(aop.isCollectionAccess() || aop.isDocumentAccess() ) { 
					break;
				}
				String nodeTest = IndexMatchingUtil.getQnameFromNodeTest(aop.getNodeTest(), false);
				// A node test with no usable QName is handled the same way as a non-access input.
				if(nodeTest==null) { // Definitely not indexable
					if(lastAxis==-1) {
						return null;
					}
					path.getSteps().get(0).setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
					break;
				}
				
				lastAxis = curNode.getAxis();
				SimplePathExpr.SpeAxes axis = null;
				// Only the attribute, child and descendant axes can be mapped, and any other axis
				// aborts with an exception.
				if (lastAxis == XTCxqueryAxisStep.ATTRIBUTE_STEP) { // attribute
					axis = SimplePathExpr.SpeAxes.ATTRIBUTE;
				} else if (lastAxis == XTCxqueryAxisStep.CHILD_STEP) { // child
					axis = SimplePathExpr.SpeAxes.CHILD;
				} else if (lastAxis == XTCxqueryAxisStep.DESCENDANT_STEP) { // descendant
					axis = SimplePathExpr.SpeAxes.DESCENDANT;
				} else {
					throw new XTCexception("Unsupported HTJ axis " + lastAxis);
				}
				// Steps are prepended because the walk runs from the leaf toward the root, so the
				// finished path reads from root to leaf.
				path.addStepFirst(axis, nodeTest, aop.isAttrSequence());
			}
			// Nodes that are not path nodes add no step, but the walk still passes through them to
			// their parent.
			curNode = curNode.getParent();
		}
		return path;
	}
	@Deprecated
	public String getPathFor(XTCxqueryContext context, QgmAccessOp op, boolean atb) throws XTCexception {
		// On the first call for a mode the map is only created, so the lookup is skipped and the
		// path is computed.
		if(atb) {
			if(atbPathCache==null) {
				atbPathCache = new HashMap<QgmAccessOp, String>();
			} else if(atbPathCache.containsKey(op)) {
				return atbPathCache.get(op);
			}
		} else {
			if(plainPathCache==null) {
				plainPathCache = new HashMap<QgmAccessOp, String>();
			} else if(plainPathCache.containsKey(op)) {
				return plainPathCache.get(op);
			}
		}
		QgmHtjNode curNode = null;
		// The starting node is the first node in the subtree whose tuple variable id equals the id
		// of the tuple variable that contains op.
		int accessNodeId = op.getContainingTupleVariable().getId();
		//Search for the corresponding node in the HTJ-specification
		ArrayList<QgmHtjNode> htjNodes = this.rootNode.getSubtreeNodes();
		for(QgmHtjNode node : htjNodes) {
			if(node.getTupleVariable()!=null && node.getTupleVariable().getId()==accessNodeId) {
				curNode = node;
				break;
			}
		}
		if(curNode==null) {
			throw new XTCexception("No starting node for path on access operator found");
		}
		String path = "";
		int lastAxis = -1;
		boolean first = true;
		while(curNode!=null) {
			if(curNode.isPathNode()) {
				if(atb) {
					if(!this.checkForAtbInput(curNode, first)) {
						atbPathCache.put(op, "");
						return "";
					}
				}
				first = false;
				QgmTupleVariable qtv = curNode.getTupleVariable();
				QgmOperator qop = qtv.getInput();
				if(qop instanceof QgmAccessOp==false) {
					if(lastAxis==-1) {
						if(atb) {
							atbPathCache.put(op, "");
						} else {
							plainPathCache.put(op, "");
						}
						return "";
					}
					// This prefix makes the path begin with //, for example /5/7 becomes //5/7,
					// because the path is cut off below an unindexable ancestor.
					if(!path.startsWith("//")) {
						path = "/"+path;
					}
					break;
				}
				QgmAccessOp aop = (QgmAccessOp) qop;
				if(aop.isCollectionAccess() || aop.isDocumentAccess() ) { 
					break;
				}
				// The dictionary of op's own locator is used to translate the names of every
				// ancestor step.
				Locator locator = op.getLocator();
				if(locator==null) {
					throw new XTCexception("No document for access operator " + op.getId() + " found");
				}
				String nodeTest = IndexMatchingUtil.getQnameFromNodeTest(aop.getNodeTest(), false);
				if(nodeTest==null) { // Definitely not indexable
					if(lastAxis==-1) {
						if(atb) {
							atbPathCache.put(op, "");
						} else {
							plainPathCache.put(op, "");
						}
						return "";
					}
					if(!path.startsWith("//")) {
						path = "/"+path;
					}
					break;
				}
				// Element names are replaced by their vocabulary ids in that dictionary, and the *
				// wildcard is kept as it is.
				if(!nodeTest.equals("*")) {
					int key = locator.getDictionary().getVocabularyID(context.getTransaction(), nodeTest);
					nodeTest = String.valueOf(key);
				} else {
					nodeTest = "*";
				}
				// The suffix built so far is appended to this step, so the string grows toward the
				// root; with child b below child a, the string goes from /B to /A/B, where A and B
				// stand for the ids.
				nodeTest+=path;
				int axis = curNode.getAxis();
				lastAxis = axis;
				if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) { // attribute
					path = "/@"+nodeTest;
				} else if (axis == XTCxqueryAxisStep.CHILD_STEP) { // child
					path = "/"+nodeTest;
				} else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) { // descendant
					path = "//"+nodeTest;
				} else {
					throw new XTCexception("Unsupported HTJ axis " + axis);
				}
			}
			curNode = curNode.getParent();
		}
		if(atb) {
			atbPathCache.put(op, path);
		} else {
			plainPathCache.put(op, path);
		}
		return path;
	}
	public String toDotString(String prefix, DotTranslationContext context) {
		// Opens a separate cluster labeled TWIG_SPEC and renders the node tree inside it by
		// recursion from the root node.
		String closingCluster = prefix+"subgraph " + context.getNewClusterId() + "\n" +
		                 prefix+"{\n"+
		                 prefix+"  label=\"TWIG_SPEC\";\n" +
		                 prefix+"  bgcolor=" + DotColorManager.getColor(this) + ";\n";
	    context.getCurrentClusterId();
		// recursively process the tree below the root node
		if (this.rootNode != null) {
			closingCluster += ((this.rootNode).toDotString(prefix + "  ", context)+"\n");
		}
		closingCluster += (prefix+"}");
		return closingCluster;
	}
	public void initPrinting() {
		this.rootNode.initPrinting();
	}

	@Override
	public String toXmlString(String prefix) {
		return "FIXME";
	}

	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// Returns a new empty list, so pattern matching that walks getChildren never reaches the
		// HTJ node tree.
		return new ArrayList<Matchable>(1);
	}

	@Override
	public Matchable getParent() throws XTCexception {
		return parent;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
	}

	@Override
	public void setParent(Matchable parent) {
		this.parent = parent;
	}

	@Override
	public void setRetraverse(boolean b) {
		this.retraverse = b;
	}

	@Override
	public boolean getRetraverse() {
		return this.retraverse;
	}

	@Override
	public boolean isEqual(Matchable other) throws XTCexception {
		// The class does not override equals, so this call compares references: a specification is
		// equal only to itself.
		return super.equals(other);
	}

	@Override
	public Matchable clone(CloningContext context, boolean translate)
			throws XTCexception {
		return null;
	}

	@Override
	public void signalModification() throws XTCexception {
		// Clears the stored signature so that it will be built again.
		signature = null;
	}

	@Override
	public StringBuilder getSignature() throws XTCexception {
		// TODO: Implement this method
		return new StringBuilder("TODO");
	}

	public void setRootNode(QgmHtjNode e) {
		this.rootNode = e;
	}
	public QgmHtjNode getRootNode() {
		return this.rootNode;
	}
}
