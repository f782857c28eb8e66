package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

/**
 * The TwigOptCursor will have an algebra operator above it that is essentially a
 * projection operator, filtering for the backwards-navigating dewey-fragments
 * in the path.
 * Assume there is an Index /porduct/supplier/part with a TwigOptCursor that
 * delivers all <part> nodes. If an predicate exists that checks the value of /porduct/supplier/@id to be somebody
 * we need to map the parts (example: 10 entrys) to the suppliers(2 employees) there are.
 * This projection can be achived by engageing two stacks.
 * If multiple predicates exist in different parts of the path (/prod/supp[testy=5]/part[color=blue]),
 * there will be a TwigOptCursor for every leaf predicate, filtering nodes like normal.
 * Then, there will be a set of stacks for each of those TwigOptCursor to get the
 * unique deweyIDs. These stacks can than be joined in unique ways to get an valid
 * ID-Tuple for xpath evaluation.
 * 
 * This Tuple can be asked whether such a tuple exists (only those elements that fulfill the paths prredicate)
 * and the evaluation of the xquery context for a node (and a xpath, like /product/supplier) can be pushed to it.
 * If it agrees this element can continue the evaluation process up the QEP/Query-Tree.
 * Warning: one Tupple Builder is for one element that fulfills _one_ of its predicates! 
 */
public class TwigOptAncestorTupleBuilder {
  private MetaDataMgr metaDataMgr;
  private PathSynopsisMgr psMgr;
  private DictionaryMgr dictMgr;
  private XTCtransaction transaction;
  private Locator document;
  
  /**
   * Position in the path steps of each output column.
   */
  int[] outputIdx;
  /**
   * Vocabulary ID of each output column's step, the same length as outputIdx.
   */
  int[] outputVocIds;
  int[] outputOrder;
  int tupleSize;
  
  SimplePathExpr pathExpr;
  /**
   * PCRs already known to give no usable levels. They are rejected without another synopsis
   * lookup.
   */
  private HashSet<Integer> badPcrs;// keep bad pcrs
  /**
   * For each accepted PCR, one sorted level list per output column.
   */
  private HashMap<Integer, List<Integer>[]> levelCache; // keep the good pcrs
  private Stack<XTCdeweyID>[] stacks; // one stack for each output column
  
  /**
   * @param idx
   *          - contains the column number that will give us the right output, ordered
   *          as the output (0,1,3)
   * @param order
   *          - the order of the output (0 = smallest, 2 = largest, (1,0,2) would mean
   *          2nd column first, 1st column 2nd, 3rd column 3rd)
   */
  public TwigOptAncestorTupleBuilder(MetaDataMgr metaDataMgr,
      XTCtransaction transaction, Locator document,
      SimplePathExpr pathExpr, int[] idx, int[] order)
        throws XTCexception {
    
    // Both arrays must have equal length, and every order entry must lie in 0..length-1. Duplicate
    // order entries are not rejected.
    this.metaDataMgr = metaDataMgr;
    this.transaction = transaction;
    this.document = document;
    psMgr = document.getPathSynopsisMgr();
    dictMgr = document.getDictionary();
    
    // the same size?
    if (idx.length != order.length)
      throw new XTCexception("Wrong parameters: Array-length must be the same!");
    // idx right?
    for (int i : order)
      if (i < 0 || i >= order.length)
        throw new XTCexception(
        "Wrong parameters: Output ist not in valid range");
    
    // all right, go
    this.pathExpr = pathExpr;
    this.outputIdx = idx;
    this.outputOrder = order;
    tupleSize = idx.length;
    
    // Hold the array of vocIDs
    int[] vocIDArray = pathExpr.LoadVocIDArray(transaction, document, dictMgr);
    
    // translate the allowed idxes to vocIDs vor filtering
    outputVocIds = new int[tupleSize];
    // Every idx entry must be a valid index into the path's vocID array, or this lookup fails.
    for (int i = 0; i < tupleSize; i++) {
      outputVocIds[i] = vocIDArray[idx[i]];
    }
    
    badPcrs = new HashSet<Integer>();
    levelCache = new HashMap<Integer, List<Integer>[]>();
    
    // init the array of stacks with one stack fore each tag we now will output
    stacks = new Stack[tupleSize];
    for (int i = 0; i < tupleSize; i++) {
      stacks[i] = new Stack<XTCdeweyID>();
    }
  }
  
  /**
   * Give me a deweyID, i will analyze it and (pathexpression allowing) push
   * ancestors on my stack. If the stack is empty for every element of the
   * pathexpression, the element is not matched and one should discard the ID.
   * Every IDs ancestor that could possibly be meaningful for this pathexpression
   * will be put on the stack. If only a few of them are meant to be on the same
   * level, like when /product/supplier/part is a searched path,
   * elements in the predicate like prod-stock/supplier (?) are coming up on the
   * stack that are irrevelant to the query.
   * Always ensures that the stacks have the order first_anc,second_anc ..last_anc+X,..,self,..,(descendants)
   * In detail, the algorithm does the following:
   * - getting the paths possbly meant (by pathexpr) to be accessed
   * - extracting the elements (deweyIDs) from these path
   * - picking the ones that are important for this analysis
   * - putting them on the stacks
   */
  public void processOneElement(XTCdeweyID id) throws XTCexception {
    
    // fetch the possible LevelSets for a PCR (we need the indexArray)
    List<Integer>[] levelsForIndexes = getLevelsForPCRandVocID(id.getPCR());
    
    // if the element has to be discarded, ignore it
    if (levelsForIndexes == null)
      return;
    
    // create the seleveral ancestor deweyIDs of the element for every stack
    XTCdeweyID ancestor;
    // Levels are sorted ascending, so shallower ancestors go on each stack before deeper ones.
    for (int i = 0; i < tupleSize; i++) {
      Stack<XTCdeweyID> myStack = stacks[i];
      List<Integer> levels = levelsForIndexes[i];
      for (Integer level : levels) {
        // An ancestor is pushed only if it is not ancestor-or-self of the current top. An ancestor
        // shared by consecutive inputs is therefore stacked once.
        ancestor = id.getAncestorDeweyID(level);
        // stack has to be refilled
        if (myStack.size() == 0 || !(ancestor.isAncestorOrSelfOf(myStack.peek())))
          // special Case: concurrentcy protocol can return elements that are not in the
          // database/docCache. They will violatte the order stated above. this is checked
          // like this:
          myStack.push(ancestor);
      }
    }
  }
  
  /**
   * Number of output columns, which equals the number of stacks.
   */
  public int getOutputWidth() {
    return this.tupleSize;
  }
  
  // ---------------- Internal Helpers ------------------------------------
  /**
   * create a set of levels for every element for which the stacks are kept,
   * that are to be put on the stack when the element matches the desired
   * requirements
   * this stuff has to be done only once per PCR, same order?
   */
  private List<Integer>[] getLevelsForPCRandVocID(int pcr) throws XTCexception {
    // have we sent this before and learned its a bad PCR?
    if (badPcrs.contains(pcr))
      return null;
    // are we know to this PCR?
    List<Integer>[] levels = levelCache.get(pcr);
    
    // Cached result. Each PCR is resolved against the path synopsis only once.
    if (levels != null)
      return levels;
    
    // have to create it
    levels = (List<Integer>[]) new List[tupleSize];
    
    // create levels for every querried path
    for (int i = 0; i < tupleSize; i++) {
      // Levels on the PCR's path where this column's vocID occurs. An empty result for any single
      // column rejects the whole PCR.
      List<Integer> newLevels = psMgr.getLevelsForPCRandVocID(transaction,
          document, pcr, outputVocIds[i]);
      
      // no change for array, this is a bad PCR
      if (newLevels.size() == 0) {
        // Remembered so that later elements with this PCR are dropped at once.
        badPcrs.add(pcr);
        return null;
      }
      // otherwise, sort them
      Collections.sort(newLevels);
      levels[i] = newLevels;
    }
    // apply (descendant) filtering
    boolean ok = filterLevels2(levels);
    if (!ok) {
      badPcrs.add(pcr);
      return null;
    }
    
    // add this array to the cache
    levelCache.put(pcr, levels);
    // all was fine
    return levels;
  }
  
  /**
   * Here things happen. filters the levels according to the position in the
   * path and and its axis above. Children are only accepted directly if they
   * are !RIGHTLY ON THE LEVEL DIRECTLY BELOW ANOTHER! of the previous next
   * cell. Otherwise, they are to be discarded.
   */
  private boolean filterLevels2(List<Integer>[] levels) {

    // Column 0 has no column above it, so the check starts at column 1. It only runs for steps on
    // the child axis.
    for (int i = 1; i < tupleSize; i++) {
      // there´s a column before us, test me + it!
      SimplePathExpr.Step step = pathExpr.getSteps().get(outputIdx[i]);
      
      if (step.getAxis() == SimplePathExpr.SpeAxes.CHILD) {
        // perform the (!direct Child) check
        List<Integer> upperList = levels[i - 1];
        List<Integer> lowerList = levels[i];
        
        // walk and filter both lists (direct children)
        int upperLevel = 0;
        int lowerLevel = 0;
        int upperCount = 0;
        int lowerCount = 0;
        List<Integer> newUp = new ArrayList<Integer>();
        List<Integer> newDown = new ArrayList<Integer>();
        int upSize = upperList.size();
        int downSize = lowerList.size();

        // Merge walk over two ascending lists: a pair needs upper == lower - 1. Example: upper
        // [1,3] and lower [4]. First 1 < 3, so upper advances. Then 3 == 4 - 1, so it is a pair.
        while (upperCount < upSize && lowerCount < downSize) {
          upperLevel = upperList.get(upperCount);
          lowerLevel = lowerList.get(lowerCount);
          
          if (upperLevel == lowerLevel - 1) {
            // ok, it is a pair
            newUp.add(upperLevel);
            newDown.add(lowerLevel);
            upperCount++;
            lowerCount++;
          } else if (upperLevel < lowerLevel - 1) {
            // bad case, increase only the upper
            upperCount++;
          } else {
            // miss or concurrency?
            lowerCount++;
          }
        }
        levels[i - 1] = newUp;
        levels[i] = newDown;
      }
    }
    
    // test for zero sized columnds
    for (int i = 0; i < tupleSize; i++) {
      // A column without levels cannot form a tuple, so the PCR is rejected.
      if (levels[i].size() == 0)
        return false;
    }

    return true;
  }

  // ---------------------------- Debugging ------------------------------
  // ---------------------------------------------------------------------
  
  private static void printArrays(List<Integer>[] test) {
    for (int i = 0; i < test.length; i++) {
      System.out.print("Idx: " + i + "[");
      for (int tempInt : test[i])
        System.out.print(" " + tempInt);
      System.out.print("]");
    }
    System.out.println("");
  }
  
  /**
   * converts deweyIDTuples to one pretty String for easy handling
   */
  private static String debugPrintTuple(XTCdeweyID[] tuple) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < tuple.length; i++) {
      
      buffer.append(tuple[i] + " - ");
    }
    buffer.append("\n");
    return buffer.toString();
  }
  
  /**
   * pads a formatted string if its shorter than x chars
   */
  private static String printFormatted(String string, int length) {
    // Strings longer than length are replaced by "too wide". Shorter ones are padded with spaces.
    StringBuffer result = new StringBuffer(string);
    if (string.length() > length)
      return "too wide";
    for (int i = string.length(); i < length; i++)
      result.append(' ');
    return result.toString();
  }
  
  /**
   * dumps the stacks interweaved into the console
   */
  public void debugPrintStacks() {
    int width = 35;
    
    System.out.println("Printing all " + tupleSize + " stacks");
    int max = 0;
    for (int i = 0; i < tupleSize; i++) {
      max = Math.max(max, stacks[i].size());
    }
    // Prints one row per stack depth. Shorter stacks show a "---" placeholder.
    for (int row = 0; row < max; row++) {
      System.out.print(row + "\t");
      // print a whole row
      for (int stackIdx = 0; stackIdx < tupleSize; stackIdx++) {
        if (row < stacks[stackIdx].size()) {
          System.out.print(printFormatted(stacks[stackIdx].elementAt(row)
              .toString(), width));
        } else {
          System.out.print(printFormatted("---", width + 3));
        }
      }
      // next row
      System.out.println("");
    }
  }
  
  public Stack<XTCdeweyID> getStack(int stackIdx) {
    return stacks[stackIdx];
  }
  
  public int getStackSize(int stackIdx) {
    return stacks[stackIdx].size();
  }
  
  /**
   * Empties every stack but keeps the level cache and the bad-PCR set.
   */
  public void clearAllStacks() {
    for (int i = 0; i < tupleSize; i++) {
      stacks[i].clear();
    }
  }
}
