package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * provides functions that are necessary for the QgmTranslator
 * while traversing the ast, information that needs to
 * be tracked is handed over this class.
 * Mementos are used to store old values of critical status
 * variables.
 */
public class QgmTranslationContext {
  
  // state variables
  private boolean generatePositionInformation  = false;
  private boolean generateContextSizeInformation = false;
  private boolean generateDupElim      = false;
  private boolean orderBySemantics = false;
  private int locatorCounter = 0;
  

  private Locator lastReferencedDocument;


  private MetaDataMgr metaDataMgr;

  private XTCtransaction transaction;
  
  @Deprecated
  private XTCxqueryContext context;

  // required for creating identifiers for new qgm operators
  private int operatorId;
  private int tupVarId;

  // during translation of the AST we need to be able to
  // look up previously declared variables. These are stored in a hashmap;
  // since nesting scopes are possible a stack is stored instead of a single
  // QgmTupleVariable.
  private HashMap<String, Stack<QgmTupleVariable>> varRefs;
  private HashMap<String, QgmOperator>                  		 awaitingCorrelatedInput;
  private HashMap<QgmOperator, QgmTupleVariable>  		   foundCorrelatedInput;
  private ArrayList<Locator>                       					 referencedDocuments;

  private HashSet<String> positionalVariables;

  // quantifier explicitly requested for a quantified subquery
  private QgmTupleVariable.Quantifier quantifier;

  private QgmOperator qgmPlan;

  public QgmTranslationContext () {
    this(null, null);
  }

  public QgmTranslationContext(XTCtransaction transaction, 
			       XTCxqueryContext theContext) {
    
    // Starting at -1 with a pre-increment makes the first tuple variable id 0, while operator ids
    // start at 1 because operatorId starts at 0.
    tupVarId     = -1;
    operatorId = 0;

    varRefs = new HashMap<String,Stack<QgmTupleVariable>> ();
    referencedDocuments = new ArrayList<Locator> (3);
    awaitingCorrelatedInput = new HashMap<String, QgmOperator> ();
    foundCorrelatedInput = new HashMap<QgmOperator, QgmTupleVariable> ();
    positionalVariables = new HashSet<String> ();
    quantifier = null;
    context = theContext;

    if (theContext != null) {
      metaDataMgr = theContext.getMetaDataMgr();
    }
    
    this.transaction = transaction;
  }

  public Locator getLocator(StringLiteral docCollName) throws XTCexception {
    // Without a metadata manager, as with the no-argument constructor, no lookup is done and null
    // is returned without recording anything.
    if(metaDataMgr != null) {
      Locator l = metaDataMgr.getLocator(this.transaction, docCollName.toString());
      referencedDocuments.add(l);
      return l;
    }
    return null;
  }

  public void inferReferencedDocuments(QgmOperator root) throws XTCexception {

    TreeWalker tw = new TreeWalker();
    DocumentInferenceObserver uso = new DocumentInferenceObserver();

    tw.register(uso);
    tw.traverseTopDown(root);
  }

  public void inferNonCorrelatedTupleVariables(QgmOperator root) throws XTCexception{

    TreeWalker tw = new TreeWalker();
    NonCorrelatedTupVarFinder tvf = new NonCorrelatedTupVarFinder();

    tw.register(tvf);
    tw.traverseTopDown(root);
  }



  public void setQuantifier(QgmTupleVariable.Quantifier q) {
    quantifier = q;
  }

  public QgmTupleVariable.Quantifier getQuantifier() {
    return quantifier;
  }



  /**
   * calculates the quantifier to use: the explicitly set one if
   * present, otherwise one derived from the order by semantics.
   */
  public QgmTupleVariable.Quantifier calculateQuantifier() {
    // An explicitly set quantifier wins over order by semantics; getMemento clears it for nested
    // subqueries.
    if(quantifier != null) {
      // if the quantifier was set explicitly for the quantified subquery
      // use this information
      return quantifier;
    }
    if(orderBySemantics) {
      return QgmTupleVariable.Quantifier.ORDER_BY;
    }
    else {
      return QgmTupleVariable.Quantifier.LET;
    }
  }


  public int getTupVarId() {
    // Each call hands out a fresh id, so calling this only to read the current value consumes one.
    return ++tupVarId;
  }

  public int getOperatorId() {
    return ++operatorId;
  }


  /** 
   * adds a variable name and an associated tuple variable to
   * our list of known variables.
   */
  public void pushVarRef(String varName, QgmTupleVariable tv) {

    // One stack per variable name; an inner declaration shadows an outer one until popVarRef
    // removes it, so pushes and pops must pair up in nesting order.
    Stack<QgmTupleVariable> s = varRefs.get(varName);
    if(s == null) {
      s = new Stack <QgmTupleVariable> ();
    }
    s.push(tv);
    // Putting the stack back is needed only for a newly created one, and is harmless for an
    // existing one.
    varRefs.put(varName, s);
  }

  public void popVarRef(String varName) {
    // Popping an unknown name does nothing, but popping a name whose stack is already empty throws
    // EmptyStackException.
    Stack<QgmTupleVariable> s = varRefs.get(varName);
    if(s != null) {
      s.pop();
    }
  }


  /** 
   * obtains a tuple variable out of the map based on the 
   * variable name. Throws an exception if fs:dot is not defined;
   * any other unknown name yields null.
   */
  public QgmTupleVariable getVarRef(String varName) 
    throws XTCexception{

    Stack<QgmTupleVariable> s = varRefs.get(varName);

    // A stack emptied by popVarRef stays in the map, so both null and empty count as undefined.
    if(s == null || s.isEmpty()) {

      if(varName.equals("fs:pos") || varName.equals("fs:last")) {
	// these are explicitly allowed but have other means to retrieve
	// the information so return null here
	return null;
      }
      else if (varName.equals("fs:dot")) {
	// Only the context item must be bound; an unbound fs:pos, fs:last or any other name yields
	// null, so callers must check for it.
	throw new XTCexception("QgmTranslationContext [getVarRef] " +
			       "XQuery variable $" + varName +
			       " was not defined.");
      }
      else {
	return null;
      }  
    }
    return s.peek();
  }

  public void awaitingCorrelatedInput(String varName, QgmOperator op) {
    // Every registration prints the operator's full XML to standard output.
    System.out.println("Awaiting correlated input for varName " + varName + " operator:\n" + op.toXmlString(""));
    awaitingCorrelatedInput.put(varName, op);
  }
	  
  /**
   * if an operator awaits the correlated input named by varName,
   * records the given tuple variable as its correlated input.
   */
  public void memoizeCorrelatedInput(String varName, QgmTupleVariable tv)
    throws XTCexception {
    
    // Only the first memoized tuple variable per name is taken, because the entry is removed;
    // later calls for the same name do nothing.
    if(awaitingCorrelatedInput.containsKey(varName)) {
      QgmOperator op = awaitingCorrelatedInput.remove(varName);
      // A second name mapping to the same operator would overwrite its input, so this is rejected
      // instead.
      if(foundCorrelatedInput.containsKey(op)) {
	throw new XTCexception("QgmTranslationContext [memoizeCorrelatedInput] " +
			       "operator already has a correlated input");
      }
      foundCorrelatedInput.put(op, tv);
    }
  }

  
  /**
   * lets all operators that received correlated input in
   * memoizeCorrelatedInput access that information.
   * Not implemented yet: throws if any correlated input was recorded.
   */
  public void resolveCorrelatedInput() throws XTCexception {

    // Any recorded correlated input makes this throw, so the loop below runs only over an empty
    // map and never does any work.
    if(foundCorrelatedInput.keySet().size() > 0) {
      throw new XTCexception("QgmTranslationContext [resolveCorrelatedInput] " +
			    "Sorting by inner variable references is " +
			    "not implemented yet.");
    }

    for (QgmOperator tv : foundCorrelatedInput.keySet()) {
      QgmTupleVariable currentTV = foundCorrelatedInput.get(tv);

      // ancestor select operators of the variable reference
      ArrayList<QgmSelectOp> discoveredOperators = new ArrayList<QgmSelectOp> ();

      QgmTupleVariableRef currentOp;
      try {
	// Keys of foundCorrelatedInput are expected to be variable references; any other operator is
	// reported with its XML dump.
	currentOp = (QgmTupleVariableRef) tv;
      }
      catch (ClassCastException cce) {
	throw new XTCexception("QgmTranslationContext [solveCorrelatedInput] could " +
			  "not cast a variable reference. Found type " +
			  tv.getClass().getSimpleName() + " content:\n "
			  + tv.toXmlString(""));
      }

      // Collects every select operator above the reference, so the upward projection can stop at
      // the first one shared with it.
      for (Matchable current = currentOp.getParent(); current != null;
      					current = current.getParent()) {
	if (current instanceof QgmSelectOp) {
	  discoveredOperators.add((QgmSelectOp) current);
	}
      }

      int maskIndex = 0;
      QgmOperator selOp = currentTV.getHousingOperator();
      QgmTupleVariable nextTupVar = currentTV;

      if(selOp == null) {
	throw new XTCexception("QgmTranslationContext [solveCorrelatedInput] " +
	      "found no housing operator for the tuple variable");
      }
      QgmProjectionSpecification pspec = 
	selOp.createAndGetProjectionSpecification();

      // project the variable upwards through the enclosing select
      // operators until an ancestor of the reference is reached
      while (selOp != null) {

	System.out.println("QgmTranslationContext [solveCorrelatedInput] " +
			   "fumbling with select operator " + selOp );

	// Each step appends the current variable as a new output column, and the next level refers to
	// it by its position: with two existing columns the new one gets index 2, from
	// getTupleSize(false)-1.
	pspec.addOutputExpression(new QgmTupleVariableRef(nextTupVar, maskIndex));

	nextTupVar = selOp.getContainingTupleVariable();
	maskIndex = pspec.getTupleSize(false)-1;
      
	if (nextTupVar == null) {
	  throw new XTCexception("QgmTranslationContext [solveCorrelatedInput] " +
	        "hit the top and stopped:\n" + selOp.toXmlString(""));
	}

	selOp = nextTupVar.getHousingOperator();

	// The loop stops once the housing operator is an ancestor of the reference, so nextTupVar and
	// maskIndex then name a column the reference can see.
	if(discoveredOperators.contains(selOp)) {
	  break;
	}

	pspec = selOp.createAndGetProjectionSpecification();
      } // while selOp
     
      if (nextTupVar == null) {
	throw new XTCexception("QgmTranslationContext [solveCorrelatedInput] current " +
			       "tuple variable is null");
      }

      // let current operator know what the correlated input is
      currentOp.setTupleVariable(nextTupVar, maskIndex, this);
    }
  }
    
	public  boolean generatesDupElim() {
		    return generateDupElim;
	}
	public   void setGenerateDupElim(boolean doDupElim) {
		    generateDupElim = doDupElim;
	}

	public  boolean generatesPosInfo() {
		    return generatePositionInformation;
	}
	public   void setPosVarInfo(boolean doComputePos) {
		    generatePositionInformation = doComputePos;
	}
	public void addPosVar(String name) {
		positionalVariables.add(name);
	}
	public void removePosVar(String name) {
		positionalVariables.remove(name);
	}
	public boolean containsPosVar(String name) {
		return positionalVariables.contains(name);
	}

  /**
   * returns whether operators should compute position
   * information.
   */
  public boolean getGeneratePositionInformation() {

    return generatePositionInformation;
  }


  /** 
   * returns whether operators should compute size of current
   * context information.
   */
  public boolean generatesContextSizeInfo() {
    return generateContextSizeInformation;
  }

  public   void setContextSizeInfo(boolean doContextSize) {
    generateContextSizeInformation = doContextSize;
  }


  /**
   * returns whether operators should compute context
   * size information.
   */
  public boolean getGenerateContextSizeInformation() {

    return generateContextSizeInformation;
  }


  /**
   * function to allow us to encode the semantics of an order by
   * clause into the qgm tree.
   */
  public void setOrderBySemantics () {
    orderBySemantics = true;
  }



  /**
   * analog method to set semantics.
   */
  public void unsetOrderBySemantics () {
    orderBySemantics = false;
  }

  
  /**
   * saves the status of significant context status variables
   * and resets them to allow for nesting.
   */
  public QgmTranslationContextMemento getMemento() {

    // Saves the flags and then clears them, so a nested subquery always starts with all flags off
    // and no quantifier; setMemento must be called afterwards to restore the outer values.
    QgmTranslationContextMemento m = new QgmTranslationContextMemento (
        generatePositionInformation,
        generateContextSizeInformation,
        generateDupElim,
        orderBySemantics,
        quantifier);
    
    // reset values again
    generatePositionInformation = false;
    generateContextSizeInformation = false;
    generateDupElim = false;
    orderBySemantics = false;
    quantifier = null;

    return m;
  }

  /**
   * sets the context attributes of the current context to the
   * value stored in the memento given to the function
   */
  public void setMemento(QgmTranslationContextMemento m) {

    generatePositionInformation = m.getGeneratePositionInformation();
    generateContextSizeInformation = m.getGenerateContextSizeInformation();
    generateDupElim = m.getGenerateDupElim();
    orderBySemantics = m.getOrderBySemantics();
    quantifier = m.getQuantifier();
  }


  /** 
   * returns a reference to an array list with locators to documents
   * which were looked up via getLocator.
   */
  public ArrayList<Locator> getReferencedDocuments() {

    // Returns the live list; it grows with every successful getLocator call, duplicates included.
    return referencedDocuments;
  }

  /**
   * returns the context with which this translation context was created
   */
  public XTCxqueryContext getContext() {

    return context;
  }

  /**
   * returns the stored qgm plan.
   */
  public QgmOperator getQgmPlan() {

    return qgmPlan;
  }

  public void setQgmPlan(QgmOperator op) {
    
    this.qgmPlan = op;
  }

  private class DocumentInferenceObserver implements MatchableObserver {
    
    @Override
    public boolean notifyNodeFound(Matchable parent, LightID id) throws XTCexception {
      // Returning false from the observer in every case leaves the traversal to continue over the
      // whole tree.
      if(parent instanceof QgmAccessOp) {
	QgmAccessOp accessOp = (QgmAccessOp) parent;
	if(accessOp.getLocator() == null) {
	  // if the current access op does not define a locator we
	  // follow its correlated inputs to find the one that defines it
	  inferReferencedDocuments(accessOp);
	}
      }
      return false;
    }

    private void inferReferencedDocuments (QgmAccessOp op) throws XTCexception {
      
      QgmAccessOp acOp = op;
      ArrayList<QgmAccessOp> unmatchedAccessOps = new ArrayList<QgmAccessOp> ();

      // collect all access operators that are dependent on the tuple variable
      while(!acOp.isDocumentAccess() && !acOp.isCollectionAccess() && acOp.getLocator() == null) {

	unmatchedAccessOps.add(acOp);

	acOp = retrieveNextAccessOp(acOp);
      }
      QgmAccessOp definAcOp = null;

      // A document or collection access without a locator ends the walk but cannot supply one, so
      // it is an error.
      if(acOp.getLocator() != null) {
	definAcOp = acOp;
      }
      else {
	throw new XTCexception("Could not find access operator that defines a locator");
      }

      Locator l = definAcOp.getLocator();
      // now we have found the access op that represents the root of
      // the access by lower operators

      for(QgmAccessOp unmatchedOp: unmatchedAccessOps) {
      	unmatchedOp.setLocator(l);
      }
    }
    
    private QgmAccessOp retrieveNextAccessOp (QgmAccessOp acOp) throws XTCexception {

      QgmTupleVariable ctv = acOp.getCorrelatedInput();
      // The mask tracks which output column of a select operator the chain currently refers to; it
      // starts at 0 for the direct correlated input.
      int mask = 0;

      if(ctv != null) {
	// Loops through variable references and select operators; only reaching an access operator
	// returns, and reaching a null tuple variable falls through to the error below.
	while(ctv != null) {
	  QgmOperator input = ctv.getInput();
	  if(input instanceof QgmAccessOp) {
	    return (QgmAccessOp) input;
	  }
	  else if (input instanceof QgmTupleVariableRef) {
	    // skip over implicitly introduced tuple variables
	    QgmTupleVariableRef ctvr = (QgmTupleVariableRef) input;
	    ctv = ctvr.getTupleVariable();
	    mask = ctvr.getProjectionMask();
	  }
	  else if (input instanceof QgmSelectOp) {
	    QgmSelectOp some = (QgmSelectOp) input; 
	    QgmProjectionSpecification pspec = some.getProjectionSpecification();
	    QgmExpression expr = pspec.getOutputExpressions().get(mask);
	    ArrayList tupleRefs = expr.getTupleVariableRefs();
	    
	    if(tupleRefs.size() == 0) {
	      throw new XTCexception ("No input tuple variable on select operator found");
	    }
	    else if(tupleRefs.size() > 1) {
	      // With several references in the selected output expression, only the first is followed.
	      XTCdiagMgr.println("Too many tuple variable references in select operator found, using first one");
	    }

	    // Note this exploration is based on the assumption that a source access context holds.
	    ctv = ((QgmTupleVariableRef) tupleRefs.get(0)).getTupleVariable();
	    mask = ((QgmTupleVariableRef) tupleRefs.get(0)).getProjectionMask();
	  }
	  else {
	    throw new XTCexception
	      ("Unsupported operator during referenced document interference: " 
	       + input.getClass().getSimpleName());
	  }
	}
      }
      else {
	throw new XTCexception("No correlated input on access operator found");
      }
      throw new XTCexception ("No tuple variable for access operator " + acOp.getId() +
			      " found. Perhaps an undefined variable?");
    }
  }
  
  /**
   * helper class that allows us to traverse our generated qgm
   * tree so that we can find out which tuple variables are not
   * used as correlated input.
   */
  private class NonCorrelatedTupVarFinder implements MatchableObserver {

    @Override
    public boolean notifyNodeFound (Matchable match, LightID id) throws XTCexception {

      if(match instanceof QgmTupleVariable) {
	
	QgmTupleVariable tv = (QgmTupleVariable) match;
	QgmOperator selOp = tv.getHousingOperator();

	// Only plain select operators are examined; merge and Htj operators are excluded through their
	// subtypes.
	if(selOp instanceof QgmSelectOp && !(selOp instanceof QgmMergeOp) && !(selOp instanceof QgmHtjOp)) {
	  ArrayList<QgmOperator> correlatedOperators = tv.getCorrelatedOperators();
	  
	  // if our input operator is a document access operator we can
	  // skip the tuple variable.
	  QgmOperator input = tv.getInput();

	  if(input instanceof QgmAccessOp && ((QgmAccessOp) input).isDocumentAccess()) {
	    return false;
	  }
	  
	  for (Object o: correlatedOperators) {
	    QgmOperator correlatedOp = (QgmOperator) o;
	    
	    // get the tuple variable from the operator
	    QgmTupleVariable tvItFlag = correlatedOp.getContainingTupleVariable();
	    
	    // An already dependent variable means this chain was marked before, so the whole check for
	    // tv ends here, including any remaining correlated operators.
	    if(tvItFlag.isDependent()) {
	      return false;
	    }	
	    // iterate up and set all to true. Other select operator trees are
	    // compensated for in  section below! 
	    while(tvItFlag != null) {
	      
	      if(tvItFlag.getHousingOperator() == selOp) {
		break;
	      }
	      else {
		tvItFlag.setDependent(true);
		tvItFlag = tvItFlag.getHousingOperator().getContainingTupleVariable();
	      }
	    }
	    
	    // Reaching the top without meeting selOp means the correlation does not lie inside this
	    // subquery, so nothing more is done for tv.
	    if(tvItFlag == null) {
	      // we traversed up from the current tuple variable,
	      // but never found the housing operator corresponding
	      // to this subquery.
	      return false;
	    }
	    // mark the tuple variable dependent if another tuple variable
	    // of the same housing operator is dependent
	    
	    selOp = tvItFlag.getHousingOperator();
	    for (QgmTupleVariable nextTv: selOp.getTupleVariables()) {
	      
	      // Tuple variables are told apart by id, not identity.
	      if(nextTv.getId() != tvItFlag.getId() && nextTv.isDependent()) {
		tvItFlag.setDependent(true);
		break;
	      }
	    }
	  }
	}
      }
      return false;
    }
  }
}
