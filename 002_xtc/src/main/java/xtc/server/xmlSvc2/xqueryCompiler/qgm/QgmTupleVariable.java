package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Defines a <i>tuple variable</i> in QGM.  Tuple variables are immediately
 * contained in a housing {@link QgmOperator}.  Tuple variables can either be
 * <i>defined</i> or <i>undefined</i>.  A tuple variable is <i>defined</i> if
 * its input has been specified (using #setInput).  Otherwise, the tuple
 * variable is <i>undefined</i>.
 *
 */
public class QgmTupleVariable implements QgmVertex {
  /**
   * Defines the quantifier or type of tuple variable.  Quantifiers can take on
   * the values <code>FOR</code>, <code>LET</code>, <code>FOR_ALL</code>,
   * <code>EXISTS</code>, or <code>ORDER_BY</code>.
   */
  public enum Quantifier {
    FOR,
    LET,
    FOR_ALL,
    EXISTS,
    ORDER_BY
  }
  
  /**
   * The tuple variable's system-generated id.
   */
  protected int id;
  
  /**
   * The tuple variable's name.
   */
  protected String name;
  
  /**
   * The {@link QgmOperator} which contains this tuple variable.  The
   * housingOperator takes on an additional role as the tuple variable's parent.
   */
  protected QgmOperator housingOperator;
  
  /**
   * The {@link QgmOperator} that defines the tuple variable.  The input
   * operator is the tuple variable's child.
   */
  protected QgmOperator input;
  
  /**
   * The tuple variable's {@link Quantifier} value.
   */
  protected Quantifier quantifier;
  
  protected ArrayList<Integer> outer;
  
  /**
   * If this flag is set, the tuple variable is not considered to be an outer
   * variable and no outer values will be recorded.
   */
  protected boolean forceNotOuter;
  
  /**
   * Indicates whether this tuple variable is dependent.
   */
  protected boolean isDependent;
  
  /**
   * A list of all QgmOperators that are correlated to input operators
   * of this tuple variable.  Null until the first one is added.
   */
  protected ArrayList<QgmOperator> correlatedOperators;
  
  protected boolean retraverse = false;
  
  protected StringBuilder signature;
  
  /**
   * Protected constructor for creating an "incompletely defined" tuple
   * variable.
   *
   * @param id the tuple variable's system-generated id
   */
  protected QgmTupleVariable(int id) throws XTCexception {
    this.id = id;
  }
  
  /**
   * Copy constructor that shares, rather than copies, the outer list, the correlated operator list
   * and the input with the given tuple variable. The name is set to the literal string "null", and
   * the input's parent is not redirected to the new instance.
   */
  protected QgmTupleVariable(QgmTupleVariable tupleVariable)
                                                           throws XTCexception {
    id = tupleVariable.getId();
    name = "null";
    housingOperator = tupleVariable.getHousingOperator();
    input = tupleVariable.getInput();
    quantifier = tupleVariable.getQuantifier();
    outer = tupleVariable.getOuter();
    forceNotOuter = tupleVariable.isForceNotOuter();
    correlatedOperators = tupleVariable.getAllCorrelatedOperators();
  }
  
  /**
   * Creates an instance of a tuple variable with the given id, housing
   * operator, input operator, and quantifier.
   *
   * @param id the tuple variable's system-generated id
   * @param name the tuple variable's name
   * @param housingOperator the operator that houses this tuple variable
   * @param input the tuple variable's input QgmOperator
   * @param quantifier the tuple variable's quantifier type
   */
  public QgmTupleVariable(int id, String name, QgmOperator housingOperator,
                          QgmOperator input, Quantifier quantifier)
                                                           throws XTCexception {
    this.id = id;
    this.name = name;
    this.housingOperator = housingOperator;
    this.input = input;
    this.quantifier = quantifier;
    this.outer = null;
    forceNotOuter = false;
    
    input.setContainingTupleVariable(this);
    input.setParent(this);
  }
  
  /**
   * Creates an instance of a tuple variable with the given id and quantifier,
   * attaching itself as parent of the given operator.
   *
   * @param id the tuple variable's system-generated id
   * @param name the tuple variable's name
   * @param input the tuple variable's input QgmOperator
   * @param quantifier the tuple variable's quantifier type
   */
  public QgmTupleVariable(int id, String name, QgmOperator input, Quantifier quantifier)
                                                           throws XTCexception {
    this.id = id;
    this.name = name;
    this.input = input;
    this.quantifier = quantifier;
    this.outer = null;
    forceNotOuter = false;
    
    if (input != null) {
      input.setContainingTupleVariable(this);
      input.setParent(this);
    }
  }
  
  /**
   * Clones at most once per cloning context, keyed by id, so shared subtrees reached by several
   * paths map to a single copy. In strict mode this same instance is registered rather than
   * copied. Otherwise the input subtree is cloned first and a new variable with the same id is
   * built around it, with no housing operator set.
   */
  public Matchable clone(CloningContext cloningContext, boolean strict)
                                                           throws XTCexception {
    // Do not clone subtree twice
    if (cloningContext.containsTupleVariable(id)) {
      return cloningContext.getTupleVariable(id);
    }
    
    QgmTupleVariable newTupleVar;
    
    if (strict) {
      newTupleVar = this;
    }
    else {
      QgmOperator newInput = null;
      if (input != null) {
        newInput = (QgmOperator) input.clone(cloningContext, strict);
      }
      newTupleVar = new QgmTupleVariable(id, name, newInput, quantifier);
    }
    
    // Now pass to hash table
    cloningContext.putTupleVariable(newTupleVar);
    
    return newTupleVar;
  }
  
  public void signalModification() {
    signature = null;
  }
  
  /**
   * Sets the quantifier of this tuple variable.  Modifies the quantifier
   * before the housing operator reorganizes tuple variables.
   *
   * @param quantifier the tuple variable's quantifier
   * @throws XTCexception upon SLIC error
   *
   * @see QgmOperator#reorganizeTupleVariables()
   */
  public void setQuantifier(Quantifier quantifier) throws XTCexception {
    if (quantifier != this.quantifier) {
      signalModification();
    }
    this.quantifier = quantifier;
    housingOperator.reorganizeTupleVariables();
  }
  
  /**
   * Returns true if this tuple variable is defined.  Being defined is not the
   * same as being a FOR or LET quantifier.  A tuple variable is defined if its
   * input QgmOperator has been specified.
   *
   * @return whether or not this tuple variable is defined
   */
  public boolean isDefined() {
    return (input != null);
  }
  
  /**
   * Returns this tuple variable's position among tuple variables in its
   * housing operator.  Based on housing operator's current ordering of tuple
   * variables.
   *
   * @return this tuple variable's position among the housing operator's
   *         tuple variables, or -1 if it is not found there
   * @throws XTCexception upon SLIC error
   */
  public int getInputOperatorPosition() throws XTCexception {
    return housingOperator.getTupleVariables().indexOf(this);
  }
  
  /**
   *
   * Returns the offset of this tuple variable into the tuple produced
   * by the housing box.  Calls to this method should only occur if the tuple variable is
   * well defined.
   *
   * @return the offset of this tuple variable into the tuple produced
   *         by the housing box
   * @throws XTCexception upon SLIC error
   */
  public int getTupleAccessPosition() throws XTCexception {
    ArrayList<QgmTupleVariable> l = housingOperator.getTupleVariables();

    int pos = 0;
    
    for (QgmTupleVariable t: l) {
      
      // if we have found ourselves, we have the position
      if (t == this) {
        return pos;
      }
      
      // otherwise, if the tuple variable is a ref, it just contributes one
      if (t.getInput() instanceof QgmTupleVariableRef) {
        ++pos;
      }
      else {
        // otherwise, it contributes the size of its projection (one if none)
        QgmProjectionSpecification projSpec =
                                       t.getInput().getProjectionSpecification();
        
        if (projSpec == null) {
          ++pos;
        }
        else {
          int size = projSpec.getTupleSize(true);
          pos += size;
        }
        
      }
    }
    
    return pos;
  }
  
  public void setRetraverse(boolean retraverse) {
    this.retraverse = retraverse;
  }
  
  public boolean getRetraverse() {
    return this.retraverse;
  }
  
  /**
   * Detaches this tuple variable by removing this tuple variable from the
   * tuple variables list in the housing operator.
   *
   * @throws XTCexception upon SLIC error
   *
   * @see QgmOperator#removeTupleVar(QgmTupleVariable)
   */
  public void detach() throws XTCexception {
    housingOperator.removeTupleVar(this);
  }
  
  /**
   * Adds a correlated operator that is connecting to an input operator of
   * this tuple variable.
   *
   * @param correlatedOperator a QgmOperator that is correlated to an input
   *                           operator of this tuple variable
   * @throws XTCexception upon SLIC error
   */
  public void addCorrelatedOperator(QgmOperator correlatedOperator)
                                                           throws XTCexception {
    // Initialize list if null
    if (correlatedOperators == null) {
      correlatedOperators = new ArrayList<QgmOperator>();
    }
    
    if (correlatedOperators.contains(correlatedOperator)) {
      return;
    }
    
    correlatedOperators.add(correlatedOperator);
  }
  
  /**
   * Returns the correlated operators whose parent is a tuple variable.
   *
   * @return a list of such correlated QgmOperators; or, an empty list if none
   *         were found
   * @throws XTCexception upon SLIC error
   */
  public ArrayList<QgmOperator> getCorrelatedOperators() throws XTCexception {
    
    if (correlatedOperators == null) {
      return new ArrayList<QgmOperator>(0);
    }
    
    ArrayList<QgmOperator> localCorrelatedOperators =
                                 new ArrayList<QgmOperator>(
                                     correlatedOperators.size());
    
    for (QgmOperator qo: correlatedOperators) {
      if (qo.getParent() instanceof QgmTupleVariable) {
        localCorrelatedOperators.add(qo);
      }
    }
    
    return localCorrelatedOperators;
  }
  
  /**
   * Returns local correlated references to this tuple variable's input
   * operator.
   *
   * @return a list of local correlated QgmOperators; or, an empty list if no
   *         local correlated QgmOperators were found
   * @throws XTCexception upon SLIC error
   */
  public ArrayList<QgmTupleVariableRef> getLocalReferences() throws XTCexception {
    
    if (correlatedOperators == null) {
      return new ArrayList<QgmTupleVariableRef>(0);
    }
    
    ArrayList<QgmTupleVariableRef> localCorrelatedOperators =
                                 new ArrayList<QgmTupleVariableRef>(
                                     correlatedOperators.size());
    
    for (QgmOperator qo: correlatedOperators) {
      if (qo.getParent() instanceof QgmTupleVariable) {
        continue;
      }
      if (qo instanceof QgmTupleVariableRef) {
        localCorrelatedOperators.add((QgmTupleVariableRef) qo);
      }
      else {
        throw new XTCexception("QgmTupleVariable [getLocalReferences] found non-external and non-internal correlated operator"
            + "\n "
            + qo.toXmlString(""));
      }
        
    }
    
    return localCorrelatedOperators;
  }
  
  /**
   * When the list exists, the live internal list is returned, so changes by the caller affect this
   * variable. When it is null, a fresh empty list is returned and changes to it are lost.
   */
  public ArrayList<QgmOperator> getAllCorrelatedOperators() throws XTCexception {
    return ((correlatedOperators == null)
            ? new ArrayList<QgmOperator>(0)
            : correlatedOperators);
  }
  
  public void removeCorrelatedOperator(QgmOperator correlatedOperator) {
    if (correlatedOperators != null
         && correlatedOperators.contains(correlatedOperator)) {
      correlatedOperators.remove(correlatedOperator);
    }
  }
  
  // GETTERS  ------------------------------------------------------------
  
  /**
   * Sets this tuple variable's system-generated id.
   *
   * @param id this tuple variable's system-generated id
   */
  public void setId(int id) {
    this.id = id;
  }
  
  /**
   * Returns this tuple variable's system-generated id.
   *
   * @return this tuple variable's system-generated id
   */
  public int getId() {
    return id;
  }
  
  /**
   * Returns this tuple variable's {@link QgmOperator} input.
   *
   * @return this tuple variable's QgmOperator input
   */
  public QgmOperator getInput() {
    return input;
  }
  
  /**
   * The input may be set only once. A variable built with an input therefore cannot be given
   * another input here, and replaceChild is the only way to swap it.
   */
  public void setInput(QgmOperator input) throws XTCexception {
    if (isDefined()) {
      throw new XTCexception("QgmTupleVariable [setInput] already set.");
    }
    
    this.input = input;
    input.setParent(this);
    input.setContainingTupleVariable(this);
  }
  
  /**
   * Returns the housing operator containing this tuple variable.
   *
   * @return the housing operator containing this tuple variable
   */
  public QgmOperator getHousingOperator() {
    return housingOperator;
  }
  
  /**
   * Returns the quantifier of this tuple variable.
   *
   * @return the quantifier of this tuple variable
   */
  public Quantifier getQuantifier() {
    return quantifier;
  }
  
  /**
   * Returns true if this tuple variable's quantifier is set to FOR.
   * 
   */
  public boolean isFor() {
    if (quantifier != null) {
      return (quantifier == Quantifier.FOR);
    }
    return false;
  }
  
  /**
   * Returns true if this tuple variable's quantifier is set to LET.
   * 
   */
  public boolean isLet() {
    if (quantifier != null) {
      return (quantifier == Quantifier.LET);
    }
    return false;
  }
  
  /**
   * Returns true if this tuple variable's quantifier is set to FORALL.
   * 
   */
  public boolean isForAll() {
    if (quantifier != null) {
      return (quantifier == Quantifier.FOR_ALL);
    }
    return false;
  }

  /**
   * Returns true if this tuple variable's quantifier is set to EXISTS
   * 
   */
  public boolean isExists() {
    if (quantifier != null) {
      return (quantifier == Quantifier.EXISTS);
    }
    return false;
  }
  
  /**
   * Returns true if this tuple variable's quantifier is set to ORDER BY
   * 
   */
  public boolean isOrderBy() {
    if (quantifier != null) {
      return (quantifier == Quantifier.ORDER_BY);
    }
    return false;
  }
  
  public ArrayList<Matchable> getChildren() throws XTCexception {
    ArrayList<Matchable> children = new ArrayList<Matchable>(1);
     
    if (input != null) {
      children.add(input);
    }
    
    return children;
  }
  
  public Matchable getParent() throws XTCexception {
    return housingOperator;
  }
  
  public void setParent(Matchable parent) {
    housingOperator = (QgmOperator) parent;
  }
  
  /**
   * The input is replaced only if oldChild equals the current input. The replacement is rewired as
   * child, with this variable as its parent and containing tuple variable.
   */
  public void replaceChild(Matchable oldChild,Matchable replacement)
                                                           throws XTCexception {
    if (input != null && oldChild.equals(input)) {
      replacement.setParent(this);
      input = (QgmOperator) replacement;
      input.setContainingTupleVariable(this);
    }
  }
  
  /**
   * The quantifier must be non-null, because toString is called on it.
   */
  public String toXmlString(String indent) {
    String str = null;
    
    str = indent + "<qgmTupleVariable id=\"" + id + "\" name=\"$"
                 + name + "\" quantifier=\"" + quantifier.toString() + "\">\n";
    if (input != null) {
      str += input.toXmlString(indent + "  ") + "\n";
    }
    else {
      str += indent + "  <!-- input is not set -->\n";
    }
    str += indent + "</qgmTupleVariable>\n";
    
    return str;
  }
  
  /**
   * The signature is cached until signalModification clears it. It combines "B", the position in
   * the housing operator, the quantifier letter and the input's signature. Because the position is
   * part of it, a reorder of the housing operator's tuple variables leaves a stale cached value
   * unless signalModification is called.
   */
  public StringBuilder getSignature() throws XTCexception {
    if (signature != null) return signature;
    
    signature = new StringBuilder();
    signature.append("B");
    signature.append(getInputOperatorPosition());
    signature.append(getAbbrevQuantifierAsString(quantifier));
    if (input != null) {
      signature.append(input.getSignature());  
    }
    else {
      System.out.println("QgmTupleVariable [getSignature] ### WARNING: input is null");
    }
    return signature;
  }
  
  public String toDotString(String indent, DotTranslationContext ctx,
                            String parentId) {
    String dotString = "";
    
    // Get tuple var id as root id for this branch
    String currentRootId = "tupvar" + id;
    ctx.setCurrentRootId(currentRootId);
    
    // Get header color 
    String headerColor = DotColorManager.getColor(this, 1);
    
    QgmOperator housingOperator = this.getHousingOperator();
    // Dependent variables get the second colour, but only when housed in a select operator.
    if (isDependent && housingOperator instanceof QgmSelectOp) {
      headerColor = DotColorManager.getColor(this, 2);
    }
    
    // Outer operator draw as double circle
    String outerStr = "circle";
    // A non-null outer list, even an empty one, marks the variable as outer and draws it as a
    // double circle.
    if (this.getOuter() != null) {
      outerStr = "doublecircle"; 
    }
    
    // Add this tuple variable to dot
    dotString += indent + currentRootId + " [" +
                 "fontname=Helvetica,width=0.2,height=0.2," +
                 "style=filled," + 
                 "fontcolor=black," +
                 "fillcolor=\"" + headerColor + "\"," + 
                 "shape=" +  outerStr + "," +
                 "label=\"" + getAbbrevQuantifierAsString(quantifier) 
                 + ":" + id + "\"" +
                 "];\n";
    
    // Add parent connection and complete connection
    dotString += indent + currentRootId + " -> " + parentId + "\n";
    
    return dotString;
  }
  
  /**
   * The empty string is returned for a null quantifier. ORDER_BY's letter "B" matches the prefix
   * used in the signature.
   */
  private String getAbbrevQuantifierAsString(Quantifier quantifier) {
    if (quantifier == Quantifier.EXISTS) {
      return "E";
    }
    else if (quantifier == Quantifier.FOR) {
      return "F";
    }
    else if (quantifier == Quantifier.FOR_ALL) {
      return "A";
    }
    else if (quantifier == Quantifier.LET) {
      return "L";
    }
    else if (quantifier == Quantifier.ORDER_BY) {
      return "B";
    }
    return "";
  }

  /**
   * This is identity comparison, inherited from Object.equals.
   */
  public boolean isEqual(Matchable match) throws XTCexception {
    return super.equals(match);
  }

  public boolean isOuter() {
    return outer != null;
  }

  /**
   * The argument is ignored. The call marks the variable as outer by replacing any recorded outer
   * values with an empty list, unless forceNotOuter is set.
   */
  public void setOuter(boolean b) {
    if (!forceNotOuter) outer = new ArrayList<Integer>(); 
  }
  
  public boolean isForceNotOuter() {
    return forceNotOuter;
  }

  public void setForceNotOuter(boolean forceNotOuter) {
    this.forceNotOuter = forceNotOuter;
  }

  public String toString() {
    return String.valueOf(id);
  }
  
  public boolean isDependent() {
    return isDependent;
  }
  
  public void setDependent(boolean d) {
    isDependent = d;
  }

  public ArrayList<Integer> getOuter() {
    return outer;
  }

  /**
   * Values are ignored while forceNotOuter is set. Otherwise the list is created on first use and
   * duplicates are kept.
   */
  public void addOuter(int i) {
    if (!forceNotOuter) {
      if (outer == null) {
        outer = new ArrayList<Integer>();
      }
      
      outer.add(i);
    }
  }
}
