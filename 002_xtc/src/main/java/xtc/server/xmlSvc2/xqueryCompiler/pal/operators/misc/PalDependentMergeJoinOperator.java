/*
 * Joins a buffered for input with a streamed let input on a value comparison between one key from
 * each side. open reads the whole for input once, evaluates forExpr on each tuple and stores every
 * resulting key in a TwinArrayList. In returnFor mode each key is paired with its for tuple
 * extended by its input position; otherwise it is paired with null. The pairs are then sorted by
 * key. next pulls let tuples, evaluates letExpr, locates qualifying for keys by binary search,
 * queues the joined tuples in bufferQueue and hands them out one per call. open must run before
 * next; close releases only the let input and the buffer.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.util.TwinArrayList;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalTupleSortingComparator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * This Class implements a Dependent Value Join Operator. That means this
 * operator takes two inputs and performs a value comparison between one
 * expr from each input. If there is a "join partner", i.e. the comparison
 * matches, then the combined (aka dependently joined) tuple is returned.
 *
 * Two parameters define the semantics of the dependent join:
 *  - returnFor and returnLet: which of the corresponding tuples from each
 *     input are returned dependently joined.
 */

public class PalDependentMergeJoinOperator extends PalAbstractTupleGenerator
                                           implements PalEagerTupleGenerator
{
  /**
   * When true the for tuple is placed before the let tuple in each output tuple, otherwise after
   * it.
   */
  private boolean          forIsFirstTupVar;
  /**
   * False means the comparison was written with the let expression first; the constructor then
   * replaces comparisonMethod with its switched form.
   */
  private boolean          forIsFirstExpr;

  private long             forInputCount = 0;
  private long             letInputCount = 0;

  private PalOperator      forInput;
  private PalOperator      letInput;

  private PalExpression    forExpr;
  private PalExpression    letExpr;

  /**
   * A comparison constant of XTCxqueryComparisonExpr; getFromListFor handles only the greater/less
   * (or equal) constants, each in value and general form.
   */
  private int              comparisonMethod;

  /**
   * Choose which side supplies data to the output. When returnFor is false only the presence of an
   * equal key is tested and the for side is an empty tuple.
   */
  private boolean          returnFor;
  private boolean          returnLet;

  /**
   * Field counts used to build empty placeholder tuples for a side that is not returned.
   */
  private int              forTupleSize;
  private int              letTupleSize;

  /**
   * Key in the first component; in the second, the for tuple plus its appended position, or null
   * when returnFor is false. It is sorted by key in open and reused when the operator is reopened.
   */
  private TwinArrayList<PalItem,PalTuple> list; // tuples from the for input
  /**
   * Joined tuples produced from the current let tuple, waiting to be returned by next.
   */
  private Queue<PalTuple> bufferQueue;

  /**
   * Single column index of the appended position field, taken from the first for tuple enlisted
   * and handed to PalTupleSortingComparator in next.
   */
  private int[]            orderSpec;
  /**
   * Set when one for tuple is enlisted under several keys, so next has to drop repeated for
   * tuples.
   */
  private boolean          tupleHashedMultipleTimes;
  /**
   * Shared by enlist, where it holds the last enlisted for position, and next, where it holds the
   * last emitted position. It starts at -1 so that position 0 never counts as a repeat.
   */
  private int              previousIndex = -1;
  /**
   * Set by findLessOrEqual to report whether the returned index holds a key equal to the search
   * key; callers read it right after that call.
   */
  private boolean          lastOpenedOnEqual = false;

  /**
   * CONSTRUCTOR
   *
   * @param context the context
   * @throws XTCexception
   */
  public PalDependentMergeJoinOperator( XTCxqueryContext  context
                               ,ArrayList<QgmTupleVariable> inputTupVar
                               ,boolean                 forIsFirstTupVar 
                               ,boolean                 forIsFirstExpr
                               ,int                     comparisonMethod
                               ,PalExpression           forExpr
                               ,PalExpression           letExpr
                               ,boolean                 returnFor
                               ,boolean                 returnLet
                               ,int                     forTupleSize
                               ,int                     letTupleSize )
    throws XTCexception
  {
    super( context, inputTupVar );
    this.forIsFirstTupVar   = forIsFirstTupVar;
    this.forIsFirstExpr     = forIsFirstExpr;
    this.comparisonMethod   = comparisonMethod;
    this.forExpr            = forExpr;
    this.letExpr            = letExpr;
    this.returnFor          = returnFor;
    this.returnLet          = returnLet;
    this.forTupleSize       = forTupleSize;
    this.letTupleSize       = letTupleSize;
    
    // The result of the switch replaces the comparisonMethod passed in.
    tupleHashedMultipleTimes = false;
    // if the order of the expressions was switched, switch the operator
    if( forIsFirstExpr==false )
      this.comparisonMethod = XTCxqueryComparisonExpr.switchComparisonExpr(comparisonMethod);
  }

  /**
   * Orders keys by PalItem.compareTo for sorting the list. A comparison that throws is logged and
   * treated as less-than, so the sort goes on instead of failing.
   */
  private class SortingComparator implements Comparator<PalItem>
  {
    @Override
    public int compare( PalItem t1, PalItem t2 )
    {
      int result;
      try
      {
        result = t1.compareTo( t2 );
      }
      catch( XTCexception e )
      {
        result = -1;
        XTCdiagMgr.println("Could not compare "+t1.toString()+" with "+t2.toString() );
      }
      return result;
    }
  }

  /**
   * setInputOperator - Sets the for or the let input operator.
   *
   * @param inputOp the input operator
   * @throws XTCexception the xTC exception
   */
  @Override
  public void setInputOperator( QgmTupleVariable var, PalOperator inputOp )
    throws XTCexception
  {
    // Inputs are told apart only by whether the variable is a for variable; any other variable
    // becomes the let input.
    if( var.isFor() )
      forInput = inputOp;
    else
      letInput = inputOp;
  }

  /* (non-Javadoc)
   * @see PalOperator#open()
   */
  @Override
  public void open() throws XTCexception
  {
    // The sorted for side is built only on the first open, or when no list was set; later opens
    // reuse it and reopen only the let input.
    if( list == null )
    {
      // initialize
      list = new TwinArrayList<PalItem,PalTuple>();

      // read the for input, collect the tuples and sort them by their key
      forInput.open();
      PalTuple tup;
      // Position of the current for tuple in input order; this local shadows the field of the same
      // name, which enlist updates.
      int previousIndex=0;
      while( (tup=forInput.next())!=null )
      {
        forInputCount++;
        PalItem item = forExpr.evaluate( context, tup );
        // A sequence key is split into its items, each enlisted under the same position. An empty
        // sequence adds no entry, so that for tuple can never match.
        if( item instanceof PalTupleSequence )
        {
          PalTupleSequence po = (PalTupleSequence)item;
          if( po.isEmptySequence()==false )
          {
            // Several items are allowed only for a general comparison; a value comparison accepts
            // a singleton sequence and rejects larger ones.
            if( XTCxqueryComparisonExpr
              .isGeneralComparison(comparisonMethod) || po.isSingletonSequence() ){
              for( PalTuple t : po )
              {
                if( t.isSingletonTuple() )
                  enlist( t.getSingletonItemFromTuple(), tup, previousIndex );
                else
                  throw new XTCexception( "Only singleton tuples can be contained in a sequence for comparison" );
              }
            }
            else
              throw new XTCexception( "Error: Value comparison not possible with sequence "+po.toString() );
          }
        }
        else
        {
          enlist( item, tup, previousIndex );
        }
        // Incremented once per for tuple, not once per key, so all keys from one tuple share one
        // position.
        previousIndex++;
      }
      // The for input is closed here because it has been read completely; close() touches only the
      // let input.
      forInput.close();
      // Sorting by key is what makes the binary search in findLessOrEqual and the prefix and
      // suffix scans in getFromListFor valid.
      list.sortBasedOnL1( new SortingComparator() ); 
    }

    // initialize the rest
    letInput.open();
    // A fresh buffer on each open discards any tuples left over from a previous run.
    bufferQueue = new LinkedList<PalTuple>();
  }

  /**
   * Adds the key and, in returnFor mode, the for tuple extended by its input
   * position to the list.
   *
   * @param item the key
   * @param tup the tuple from the for input
   * @param previousIndex the position of the tuple in the for input
   */
  private void enlist( PalItem item, PalTuple tup, int previousIndex )
    throws XTCexception
  {
    // The same position arriving twice means one for tuple has several keys; for example,
    // positions 0, 1, 1 set the flag on the third call.
    if( previousIndex==this.previousIndex )
      tupleHashedMultipleTimes = true;
    
    this.previousIndex = previousIndex;
    if( returnFor==false )
    {
      list.add( item, null );
    }
    else
    {
      // The position column is the first index past the tuple's own fields, taken from the first
      // tuple enlisted.
      if( orderSpec==null )
        orderSpec = new int[]{ tup.tupleSize() };
      PalItem [] tpl = new PalItem[tup.tupleSize() + 1];
      for (int i = 0; i < tup.tupleSize(); i++)
        tpl[i] = tup.getTupleItemAtPos(i);
      // The position stored last lets next restore for-input order and drop duplicates;
      // computeOutputTuple strips it before output.
      tpl[tpl.length-1] = new PalInteger( previousIndex );
      list.add( item, new PalTupleImpl( tpl ) );
    }
  }

  /**
   * Binary search over the sorted keys. It returns the first index whose key equals key, with
   * lastOpenedOnEqual set. Otherwise it returns the last index whose key is strictly less, or -1
   * when the list is empty or key is below every entry. With keys 1,3,3,5: key 3 gives 1 (equal),
   * key 4 gives 2 and key 0 gives -1.
   */
  private int findLessOrEqual( PalItem key )
    throws XTCexception
  {
    int left = 0, right=list.size();
    int index = -1, res = 0, listSize = list.size(); 

    lastOpenedOnEqual = false;
    if( listSize==0 )
      return -1;
    // Handling index 0 up front keeps the backward scans below from reading before the start of
    // the list.
    if( key.compareTo( list.getL1(0) )<0 )
      return -1;
    else if( key.compareTo( list.getL1(0) )==0 )
    {
      lastOpenedOnEqual = true;
      return 0;
    }
    
   // The loop stops either on an equal key or with index next to the insertion point; the scans
   // after the loop correct the position.
   while( left<=right )
   {
     index = left+(  ( right-left ) / 2 );

     if( index < 0 ) 
     {
       index = 0;
       break;
     }
     // right starts at the list size, so a probe can reach listSize; it is clamped to the last
     // entry and the search stops there.
     if( index >= listSize )
     {
       index = listSize - 1;
       break;
     }
     res = key.compareTo( list.getL1( index ) );

     if( res==0 )
     {
       lastOpenedOnEqual = true;
       break; // found -> end the loop 
     }
     else if( res< 1 )
       right = index-1;
     else
       left  = index+1;
    }

    // skip to the first one
    if( lastOpenedOnEqual )
    {
      // "equal" has to be skipped as well
      while( key.compareTo( list.getL1(index-1) )==0 )
        index--;
    }
    else
    {
      // Walks back past keys not less than key, leaving index at the last strictly smaller entry.
      // list[0] is known to be smaller, so the scan stops at 0 at the latest; with keys 1,3,3,5
      // and key 4 it moves from 3 to 2.
      while( key.compareTo( list.getL1(index) )<=0 )
        index--;
    }

    return index;
  }

  /**
   * Returns the first index after index whose key differs from the key at index, or the list size
   * if there is none; -1 maps to 0. With keys 1,3,3,5 and index 1 it returns 3.
   */
  private int findNextLarger( int index )
    throws XTCexception
  {
    if( index==-1 )
      return 0;
    PalItem ref = list.getL1(index);
    int listSize = list.size();
    index++;
    while( index<listSize && list.getL1(index).compareTo(ref)==0 )
      index++;
    return index;
  }

  /**
   * @param inputItem the key to look for
   * @return true if the list contains a key equal to inputItem
   * @throws XTCexception
   */
  private boolean listContainsTuplesFor( PalItem inputItem )
    throws XTCexception
  {
    // When the key exists, findLessOrEqual yields its first equal entry, so comparing that single
    // entry decides presence.
    int index = findLessOrEqual( inputItem );
    if( index<0 )
      return false;
    PalItem listItem = list.getL1(index);
    return listItem.compareTo( inputItem )==0;
  }

  
  /**
   * Collects the stored for tuples whose keys satisfy the comparison against inputItem. Because
   * the keys are sorted, each case returns a prefix or a suffix of the list; any other comparison
   * method gives an empty list.
   */
  private ArrayList<PalTuple> getFromListFor( PalItem inputItem )
    throws XTCexception
  {
    int index;
    ArrayList<PalTuple> result = new ArrayList<PalTuple>();
    switch( comparisonMethod )
    {
      case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
        
      case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
        // Keys strictly less than inputItem: on equality, the first equal index minus one is the
        // last smaller entry. Keys 1,3,3,5 with 3 give index 0, so only the tuple for 1 is
        // returned.
        index = findLessOrEqual( inputItem );

        // gets the ones smaller; skip the ones exactly equal
        if( lastOpenedOnEqual )
          index--;
        
        for( int i=0; i<=index; i++ )
          result.add( list.getL2(i));
        break;
        
      case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
        
      case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
        // Keys less than or equal: on equality the end moves to the last equal entry, so keys
        // 1,3,3,5 with 3 return indices 0 to 2.
        index = findLessOrEqual( inputItem );
            
       if( lastOpenedOnEqual )
          index = findNextLarger(index)-1; 
        
        for( int i=0; i<=index; i++ )
          result.add( list.getL2(i));
        break;
      
      case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
        
      case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
        // Keys strictly greater: the scan starts after the last equal entry, or right after the
        // last smaller one. With 1,3,3,5 and 3 only index 3 is returned, and a key below every
        // entry (index -1) returns the whole list.
        index = findLessOrEqual( inputItem );
        
        if( lastOpenedOnEqual )
          index = findNextLarger( index );
        else
          index++;
        
        for( int i=index; i<list.size(); i++ )
          result.add(list.getL2(i));
        break;

      case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
        
      case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
        // Keys greater than or equal: the scan starts at the first equal entry, or right after the
        // last smaller one.
        index = findLessOrEqual( inputItem );
        if( !lastOpenedOnEqual )
          index++;

        for( int i=index; i<list.size(); i++ )
          result.add(list.getL2(i));
        break;

      default:
        break;
    }
    return result;
  }

  /**
   * @param forTuple the tuple from the for input
   * @param letTuple the tuple from the let input
   * @return the joined output tuple
   */
  private PalTuple computeOutputTuple( PalTuple forTuple, PalTuple letTuple )
    throws XTCexception
  {
    // For tuples taken from the list carry their appended position as the last field, so it is
    // removed before output. The for/let order follows forIsFirstTupVar, and a side that is not
    // returned is an empty tuple.
    if( returnFor && !returnLet ) // return for only
    {
      // A copy with the appended position field removed is used, so the stored tuple stays intact.
      forTuple = forTuple.copy();
      forTuple.removeLastField();

      if( forIsFirstTupVar )
        return new PalTupleImpl( forTuple,
                                 PalStackTreeOperator.generateEmptyTuple( letTupleSize ) );
      else
        return new PalTupleImpl( PalStackTreeOperator.generateEmptyTuple( letTupleSize ), forTuple);
      
    }
    else if( !returnFor && returnLet ) // return let only
    {
      // Here forTuple is the empty placeholder built by next, which has no position field, so it
      // is used as is.
      if( forIsFirstTupVar )
        return new PalTupleImpl( forTuple, letTuple );
      else
        return new PalTupleImpl( letTuple, forTuple );
    }
    else // both
    {
      // Same stripping as above, joined with the actual let tuple.
      forTuple = forTuple.copy();
      forTuple.removeLastField(); 
      
      if( forIsFirstTupVar )
        return new PalTupleImpl( forTuple, letTuple );
      else
        return new PalTupleImpl( letTuple, forTuple );
    }
      
  }

  /* (non-Javadoc)
   * @see PalOperator#next()
   */
  @Override
  public PalTuple next() throws XTCexception
  {
    PalTuple nextTup = null; 
    // Keeps reading let tuples until one of them yields at least one output tuple or the let input
    // runs out. In the latter case the buffer stays empty and next returns null.
    while( bufferQueue.isEmpty() ) // fill buffer
    {
      nextTup = letInput.next(); // get tuples from the let operator
      if( nextTup==null )
        break;
      
      if( nextTup!=null )
      {
        letInputCount++;
        PalItem nextItem = letExpr.evaluate( context, nextTup );
        ArrayList<PalTuple> successor = new ArrayList<PalTuple>();
        if( nextItem instanceof PalTupleSequence )
        {
          PalTupleSequence po = (PalTupleSequence)nextItem ;
          if( po.isEmptySequence()==false )
          {
            // A let key with several items is accepted only for general comparisons; an empty let
            // sequence produces no output.
            if( XTCxqueryComparisonExpr.isGeneralComparison(comparisonMethod) )
            {
            
              for( PalTuple t : po )
              {
                if( t.isSingletonTuple() )
                {
                  if( returnFor==false )
                  {
                    // Without returned for data, one output per let tuple is enough, so the loop
                    // over items stops at the first item whose key is found in the list.
                    if( listContainsTuplesFor ( t.getSingletonItemFromTuple() )==true )
                    {
                      bufferQueue.add( computeOutputTuple
                                      ( PalStackTreeOperator.generateEmptyTuple(forTupleSize)
                                       ,nextTup) );
                      break;     
                    }
                  }
                  else
                  {
                    // Matches for every item are gathered; a for tuple matching several items
                    // appears several times and is dropped later by the position check.
                    ArrayList<PalTuple> tuplesFromForInputs = getFromListFor( t.getSingletonItemFromTuple() );
                    if( tuplesFromForInputs!=null && tuplesFromForInputs.size()>0 )
                      successor.addAll ( tuplesFromForInputs );
                  }
                }
                else
                  throw new XTCexception( "Only singleton tuples can be contained in a sequence for comparison" );
              }
            }
            else
              throw new XTCexception( "Error: Value comparison not possible with sequence "+po.toString() );
          }
        }
        else
        {
          if( returnFor==false )
          {
            if( listContainsTuplesFor ( nextItem )==true )
              bufferQueue.add( computeOutputTuple( PalStackTreeOperator.generateEmptyTuple(forTupleSize)
                                                 , nextTup ) );
          }
          else
          {
            ArrayList<PalTuple> tuplesFromForInputs = getFromListFor( nextItem );
            if( tuplesFromForInputs!=null && tuplesFromForInputs.size()>0 )
              successor = tuplesFromForInputs;
          }
        }
        // A single match needs no sorting; several matches are sorted with orderSpec, the position
        // column.
        if( successor.size()>0 ){
	  if(successor.size()==1){
	    bufferQueue.add(computeOutputTuple( successor.get(0)
						,nextTup ));
          }else{  
            PalTuple[] temp = successor.toArray ( new PalTuple[successor.size()]);
            Arrays.sort( temp, new PalTupleSortingComparator( this.id,orderSpec ) );
            // previousIndex is reused here as the last emitted for position, reset to -1 so the
            // first tuple is always emitted.
            previousIndex=-1;
            int nextIndex=-1;
            for( int i=0; i<temp.length; i++ )
            {
              // Repeats can arise only when a for tuple has several keys or the let key is a
              // sequence. In that case a tuple is emitted only if its position differs from the
              // one before it; for example, positions 2,2,5 emit two tuples.
              if( tupleHashedMultipleTimes || nextItem instanceof PalTupleSequence )
              {
                // emit each for tuple only once
                nextIndex = ((PalInteger)temp[i].getTupleItemAtPos( temp[i].tupleSize()-1 )).intValue();
                if( nextIndex != previousIndex )
                  bufferQueue.add( computeOutputTuple( temp[i]
                                ,nextTup ) );
                previousIndex = nextIndex;
              }
              else
                bufferQueue.add( computeOutputTuple( temp[i]
                      ,nextTup ) );
            }
          }
	}
      }
    }
    // poll hands out one buffered tuple; the rest stay queued for later calls.
    if( bufferQueue.isEmpty() )
      return null;
    else 
      return bufferQueue.poll();
  }

  /* (non-Javadoc)
   * @see PalOperator#close()
   */
  @Override
  public void close()
  {
    // Only the let input is closed here: the for input was already closed in open, and the sorted
    // list is kept for a reopen.
    bufferQueue = null;
    letInput.close();
  }

  @Override
  public String toDotString() throws XTCexception
  {
    // Builds a Graphviz node labelled with the id, the comparison and both expressions, then
    // appends both input subtrees and the edges to them.
    String tableContent = getDotTableStart();
    
    String[] row = new String[1];
    row[0] = "Value Merge Join"+" ("+id+")";
    tableContent = tableContent+getDotTableRow( 2, row );

    row = new String[2];
    row[0] = "Comparison Mode: ";
    row[1] = XTCxqueryComparisonExpr.getOperatorName(comparisonMethod);
    tableContent = tableContent+getDotTableRow( row );
    
    row        = new String[2];
    row[0]     = "Expressions {for, let}: ";
    row[1]     = "{"+forExpr.toString()+", "+letExpr.toString()+"}";
    tableContent = tableContent+getDotTableRow( row );
    
    tableContent += getDotTableEnd();
    String result = "node"+id+" [shape=\"box\",label=<"+tableContent+">,color=\"grey80\"];\n"; 
    
    String joinType = "";
    
    // returnFor alone gives "left semi"; any other case where a side is not returned gives "right
    // semi"; both sides give a plain "join".
    if( returnFor==false || returnLet==false )
    {
      if( returnFor )
        joinType += "left semi ";
      else
        joinType += "right semi ";
    }
    joinType += "join";

    row = new String[2];
    row[0] = "Mode: ";
    row[1] = joinType;

    tableContent += getDotTableRow( row );

    /* --- buffered input --- */
    result += forInput.toDotString();

    /* --- streamed input --- */
    result += letInput.toDotString();
    // Edge labels show how many tuples each side produced, or just a word if none have been read
    // yet.
    String lablingAst = letInputCount != 0 ? "[label=\" #Probeded: " +letInputCount+"\"]": " [label=\"Probed\"]";
    String headAst    = forInputCount != 0 ? "[label=\" #Stored: " +forInputCount+"\"]" : " [label=\"Stored\"]";
    result += "node"+id+" -> node"+forInput.getId()+headAst+";\n";
    result += "node"+id+" -> node"+letInput.getId()+lablingAst+";\n";

    return result;
  }

  public void setForInput(PalOperator forInput) {
    this.forInput = forInput;
  }

  public void setForExpr(PalExpression forExpr) {
    this.forExpr = forExpr;
  }

  public void setLetExpr(PalExpression letExpr) {
    this.letExpr = letExpr;
  }

  public void setComparisonMethod(int comparisonMethod) {
    this.comparisonMethod = comparisonMethod;
  }

  public void setReturnFor(boolean returnFor) {
    this.returnFor = returnFor;
  }

  public void setReturnLet(boolean returnLet) {
    this.returnLet = returnLet;
  }

  public void setForTupleSize(int forTupleSize) {
    this.forTupleSize = forTupleSize;
  }

  public void setLetTupleSize(int letTupleSize) {
    this.letTupleSize = letTupleSize;
  }

  /**
   * A non-null list makes open skip reading the for input and use these entries instead, which
   * must already be sorted by key for the binary search.
   */
  public void setList(TwinArrayList<PalItem, PalTuple> list) {
    this.list = list;
  }

  public void setBufferQueue(Queue<PalTuple> bufferQueue) {
    this.bufferQueue = bufferQueue;
  }

  public void setOrderSpec(int[] orderSpec) {
    this.orderSpec = orderSpec;
  }

  public void setTupleHashedMultipleTimes(boolean tupleHashedMultipleTimes) {
    this.tupleHashedMultipleTimes = tupleHashedMultipleTimes;
  }

  public void setPreviousIndex(int previousIndex) {
    this.previousIndex = previousIndex;
  }

  public void setLastOpenedOnEqual(boolean lastOpenedOnEqual) {
    this.lastOpenedOnEqual = lastOpenedOnEqual;
  }

  public void setLetInput(PalOperator letInput) {
    this.letInput = letInput;
  }

  public boolean isForIsFirstTupVar() {
    return forIsFirstTupVar;
  }

  public boolean isForIsFirstExpr() {
    return forIsFirstExpr;
  }

  public PalOperator getForInput() {
    return forInput;
  }

  public PalOperator getLetInput() {
    return letInput;
  }

  public PalExpression getForExpr() {
    return forExpr;
  }

  public PalExpression getLetExpr() {
    return letExpr;
  }

  public int getComparisonMethod() {
    return comparisonMethod;
  }

  public boolean isReturnFor() {
    return returnFor;
  }

  public boolean isReturnLet() {
    return returnLet;
  }

  public int getForTupleSize() {
    return forTupleSize;
  }

  public int getLetTupleSize() {
    return letTupleSize;
  }

  public TwinArrayList<PalItem, PalTuple> getList() {
    return list;
  }

  public Queue<PalTuple> getBufferQueue() {
    return bufferQueue;
  }

  public int[] getOrderSpec() {
    return orderSpec;
  }

  public boolean isTupleHashedMultipleTimes() {
    return tupleHashedMultipleTimes;
  }

  public int getPreviousIndex() {
    return previousIndex;
  }

  public boolean isLastOpenedOnEqual() {
    return lastOpenedOnEqual;
  }

  public void setForIsFirstTupVar(boolean forIsFirstTupVar) {
    this.forIsFirstTupVar = forIsFirstTupVar;
  }

  public void setForIsFirstExpr(boolean forIsFirstExpr) {
    this.forIsFirstExpr = forIsFirstExpr;
  }

}
