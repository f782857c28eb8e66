/*
 * Holds a twig pattern as a tree of twig nodes under a root, plus a flat list of those nodes, the
 * tuple variables it binds, an HTJ specification, a child-context flag, a path expression and a
 * locator. The tree and the flat list are set separately, through setTwigRoot and addTwigNode, and
 * nothing here keeps them in step except clone. clone rebuilds the list from a copied tree, so any
 * list entry outside the tree is dropped in the copy. Visitors reach the node through accept.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;

/**
 * Physical holistic twig join operator, that accesses a stream of elements.
 */
public class TwigJoin extends AbstractPlan {
  
  /**
   * Root of the twig node tree; clone copies the tree from here and derives the copy's flat node
   * list from it.
   */
  private AbstractTwigOptNode root;
  private ArrayList<QgmTupleVariable> tupleVariables;
  /**
   * Flat node list filled by addTwigNode or, in a clone, by walking the copied tree; remove
   * touches only this list, never the tree.
   */
  private ArrayList<AbstractTwigOptNode> twigNodes;
  private QgmHtjSpecification htjSpec;
  /**
   * Not a constructor argument, so clone copies it explicitly.
   */
  private boolean childContext;
  private SimplePathExpr pathExpr;
  private Locator locator;
  
  public QgmHtjSpecification getHtjSpec() {
    return htjSpec;
  }
  
  /**
   * Base constructor for joins
   * 
   * This constructor should <b>only</b> be called by the {@link PlanFactory}.
   * 
   * @throws StateCreationException
   */
  TwigJoin(int id, QgmSortingSpecification sortingSpec, QgmProjectionSpecification projectionSpec, QgmExpression expression) throws StateCreationException {
    super(id, sortingSpec, projectionSpec, expression);
    // Both constructors create the twig node list. This one leaves tupleVariables and htjSpec
    // unset.
    twigNodes = new ArrayList<AbstractTwigOptNode>();
  }
  
  TwigJoin(int id, QgmSortingSpecification sortingSpec, QgmProjectionSpecification projectionSpec, QgmExpression expression,
      ArrayList<QgmTupleVariable> tupleVariables, QgmHtjSpecification htjSpec) throws StateCreationException 
  {
    super(id, sortingSpec, projectionSpec, expression);
    // The list is stored as given, so addTupleVariable appends to the caller's list; with the
    // other constructor this field stays null until setTupleVariables is called.
    this.tupleVariables = tupleVariables;
    this.htjSpec = htjSpec;
    twigNodes = new ArrayList<AbstractTwigOptNode>();
  }
  
  @Override
  public Plan clone() {
    try {
      // The superclass makes the base copy; the steps below then replace the twig tree, the node
      // list and the tuple variables on it.
      TwigJoin clone = (TwigJoin) super.clone(this);
      
      clone.setChildContext(this.childContext);
      
      // Each tuple variable is copied with a fresh CloningContext; one that throws is printed and
      // left out, so the clone can hold fewer variables. The loop requires tupleVariables to be
      // set.
      ArrayList<QgmTupleVariable> qgmTupleVariables = new ArrayList<QgmTupleVariable>();
      for (QgmTupleVariable tupleVar : this.getTupleVariables()) {
        try {
	      QgmTupleVariable tupleVarCopy =
	        (QgmTupleVariable) tupleVar.clone(new CloningContext(), true);
	      qgmTupleVariables.add(tupleVarCopy);
        } catch (XTCexception e) {
	      e.printStackTrace();
        }
      }
	  
      // Stays empty when there is no root, so a clone of a tree-less join has no twig nodes even
      // if addTwigNode was used.
      ArrayList<AbstractTwigOptNode> clonedTwigNodes = new ArrayList<AbstractTwigOptNode>();
      
      if (this.root != null) {
        clone.root = root.clone(); 
      }
      
      if (clone.root != null) {
        clonedTwigNodes = this.fillNodeList(clone.root, clonedTwigNodes);
      }
      clone.twigNodes = clonedTwigNodes;
      
      clone.setTupleVariables(qgmTupleVariables);
      
      // The path expression object is shared with the clone, not copied.
      clone.setPathExpr(pathExpr);
      
      return clone;
    } catch (StateCreationException e) {
      // A StateCreationException from the superclass copy makes clone return null, so callers must
      // check for it.
      return null;
    }
  }
  
  /**
   * Walks the tree in preorder, adding a node before its subtree; the start node is added only
   * when it has no parent. Example: root R with children A (child C) and B gives [R, A, C, B].
   */
  private ArrayList<AbstractTwigOptNode> fillNodeList(AbstractTwigOptNode node, ArrayList<AbstractTwigOptNode> twigNodes) {
    if(node.getParent() == null) {
      // root
      twigNodes.add(node);
    }
    for(AbstractTwigOptNode child: node.getChildren()) {
      twigNodes.add(child);
      twigNodes = fillNodeList(child, twigNodes);
    }
    return twigNodes;
  }
  
  @Override
  public boolean equals(Plan plan) {
    // Returns false for every plan, even this one, so no two joins ever compare equal through this
    // method.
    return false;
  }
  
  public AbstractTwigOptNode getTwigRoot() {
    return root;
  }
  
  public void setTwigRoot(AbstractTwigOptNode root) {
    this.root = root;
  }
  
  public ArrayList<QgmTupleVariable> getTupleVariables() {
    return tupleVariables;
  }
  
  public void setTupleVariables(ArrayList<QgmTupleVariable> tupleVariables) {
    this.tupleVariables = tupleVariables;
  }
  
  public void setChildContext(boolean childContext) {
    this.childContext = childContext;
  }
  
  public boolean isChildContext() {
    return childContext;
  }
  
  /**
   * Adds an additional tuple variable to the list.
   * @param tupleVariable tuple variable to add
   */
  public void addTupleVariable(QgmTupleVariable tupleVariable) {
    tupleVariables.add(tupleVariable);
  }
  
  public void addTwigNode(AbstractTwigOptNode twigNode) {
    twigNodes.add(twigNode);
  }
  
  public int getNoTwigNodes() {
    return twigNodes.size();
  }
  
  public AbstractTwigOptNode getTwigNode(int pos) {
    // A position at or past the end gives null instead of an exception; a negative position still
    // reaches get and throws.
    return pos < twigNodes.size() ? twigNodes.get(pos) : null;
  }
  
  public ArrayList<AbstractTwigOptNode> getTwigNodes() {
    return twigNodes;
  }
  
  public void remove(AbstractTwigOptNode twigNode) {
    twigNodes.remove(twigNode);
  }
  
  @Override
  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }
  
  /**
   * Returns the original path expression.
   * 
   * @return the original simple path expr
   */
  public SimplePathExpr getPathExpr() {
    return pathExpr;
  }
  
  public void setPathExpr(SimplePathExpr pathExpr) {
    this.pathExpr = pathExpr;
  }
  
  public void setLocator(Locator l) {
    locator = l;
  }
  
  public Locator getLocator() {
    return locator;
  }

}
