package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Base for axis steps that produce nodes relative to context items supplied by another tuple
 * generator.
 */
public abstract class PalAbstractAxisAccessOperator
  extends PalAbstractAccessOperator
  implements PalTupleGenerator {
  
  /**
   * Supplies the context items the axis step is evaluated from; set by a constructor or later by
   * setTupleGenerator().
   */
  protected PalTupleGenerator contextItemProvider;
  protected NodeTest nodeTest = null;
  ////////////////////////////////////////////////////////////////////////////
  //for attribute retrieval, we need to check if either the children or the
  //attributes of a node have to be retrieved
  //as an optimization, I create a special field in this class which stores
  //an optimized node test
  protected PalExtendedNodeTest extendedNodeTest;
  ////////////////////////////////////////////////////////////////////////////
  //variables which hold the local state of the iterator
  protected PalTuple contextItem;
  /**
   * Iteration state kept between getNext() calls: the current context tuple and the last node
   * reached from it.
   */
  protected XTCnode currentNode;
  ////////////////////////////////////////////////////////////////////////////
  public PalAbstractAxisAccessOperator(XTCxqueryContext xqueryContext, QgmAccessOp qgmOp)
    throws XTCexception {
    // The node test is read before the correlated input is checked, so it is set even if
    // construction then fails.
    super (xqueryContext);
    this.nodeTest = qgmOp.getNodeTest();
    ////////////////////////////////////////////////////////////////////////
    //get the context input operator
    QgmTupleVariable corrTupVar = qgmOp.getCorrelatedInput();
    if (corrTupVar == null) {
      // Without a correlated input there are no context items to navigate from.
      throw new XTCexception ("Axis access requires correlated input");
    }
    //we have to get the tuple generator. 
    //Since we have just one correlated input, we have to take element 0
    this.contextItemProvider = corrTupVar.getHousingOperator().getTupleGenerators().get(0);
  }
  ////////////////////////////////////////////////////////////////////////////
  public PalAbstractAxisAccessOperator(XTCxqueryContext xqueryContext,
				       NodeTest nodeTest,
				       PalTupleGenerator inputOperator) {
    // This constructor skips the correlated input check; inputOperator may be null until
    // setTupleGenerator() is called.
    super (xqueryContext);
    this.nodeTest = nodeTest;
    this.contextItemProvider = inputOperator;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  
  public abstract void open() throws XTCexception;
  public abstract PalTuple getNext() throws XTCexception;
  public abstract void close();
  
  ////////////////////////////////////////////////////////////////////////////
  //toDotString is the same for all derived operators
  public String toDotString() throws XTCexception {
    String title = this.getClass().getSimpleName() + " (" + id + ")";
    String content = getDotTableStart(); 
    content += getDotTableRow(2, new String[]{title});
    
    // nodeTest must be non-null here, or building the label throws a NullPointerException.
    content += getDotTableRow(new String[]{"NodeTest: ", nodeTest.toString()});
    
    content += getDotTableEnd();
    
    // and finally, the node information
    return "node" + id + " [shape=\"box\",label=<" + content + ">,color=\"" + DotColorManager.getColor("PalAbstractAxisOperator") + "\"];\n";
  }

  /**
   * Replaces the context item provider; call it before open() so iteration starts from the new
   * input.
   */
  public void setTupleGenerator(PalTupleGenerator childOp){
    this.contextItemProvider = childOp;
  }
}
