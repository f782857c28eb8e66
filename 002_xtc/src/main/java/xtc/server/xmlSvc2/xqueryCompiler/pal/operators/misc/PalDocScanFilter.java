package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalDocScanFilter extends PalAbstractTupleGenerator implements PalEagerTupleGenerator
{
  private boolean          activated;
  private Locator          document;
  private NodeTest         nodeTest;
  private PalOperator      inputOperator;

  
  public PalDocScanFilter( XTCxqueryContext context, NodeTest nodeTest, Locator document, PalOperator inputOperator )
  {
    // No tuple variables are passed, and setInputOperator with a variable always throws, so the
    // input comes only through the constructor or the one-argument setter.
    super( context, null );
    this.nodeTest = nodeTest;
    this.inputOperator = inputOperator;
    this.document = document;
    this.activated  = false;
  }

  @Override
  public void setInputOperator( QgmTupleVariable var, PalOperator inputOp )
    throws XTCexception
  {
    throw new XTCexception( "May not be called on a node test filter" );
  }

  /**
   * Makes this operator filter the given input operator instead of
   * scanning the document itself.
   */
  public void activate()
  {
    activated = true;
  }

  @Override
  public void open() throws XTCexception
  {
    // Each open of an inactive filter builds a new scan, discarding any input operator given
    // earlier.
    if( activated==false ) // build a new document scan if filter was not activated
      inputOperator = new PalDocumentPartitionScan( context, document, nodeTest );

    inputOperator.open();
  }

  @Override
  public PalTuple next()throws XTCexception
  {
    PalTuple result = null;

    // Skips rejected tuples until one passes, and returns null once the input is exhausted.
    while( ( result=inputOperator.next() ) != null )
    {
      // Counts every tuple read, including those the node test rejects.
      inputCount++;
      // filter on the fly, if activated
      if( activated==false || (result instanceof XTCdbNode && nodeTest.evaluate( (XTCdbNode)result )==true ))
        return result;
    }

    return null;
  }

  @Override
  public void close()
  {
    inputOperator.close();
  }

  @Override
  public String toDotString() throws XTCexception
  {
    String result = null;
    String labelAst;
    String tableContent = getDotTableStart();
    // An activated filter is drawn as an adapter with an edge to its input; otherwise it is drawn
    // as a leaf document scan showing the document name.
    if( activated )
    {
      String[] row = new String[1];
      row[0] = "Adapter"+" ("+id+")";
      tableContent = tableContent+getDotTableRow( 2, row );
      row          = new String[2];
      row[0]       = "NodeTest:";
      row[1]       = "'"+nodeTest.toString()+"'";
      tableContent = tableContent+getDotTableRow( row );
      
      tableContent = tableContent+ getDotTableEnd();
      result       = "node"+id+" [shape=\"box\",label=<"+tableContent+">,color=\""+DotColorManager.getColor(this)+"\"];\n"; 
      result       = result + inputOperator.toDotString();
      // The edge gets a count label only once tuples have been read.
      labelAst     = inputCount != 0 ? "[label=\" #Input: " +inputCount+"\"]": "";
      result += "node"+id+" -> node"+inputOperator.getId()+labelAst+";\n";
    }
    else
    {
      String[] row = new String[1];
      row[0]       = "Document Scan"+" (na)"+" ("+id+")";
      tableContent = tableContent+getDotTableRow( 2, row );
      row          = new String[2];
      row[0]       = "NodeTest:";
      row[1]       = "'"+nodeTest.toString()+"'";
      tableContent = tableContent+getDotTableRow( row );
      row          = new String[2];
      row[0]       = "Document:" ;
      row[1]       = document.getName();
      tableContent = tableContent+getDotTableRow( row );
      tableContent = tableContent+ getDotTableEnd();
      result       = "node"+id+" [shape=\"box\",label=<"+tableContent+">,color=\""+DotColorManager.getColor(this)+"\"];\n"; 
    }
    return result;
  }

  public boolean isActivated() {
    return activated;
  }

  public Locator getDocument() {
    return document;
  }

  public NodeTest getNodeTest() {
    return nodeTest;
  }

  /**
   * open reads this flag to choose between building its own scan and using the given input, and
   * next reads it to decide whether to filter.
   */
  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  public void setInputOperator(PalOperator inputOperator) {
    this.inputOperator = inputOperator;
  }
}
