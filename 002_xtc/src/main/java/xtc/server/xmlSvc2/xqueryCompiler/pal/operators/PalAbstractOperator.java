/*
 * Base for query-plan operators that also act as twig cursors over stored nodes. Subclasses supply
 * open, next and close. setToFirst and forwardTo pull tuples through next, require each tuple to
 * hold a single XTCnode, and position the cursor by DeweyID, closing the operator once input runs
 * out. The class also captures returned tuples for debugging on the console or in a file, and
 * emits the operator tree for Graphviz. Its clone rebuilds the operator and its input chain
 * according to the concrete subclass.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalInputBufferOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;

/**
 * This implements some basic functionality for operators within a query plan. It is used for TwigOptOperator as well. 
 * 
 */
public abstract class PalAbstractOperator extends AbstractTwigOptCursor implements PalOperator{

  protected PalOperator input;

  protected boolean resultReturned = false;
  protected long inputCount = 0;

  protected boolean debug = false;

  /**
   * Text snapshots collected by addTupleForDebugging. The list is created lazily, so null means
   * nothing has been collected.
   */
  protected ArrayList<String> returnedTuples;
  
  protected boolean operatesOnInput = false;
  

  public PalAbstractOperator(XTCxqueryContext context, PalOperator input, boolean operatesOnInput) {
    super(context);
    this.input = input;
    this.operatesOnInput = operatesOnInput;
  }

  /**
   * Leaf operator: it has no input and operatesOnInput is false.
   */
  public PalAbstractOperator(XTCxqueryContext context) {
    this(context, null);
  }

  public PalAbstractOperator(XTCxqueryContext context, PalOperator input) {
    this(context, input, false);
  }

  public abstract void open() throws XTCexception;
  
  public abstract PalTuple next() throws XTCexception;
  
  public abstract void close();

  
  /**
   * Converts a tuple into the cursor's node. A null tuple and an empty sequence both mean end of
   * input. A tuple of any size other than one, or a non-node item, raises an XTCexception.
   */
  private XTCnode checkTuple(PalTuple tuple) throws XTCexception {
		if (tuple == null)
			return null;
		else if (tuple.isEmptySequence())
		  return null;
		else if (tuple.tupleSize() != 1)
			throw new XTCexception("A twig operator can only take tuples of size 1 as input");
		else{
			PalItem item = tuple.getTupleItemAtPos(0);
			if (item instanceof XTCnode)
				return (XTCnode)item;
			else
				throw new XTCexception("Wrong input type for twig operator: " + item.getClass().getSimpleName());
		}
	}

	@Override
	public void setToFirst() throws XTCexception {
		setFulfillsConstraints(false);
		
		// If the cursor is already positioned it is not reopened, so repeated calls do not restart
		// the input or skip a tuple. A consumed cursor (closed at its end) is opened again.
		if(!consumed && (this.currentNode != null || this.currentId != null))
			return;
		
		// Reopens the operator and reads its first tuple. If no node comes back, the cursor is
		// marked consumed, which also closes it; otherwise the cursor begins at that node's
		// DeweyID.
		consumed = false;
		open();
		currentNode = checkTuple(next());
		
		if (currentNode == null)
			setConsumed();
		else	
			setBegin(currentNode.getDeweyID());
	}

	@Override
	public void forwardTo(XTCdeweyID toId) throws XTCexception {
		setFulfillsConstraints(false);
	
		PalTuple tuple;
		XTCnode cnode;
		
		// Reads forward and discards nodes before the target. A virtual cursor accepts a node
		// equal to toId, while others need one strictly after it. Example: with toId 1.3 and a
		// next node of 1.3, a virtual cursor stops there and a non-virtual one keeps reading. A
		// null or empty tuple ends the scan and leaves the cursor consumed.
		while((tuple = next()) != null){
			cnode = checkTuple(tuple);
			if (cnode == null)
				break;
			
			boolean toSet = false;
			if(virtual)
				toSet = (cnode.getDeweyID().compareTo(toId) >= 0);
			else
				toSet = (cnode.getDeweyID().compareTo(toId) > 0);
			
			if(toSet){
				setBegin(cnode.getDeweyID());
				this.currentNode = cnode;
				return;
			}
		}
		setConsumed();
	}

	@Override
	public void setConsumed() {
		// Marking the cursor consumed also closes the operator, so running out of input in
		// setToFirst or forwardTo always triggers close.
		super.setConsumed();
		close();
	}

	
	/**
   * Add a tuple received from next() to the array list of tuples returned. This is useful for testing and debugging.
   * 
   * @param tuple
   */
  protected void addTupleForDebugging(PalTuple tuple) {
    if(tuple != null){
      if(returnedTuples == null) returnedTuples = new ArrayList<String>();
      // Stored as text, so each entry reflects the tuple as it was when next returned it.
      returnedTuples.add(tuple.toString("").toString());
    }
  }

  /**
   * Print all debugged tuple to System.out. This is useful for testing and
   * debugging.
   */
  public void printReturnedTuples(){
    System.out.println("--------------------------------");
    System.out.println(getClass().getSimpleName() + " id: " + id + ":\n");
    if(returnedTuples != null){
      for (String t : returnedTuples) {
        System.out.println(t);
      }
    }
    else{
      System.out.println("no tuple collected");
    }
    System.out.println();
    
  }

  public void printReturnedTuplesToFile(){
    File file = null;
    try {
      // Appends to debug/opOutputNNNN.txt relative to the working directory, with the id
      // zero-padded. If the debug directory is missing, FileWriter throws an IOException, which is
      // caught, and only a message is printed.
      file = new File("debug" + System.getProperty("file.separator") + "opOutput" + pad(id) +".txt");
      PrintWriter writer = new PrintWriter(new FileWriter(file, true));
      writer.println("--------------------------------");
      writer.println(getClass().getSimpleName() + " id: " + id + ":\n");
      if(returnedTuples != null){
        for(String t : returnedTuples){
          writer.println(t);
        }
      }
      else{
        writer.println("no tuple collected");
      }
      writer.println();
      writer.flush();
      writer.close();
    } catch (IOException e) {
      System.out.println("could not write to file " + file);
    }
  }
  
  /**
   * Left-pads the id to four digits: 7 gives "0007", 42 gives "0042" and 123 gives "0123"; 1000
   * and above are unchanged.
   */
  private String pad(int number){
    if(number<10){
      return "000" + String.valueOf(number);
    }
    else if(number<100){
      return "00" + String.valueOf(number);
    }
    else if(number<1000){
      return "0" + String.valueOf(number);
    }
    else{
      return String.valueOf(number);
    }
  }


  /********************* used for visualization in Graphviz ********************/
  
  public String toDotString() throws XTCexception{
    // Emits a box for this operator, then the whole input subtree recursively, then an edge to the
    // input. Example: id 3, input id 2 and inputCount 5 give "node3 -> node2[label=\" #Input:
    // 5\"];".
    String nodeName = "node" + id + " [shape=\"box\",bgcolor=white,label=\"" + getClass().getSimpleName() + " (" + id + ")\"];\n";
    if(input != null){
      nodeName += input.toDotString();
      String label = inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]" : "";
      nodeName += "node" + id + " -> node" + input.getId() + label + ";\n";
    }
    return nodeName;
  }
  
  
  /**
   * Builds one HTML-like table row for Graphviz labels, with one left-aligned cell per field.
   */
  public static String getDotTableRow(String... fields){
    String out = "<TR>";
    for(int i=0; i<fields.length; i++){
      out += "<TD ALIGN=\"left\"><FONT FACE=\"Helvetica\">" + fields[i] + "</FONT></TD>";
    }
    out += "</TR>\n";
    return out;
  }
  
  /**
   * Header variant: each field is centred, set in bold font, and spans the given number of
   * columns.
   */
  public static String getDotTableRow(int span, String... fields){
    String out = "<TR>";
    for(int i=0; i<fields.length; i++){
      out += "<TD ALIGN=\"center\" COLSPAN=\"" + span + "\"><FONT FACE=\"HelveticaBold\">" + fields[i] + "</FONT></TD>";
    }
    out += "</TR>\n";
    return out;
  }
  
  public static String getDotTableStart(){
    return "<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLBORDER=\"1\" CELLSPACING=\"0\">\n";
  }
  
  public static String getDotTableEnd(){
    return "</TABLE>\n";
  }
  
  public int getId(){
    return id;
  }
  
  
  public PalOperator getInput(){
    return input;
  }
  
  
  /**
   * Each branch builds a new operator of the same concrete type around a clone of the input and
   * copies that subclass's own state through setters; cloneHelp then copies the shared cursor and
   * debug fields. Any other subclass yields null, as does an XTCexception during cloning, which is
   * only printed.
   */
  public PalOperator clone(){
    try{
      if(this instanceof PalDdoCpCsOperator){
        PalDdoCpCsOperator op = (PalDdoCpCsOperator) this;
        PalDdoCpCsOperator clone = (PalDdoCpCsOperator) cloneHelp(op, new PalDdoCpCsOperator(context, (QgmProjectionSpecification)op.getProjSpec().clone(new CloningContext(), true), op.getInput().clone()));
        clone.setPositionCounter(op.getPositionCounter());
        return clone;
      }
      else if(this instanceof PalInputBufferOperator){
        PalInputBufferOperator op = (PalInputBufferOperator) this;
        PalInputBufferOperator clone = new PalInputBufferOperator(op.context, op.input.clone());
        clone.setFirstRun(op.isFirstRun());
        return (PalInputBufferOperator) cloneHelp(op, clone);
      }
      else if(this instanceof PalProjectOperator){
        PalProjectOperator op = (PalProjectOperator) this;
        PalProjectOperator clone = new PalProjectOperator(op.context, null, op.input.clone(), op.getRoot());
        if (op.getProjSpec() != null)
          clone.setProjSpec((QgmProjectionSpecification)op.getProjSpec().clone(new CloningContext(), true));
        clone.setExpressions(op.getExpressions());
        return (PalProjectOperator) cloneHelp(op, clone);
      }
      else if(this instanceof PalSelectOperator){
        PalSelectOperator op = (PalSelectOperator) this;
        PalSelectOperator clone = new PalSelectOperator(context, op.input.clone(), (PalTupleGenerator)((PalOperator)op.getTupGen()).clone(), op.operatesOnInput);
        clone.setPredicate(op.getPredicate());
        clone.setOuter(op.getOuter());
        return (PalSelectOperator) cloneHelp(op, clone);
      }
      else if(this instanceof PalSortProjectOperator){
        PalSortProjectOperator op = (PalSortProjectOperator) this;
        PalSortProjectOperator clone = new PalSortProjectOperator(context, (QgmSortingSpecification)op.getSortSpec().clone(new CloningContext(), true), (QgmProjectionSpecification)op.getProjSpec().clone(new CloningContext(), true), op.input.clone(), (PalTupleGenerator)((PalOperator)op.getTupGen()).clone(), op.operatesOnInput);
        clone.setTuples(op.getTuples());
        clone.setArray(op.getArray());
        clone.setPos(op.getPos());
        clone.setSortExpressions(op.getSortExpressions());
        clone.setProjExpressions(op.getProjExpressions());
        clone.setProjectPositions(op.getProjectPositions());
        clone.setModifiers(op.getModifiers());
        clone.setStartIndex(op.getStartIndex());
        clone.setStable(op.isStable());
        return (PalSortProjectOperator) cloneHelp(op, clone);
      }
      else if(this instanceof PalTupleSortOperator){
        PalTupleSortOperator op = (PalTupleSortOperator) this;
        PalTupleSortOperator clone = new PalTupleSortOperator(op.context, op.input.clone(), op.getOrderSpecification());
        clone.setTuples(op.getTuples());
        clone.setLastTuple(op.getLastTuple());
        clone.setAlreadySorted(op.isAlreadySorted());
        clone.setPos(op.getPos());
        return (PalTupleSortOperator) cloneHelp(op, clone);
      }
      else if(this instanceof TwigOptOperator){
        TwigOptOperator op = (TwigOptOperator) this;
        TwigOptOperator clone = new TwigOptOperator(op.context, op.getTwigRootNode());
        return (TwigOptOperator) cloneHelp(op, clone);
      }
    } catch (XTCexception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Copies id, cursor position and flags from op onto the clone. returnedTuples becomes a new list
   * holding the same strings, so later debug capture on either operator does not affect the other.
   */
  protected PalOperator cloneHelp(PalAbstractOperator op, PalAbstractOperator clone){
    clone.id = op.id;
    clone.node = op.node;
    clone.consumed = op.consumed;
    clone.virtual = op.virtual;
    clone.consumed = op.consumed;
    clone.context = op.context;
    clone.currentNode = op.currentNode;
    
    // When there is an input, the clone receives its own fresh clone of op's input here. A
    // TwigOptOperator clone gets its input only this way, because its constructor takes none.
    if(this.input != null)
      clone.input = op.input.clone();
    
    clone.resultReturned = op.resultReturned;
    clone.debug = op.debug;
    if(op.returnedTuples != null)
      clone.returnedTuples = (ArrayList<String>) op.returnedTuples.clone();
    clone.operatesOnInput = op.operatesOnInput;

    return clone;
  }


  public void setInput(PalOperator op){
    
    this.input = op;
  }
  
  
}
