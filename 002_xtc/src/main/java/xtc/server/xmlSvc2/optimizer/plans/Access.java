/*
 * Describes a plan node that accesses a document or sequence. It records the document operator,
 * its locator, the step's axis and node test, the kind of access, three access flags and a
 * correlated qgmID. The full constructor is package-private and is what AbstractPlan.clone uses to
 * rebuild copies. clone delegates there and returns null if copying fails.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class Access extends AbstractPlan {

  /**
   * Kinds of access a node can have; the short constructor leaves the field null.
   */
  public enum AccessType {
    DOCUMENT, NODE, SEQUENCE
  }

  private QgmOperator documentName;
  private Locator locator;
  private boolean isCollectionAccess;
  private boolean isDocumentAccess;
  private boolean isAttributeSequenceAccess;
  private NodeTest nodeTest;
  private AccessType type;
  private int axis;
  private int correlatedQgmID;

  /**
   * Stores every argument as given except the node test, which is cloned with a fresh
   * CloningContext when not null; a cloning failure surfaces as StateCreationException.
   */
  Access(int qgmID,
         int axis,
         boolean isCollection,
         boolean isDocumentAccess,
         boolean isAttributeSequenceAccess,
         QgmSortingSpecification sorting,
         QgmProjectionSpecification projection,
         QgmExpression predicate,
         QgmOperator doc,
         NodeTest nodeTest,
         Locator locator,
         AccessType type,
         int correlatedQgmID)
      throws StateCreationException {
    super(qgmID, sorting, projection, predicate);
    this.documentName = doc;
    this.locator = locator;
    this.type = type;
    this.isCollectionAccess = isCollection;
    this.isDocumentAccess = isDocumentAccess;
    this.isAttributeSequenceAccess = isAttributeSequenceAccess;
    this.axis = axis;
    this.correlatedQgmID = correlatedQgmID;
    try {
      if( nodeTest != null) {
        this.nodeTest = (NodeTest) nodeTest.clone(new CloningContext(), true);
      }
    } catch (XTCexception e) {
      throw new StateCreationException(e);
    }
  }

  /**
   * Sets only qgmID; document, locator, node test and type stay null, the flags false, and axis
   * and correlatedQgmID 0.
   */
  public Access(int qgmID) throws StateCreationException {
    super(qgmID);
  }

  @Override
  public Plan clone() {
    try {
      return super.clone(this);
    } catch (StateCreationException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Plan state) {
    return false;
  }

  public QgmOperator getDocumentName() {
    return documentName;
  }

  public Locator getLocator() {
    return locator;
  }


  public AccessType getAccessType() {
    return this.type;
  }

  public NodeTest getNodeTest() {
    return nodeTest;
  }

  public int getAxis() {
    return axis;
  }

  public boolean isCollectionAccess() {
    return isCollectionAccess;
  }

  // Wraps the document name's string form; no evaluation takes place.
  public PalString getEvaluatedName() {
    return new PalString(documentName.toString());
  }

  // axis codes 7 to 11 are the reverse axes
  public boolean isReverseAxis() {
    // Five step constants count as reverse; any other axis value returns false.
    switch (axis) {
      case XTCxqueryAxisStep.PARENT_STEP:
      case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
      case XTCxqueryAxisStep.PRECEDING_STEP:
      case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
      case XTCxqueryAxisStep.ANCESTOR_STEP:
        return true;
      default:
        return false;
    }
  }

  public boolean isAttributeSequenceAccess() {
    return isAttributeSequenceAccess;
  }

  /**
   * Prints only this node's DOT line and no edges, so child subtrees are left out of the DOT
   * output below an Access.
   */
  public String toDotString() {
    StringBuilder sb = new StringBuilder();
    sb.append("node" + getId() + " [textshape=house, color=]\n");
    return sb.toString();
  }

  public void accept(PlanVisitor visitor) throws VisitorException {
    visitor.visit(this);
  }

  public boolean isDocumentAccess() {
    return isDocumentAccess;
  }

  public int getCorrelatedQgmID() {
    return correlatedQgmID;
  }
}
