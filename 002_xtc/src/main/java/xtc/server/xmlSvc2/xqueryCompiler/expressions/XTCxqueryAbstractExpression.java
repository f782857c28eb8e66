package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Base for XQuery expression nodes that also act as QGM operators and PAL expressions. Every
 * operator-only method either throws or returns a neutral value, so subclasses override only the
 * parts that apply to them.
 */
public abstract class XTCxqueryAbstractExpression implements XTCxqueryExpression,
QgmOperator, PalExpression {
	protected XTCxqueryType staticType;
	protected Matchable parent;
	// if this is true, this expression has already been translated to QGM
	protected boolean translatedToQgm = false;
	
	/**
	 * Flag read and written only through setRetraverse and getRetraverse. This class never acts on
	 * it itself.
	 */
	protected boolean retraverse = false;
	
	protected StringBuilder signature = null;
	
	/**
	 * Wraps arg in an fn:data call whose parent is this expression. The caller still has to put
	 * the returned call in place of arg.
	 */
	protected  XTCxqueryExpression packIntoDataFunction(XTCxqueryExpression arg)throws XTCexception{
		XTCxqueryFunctionCall funcCall = new XTCxqueryFunctionCall("fn:data");
		funcCall.addArgument(arg);
		funcCall.setParent(this);
		
		return funcCall;
	}
	
	@Override
	public boolean isSeqToItemConvertible(){
		return false;
	}
	
	@Override
	public boolean wasTransformed(){
		return false;
	}
	
	@Override
	public boolean isBooleanExpression(){
		return false;
	}
	
	@Override
	public QgmOperator seqToItemConversion(){
		return this;
	}	
	
	/**
	 * Rejects only empty strings and strings containing whitespace. Any other character passes, so
	 * "1a" or "a:b" are accepted here.
	 */
	protected boolean checkNcName(String ncName){
		if(ncName.length() == 0){
			return false;
		}
		//NCNames do not contain spaces...
		if(ncName.matches(".*\\s.*") == true){
			return false;
		}
		
		return true;
	}
	
	/**
	 * checks if the given name is a valid QName, i.e. either an NCName or 
	 * NCName ':' NCName
	 * @param qName
	 */
	protected boolean checkQname(String qName){
		// Any colon sends the name down the prefixed path, even a leading or trailing one.
		if(qName.indexOf(":") >= 0){
			// split drops trailing empty strings, so "a:" yields one part and fails the length
			// check. ":a" yields an empty first part, which checkNcName rejects.
			String[] parts = qName.split(":");
			if(parts.length != 2){
				return false;
			}
			if(checkNcName(parts[0]) == false){
				return false;
			}
			return checkNcName(parts[1]);			
		}
		else{
			return checkNcName(qName);
		}		
	}
	
	/**
	 * normalizes the given expression - subclasses override this; the default 
	 * reports that normalization is not implemented and returns NULL
	 * @throws XTCexception
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception{
		// The error goes to XTCdiagMgr instead of being thrown. Callers must therefore handle a
		// null result themselves.
		XTCdiagMgr.addException(25, 5, "Static error: Normalization for " + this.getClass().getSimpleName() + " not implemented yet.");
		return null;
	}
	
	/**
	 * normalizes the given expression specifically for the W3C usecases - the default 
	 * reports that normalization is not implemented and returns NULL
	 * @throws XTCexception
	 */
	public XTCxqueryExpression normalizeForW3C(XTCxqueryContext context) throws XTCexception{
		XTCdiagMgr.addException(25, 5, "Static error: (W3C)Normalization for " + this.getClass().getSimpleName() + " not implemented yet.");
		return null;
	}
	
	/**
	 * performs the type analysis - the default reports that it is not implemented
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
		// Returns null after recording the error, so callers that cache staticType will retry on
		// the next call.
		XTCdiagMgr.addException(25, 4, "Static error: Type analysis for " + this.getClass().getSimpleName() + " not implemented yet.");
		return null;
	}
	
	/**
	 * translates the given element into QGM - the default reports that the 
	 * translation is not implemented
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator operator) throws XTCexception {
		// Returns null rather than throwing, so translation code must check the result before
		// linking it into the graph.
		XTCdiagMgr.addException(25, 46, "Translation error: Translation to QGM not possible for " + 
				this.getClass().getSimpleName()	+ " not implemented yet.");
		return null;
	}	
	
	@Override
	public abstract String toString();
	
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// A fresh empty list on each call, so a caller that adds to it leaves this node unchanged.
		return new ArrayList<Matchable>(0);
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		// The node has no children to replace, so any call here is a misuse.
		throw new XTCexception("" + getClass().getSimpleName() + " [replaceChild] may not be called");
	}
	
	@Override
	public Matchable getParent() throws XTCexception {
		return parent;
	}
	
	@Override
	public void setParent(Matchable parent) {
		this.parent = parent;
	}
	
	@Override
	public Matchable clone(CloningContext cloneContext, boolean b) throws XTCexception {
		XTCdiagMgr.addException(25, 46, "Translation error: shallow clone not possible for " + 
				getClass().getSimpleName() + " not implemented yet.");
		return null;
	}
	
	@Override
	public void setRetraverse(boolean retraverse) {
		this.retraverse = retraverse;
	}

	@Override
	public boolean getRetraverse() {
		return retraverse;
	}
	
	/**
	 * method should not be called, implement in subclass
	 */
	@Override
	public StringBuilder getSignature() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getSignature] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */	
	@Override
	public void signalModification() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [signalModification] may not be called on a predicate");
	}
	
	@Override
	public boolean isHtjConsumed() {
		return false;
	}

	/**
	 * Intentionally a no-op, which keeps isHtjConsumed false for every plain expression.
	 */
	@Override
	public void setHtjConsumed(boolean htjConsumed) {
		// do nothing
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmSplitOp getOpeningSplitOperator() throws XTCexception {
		// The message names getContainingTupleVariable although this method is
		// getOpeningSplitOperator.
		throw new XTCexception(getClass().getName() + " [getContainingTupleVariable] may not be called on a predicate");
	}

	/**
	 * method should not be called
	 */
	@Override
	public void setOpeningSplitOperator(QgmSplitOp sop) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getContainingTupleVariable] may not be called on a predicate");
	}	

	/**
	 * method should not be called
	 */
	@Override
	public boolean isClosingMergeOperator() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getContainingTupleVariable] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */	
	@Override
	public QgmTupleVariable getContainingTupleVariable() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getContainingTupleVariable] may not be called on a predicate");
	}

	/**
	 * method should not be called
	 */
	@Override
	public void setContainingTupleVariable(QgmTupleVariable tupleVariable) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [setContainingTupleVariable] may not be called on a predicate");
	}		
	
	/**
	 * method should not be called
	 */
	@Override
	public void addTupleVar(QgmTupleVariable tp) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [addTupleVar] may not be called on a predicate");	
	}

	/**
	 * method should not be called
	 */
	@Override
	public QgmTupleVariable getTupleVariable(int index) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getTupleVariable] may not be called on a predicate");	
	}
	
	/**
	 * method should not be called
	 */	
	@Override
	public void removeTupleVar(QgmTupleVariable tp) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [removeTupleVar] may not be called on a predicate");
	}	
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmTupleVariable getLastTupleVariable() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getLastTupleVariable] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmTupleVariable getFirstTupleVariable() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getFirstTupleVariable] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */		
	@Override
	public ArrayList<QgmTupleVariable> getTupleVariables() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getTupleVariables] may not be called on a predicate");		
	}	
	
	/**
	 * method should not be called
	 */
	@Override
	public void reorganizeTupleVariables() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [reorganizeTupleVariables] may not be called on a predicate");
	}	
	
	/**
	 * method should not be called
	 */
	@Override
	public void setProjectionSpecification(QgmProjectionSpecification spec) throws XTCexception{
		throw new XTCexception(getClass().getName() + " [setProjectionSpecification] may not be called on a predicate");
	}	
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmProjectionSpecification createAndGetProjectionSpecification() throws XTCexception{
		throw new XTCexception(getClass().getName() + " [createAndGetProjectionSpecification] may not be called on a predicate");		
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmProjectionSpecification getProjectionSpecification() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getProjectionSpecification] may not be called on a predicate");		
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public void setSortingSpecification(QgmSortingSpecification spec) throws XTCexception{
		throw new XTCexception(getClass().getName() + " [setSortingSpecification] may not be called on a predicate");		
	}	
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmSortingSpecification getSortingSpecification() throws XTCexception{
		throw new XTCexception(getClass().getName() + " [getSortingSpecification] may not be called on a predicate");		
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public void setPredicate(QgmOperator op) throws XTCexception{
		throw new XTCexception(getClass().getName() + " [setPredicate] may not be called on a predicate");		
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmExpression getPredicate() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getPredicate] may not be called on a predicate");		
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable tupleVar) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [setCorrelatedInput] may not be called on a predicate");		
	}

	/**
	 * method should not be called
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable tupleVariable, int position) throws XTCexception {
		throw new XTCexception(getClass().getName() + " [setCorrelatedInput] may not be called on a predicate");				
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public QgmTupleVariable getCorrelatedInput() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getCorrelatedInput] may not be called on a predicate");		
	}	

	/**
	 * method should not be called
	 */
	@Override
	public int getCorrelatedInputMask() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [getCorrelatedInputMask] may not be called on a predicate");				
	}	
	
	@Override
	public int getNoOfTupleVariables() {
		return 0;
	}
	
	/**
	 * method should not be called
	 */
	public boolean hasEmptyHead() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [hasEmptyHead] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */
	public void detach() throws XTCexception {
		throw new XTCexception(getClass().getName() + " [unhinge] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */
	public ArrayList<Locator> getReferencedDocuments() throws XTCexception {
		return null;
	}	
	
	/**
	 * method should not be called
	 */
	public void setReferencedDocuments(ArrayList<Integer> documents) throws XTCexception{
		throw new XTCexception(getClass().getSimpleName() + " [setReferencedDocuments] may not be called on a predicate");
	}
	
	/**
	 * method should not be called
	 */
	@Override
	public void detachFrom(QgmTupleVariable tp, boolean isJoin) throws XTCexception{
		throw new XTCexception(getClass().getSimpleName() + " [detach] may not be called on a predicate");
	}
	
	@Override
	public ArrayList<PalOperator> getPlans() throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [getPlans] may not be called on a predicate");		
	}	
	
	@Override
	public ArrayList<PalTupleGenerator> getTupleGenerators()
			throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [getTupleGenerators] may not be called on a predicate");		
	}
	
	@Override
	public String toXmlString(String prefix){
		return null;
	}
		
	/**
	 * no GraphViz representation by default
	 */
	@Override
	public String toDotString(String prefix, DotTranslationContext dtContext){
		return null;
	}
	
	/**
	 * evaluation has to be implemented by subclasses
	 * @throws XTCexception 
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XTCexception {
		throw new XTCexception(getClass().getSimpleName() + " [evaluate] has to be implemented");
	}

	@Override
	public boolean isEqual(Matchable operator) throws XTCexception {
		return super.equals(operator);
	}	
	@Override
	public int getId(){
		// A fixed -1 marks that plain expressions carry no operator id.
		return -1;
	}
}
