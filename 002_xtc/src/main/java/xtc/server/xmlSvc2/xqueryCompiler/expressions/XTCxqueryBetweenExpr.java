package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

/**
 * XTCxqueryBetweenExpr represents range predicates.
 *
 * XTCxqueryBetweenExpr (i) produced from between predicate (range tags)
 * min_incl, max_incl
 *
 */
public class XTCxqueryBetweenExpr
  extends XTCxqueryAbstractExpression 
  implements XTCxqueryExpression
{
 
  
  private QgmOperator inputExpression;
  private PalItem lowerKey;
  private PalItem upperKey;
  private boolean minInclusive;
  private boolean maxInclusive;
  
  
  /**
   *  @param inputExpression a <code>QgmOperator</code> that corresponds to
   *                         inputExpression.
   *  @param lowerKey an <code>PalItem</code> specifying the lower key
   *                         value of the range predicate
   *  @param upperKey an <code>PalItem</code> specifying the upper key
   *                         value of the range predicate
   *  @param minInclusive a <code>boolen</code> specifying if the minimum 
   *                         value is included
   *  @param maxInclusive a <code>boolen</code> specifying if the maximum 
   *                         value is included
   */
  public XTCxqueryBetweenExpr (QgmOperator inputExpression, PalItem lowerKey, PalItem upperKey, boolean minInclusive, boolean maxInclusive)
  {
    this.inputExpression = inputExpression;
    this.minInclusive = minInclusive;
    this.maxInclusive = maxInclusive;
    this.lowerKey = lowerKey;
    this.upperKey = upperKey;
    // The input must be non-null, because setParent is called on it immediately.
    this.inputExpression.setParent(this);    
    // This node exists only after QGM translation, so it is marked as translated when it is built.
    translatedToQgm = true;
  }

  /**
   * Evaluates this range predicate.
   * @param context  a <code>XTCxqueryContext</code> object that contains any 
   *                 external variables that are referenced by in the preQGM
   *                 X-tree. These variable were bound by the enclosing 
   *                 XTCxqueryFlworExpr.
   * @param inputTuple a <code>PalValue</code> representing the input 
   *               sequence to this X-tree.
   * @return   a <code>PalItem</code> representing the result of 
   *           evaluating this expression. 
   * @exception xtc.server.XTCexception if an error occurs
   */
    public PalItem evaluate(XTCxqueryContext context, PalTuple inputTuple)
      throws XTCexception
    {
      PalItem input = null;
      try
      {
        // (a) Get value provided from right child
        input = ((PalExpression)inputExpression).evaluate(context,inputTuple);
      }
      catch(ClassCastException ex)
      {
        // The message names XTCxqueryComparisonExpr, so an error from this class reads as if it
        // came from that one.
        throw new XTCexception("XTCxqueryComparisonExpr [evaluate] could not cast QgmOperator to PalExpression: "+ex.getMessage());
      }    
    // (b) Evaluate inclusiveness of range      
    if(minInclusive)
     {
      // With an inclusive lower bound only input < lowerKey fails; with an exclusive bound input
      // == lowerKey fails too. For example, with bounds 5..10, input 5 passes only when
      // minInclusive is true.
      if(input.compareTo(lowerKey) < 0)
      {
        return constructResultItem(false);
      }
     }
    else
     {
      if(input.compareTo(lowerKey) <= 0)
      {
         return constructResultItem(false);
      }
     }
    
    // The upper bound is checked the same way, mirrored: when maxInclusive is false, input equal
    // to upperKey is rejected.
    if(maxInclusive)
    {
      if(input.compareTo(upperKey) > 0)
      {
        return constructResultItem(false);
      }
    }
    else
    {
      if(input.compareTo(upperKey) >= 0)
      {
        return constructResultItem(false);
      }
    }
    // In all other cases a range predicate holds
    return  constructResultItem(true);    
    }
  
  /**
   * 
   * @param bool the boolean value to wrap into the result item
   */
  public PalItem constructResultItem(boolean bool)
  {      
   //here for boolean predicates
    return new PalBoolean(bool);
  } 
 /**
  * <p>Returns true, because XTCxqueryBetweenExpr is a boolean expression
  */
  public boolean isSeqToItemConvertible()
  {
    return true;
  }
  
   
  public boolean isBooleanExpression()
  {
    return true;
  }
  
  
  /**
   * Converts all sequence to item links in context.
   * 
   * @return the rewritten <code>QgmOperator</code> operator
   */
  public QgmOperator seqToItemConversion()
  {
    inputExpression = inputExpression.seqToItemConversion();
    return this;    
  }
    
  
  /**
   * Translate to a String in dot format.
   * 
   * @return a String in dot format
   */
  public String toDotString(String prefix, DotTranslationContext context)
  {
    String dotString = "";
    dotString += inputExpression.toDotString(prefix, context) + "\n";
    String rightChildNodeId = context.getCurrentRootId();
    // add just the range predicate 
    String nodeId = context.getNewNodeId();
    // The label renders as "lower ≤|< [in] ≤|< upper", where "&le;" and "&lt;" are HTML entities
    // for the dot graph label.
    String label = lowerKey.toString();
    // add check for inclusiveness
    if(minInclusive)
     label += " &le; ";
    else
     label += " &lt; ";
    label += "[in]";
    if(maxInclusive)
      label += " &le; ";
    else
      label += " &lt; ";
    label += upperKey.toString();
    dotString += prefix+nodeId + " [shape=\"box\",label=\"" + label + "\"];\n";
    context.addEdge(nodeId + " -> " + rightChildNodeId);
    context.setCurrentRootId(nodeId);
    return dotString;
  }
  
  
    /**
     * {@inheritDoc}
     */
    public ArrayList<Matchable> getChildren() throws XTCexception
    {
      // Only one child is ever added; the keys are constant PalItems and are not tree children, so
      // pattern rules cannot rewrite them.
      ArrayList<Matchable> children = new ArrayList<Matchable>(3);

      // return the input
      children.add(inputExpression);
      return children;
    }

    /**
     * {@inheritDoc}
     */
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception
    {
        // The child is compared by reference, and an unknown oldChild is silently ignored.
        if(oldChild == inputExpression)
        {
            inputExpression = (QgmOperator) newChild;
            inputExpression.setParent(this);
        }
    }

    
    /**
     * {@inheritDoc}
     */
    public Matchable clone(CloningContext context, boolean cloneConsistent) throws XTCexception
    {    
      // Only the input is cloned deeply; the key items are shared between the original and the
      // clone.
      return new XTCxqueryBetweenExpr((QgmOperator) inputExpression.clone(context,cloneConsistent), lowerKey, upperKey, minInclusive, maxInclusive);
    }    
  
  public String toString()
  {
    String returnValue = "";
    returnValue += lowerKey.toString();
    //add check whether inclusive
    if(minInclusive)
     returnValue += " le; ";
    else 
     returnValue += " lt; ";
    returnValue += inputExpression.toString();
    if(maxInclusive)
      returnValue += " le; ";
    else 
      returnValue += " lt; ";
    returnValue += upperKey.toString() + "\n";
    return returnValue;
  }

  /**
   * @return the lowerKey
   */
  public PalItem getLowerKey() {
      return lowerKey;
  }

  /**
   * @return the maxInclusive
   */
  public boolean isMaxInclusive() {
      return maxInclusive;
  }

  /**
   * @return the minInclusive
   */
  public boolean isMinInclusive() {
      return minInclusive;
  }

  /**
   * @return the upperKey
   */
  public PalItem getUpperKey() {
      return upperKey;
  }
  
  
  
  
  
}
