/*
 * Models a split in the query graph, where one set of input tuple variables feeds several
 * consumers, so it keeps lists of parents and containing tuple variables rather than a single one.
 * Setting a correlated input, predicate, sorting or projection throws XTCexception. Projection
 * reads go to the input operator of the first tuple variable. The xmlPrinted and dotPrinted flags
 * make each serializer emit the full body only on the first visit of a pass; later visits get a
 * short reference, so initPrinting must be called before each new pass.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmSplitOp extends AbstractQgmOperator{
	
	/**
	 * getModeAsString maps each constant to its lowercase name, which appears in the XML mode
	 * attribute and in the DOT cluster label.
	 */
	public enum SplitMode {
		AND,
		OR,
		PROJ,
		LET
	}
	
	/**
	 * Null when built through the no-argument or mode-less list constructor; printing then shows
	 * "null".
	 */
	private SplitMode splitMode;
	
	/**
	 * setParent adds an entry only if it is absent, so the list holds no duplicates; getParent
	 * returns the first entry, or null when the list is empty.
	 */
	private ArrayList<Matchable> parents;
	
	private ArrayList<QgmTupleVariable> containingTupleVariables;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private QgmOperator closingMergeOperator;
	
	/** Used by the xml serialization process */
	private boolean xmlPrinted = false;
	
	/** Used by the dot serialization process */
	private boolean dotPrinted = false;
	
	private String rootCompound = null;
	
	/**
	 * A non-null value is what makes wasTransformed return true.
	 */
	private PalSplitOperator splitOp;
	
	/**
	 * Passes no translation context to the superclass, unlike the next constructor; splitMode
	 * stays null.
	 */
	public QgmSplitOp(){
		this.type = "split";
		
		this.parents = new ArrayList<Matchable>();
		this.containingTupleVariables = new ArrayList<QgmTupleVariable>();
	}
	
	public QgmSplitOp(QgmTranslationContext qgmTranslationCtx, SplitMode mode){
		super(qgmTranslationCtx);

		this.type = "split";
		
		this.parents = new ArrayList<Matchable>();
		this.containingTupleVariables = new ArrayList<QgmTupleVariable>();
		
		this.splitMode = mode;
	}
	
	/**
	 * This constructor leaves splitMode null.
	 */
	public QgmSplitOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec,  QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput){
		super("split", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
		
		this.parents = new ArrayList<Matchable>();
		this.containingTupleVariables = new ArrayList<QgmTupleVariable>();
	}
	
	public QgmSplitOp(SplitMode splitMode, ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec,  QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput){
		super("split", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
		
		this.parents = new ArrayList<Matchable>();

		this.splitMode = splitMode;
		this.parents = new ArrayList<Matchable>();
		this.containingTupleVariables = new ArrayList<QgmTupleVariable>();
		
	}
	
	public boolean wasTransformed(){
		return splitOp != null;
	}
	
	public void initPrinting(){
		this.xmlPrinted = false;
		this.dotPrinted = false;
		this.rootCompound = null;
	}
	
	/**
	 * Rejected with XTCexception, as are the predicate, sorting and projection setters below.
	 */
	public void setCorrelatedInput(QgmTupleVariable tupleVariable) throws XTCexception{
		throw new XTCexception("QgmSplitOp [setCorrelatedInput] not allowed.");
	}
	
	public void setPredicate(QgmOperator pred) throws XTCexception{
		throw new XTCexception("QgmSplitOp [setPredicate] not allowed");
	}
	
	public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XTCexception{
		throw new XTCexception("QgmSplitOp [setSortingSpecification] not allowed.");
	}
	
	/**
	 * Delegates to the input operator of the first tuple variable, so it fails if this split has
	 * no tuple variables.
	 */
	public QgmProjectionSpecification createAndGetProjectionSpecification() throws XTCexception{
		return this.tupleVariables.get(0).getInput().createAndGetProjectionSpecification();
	}
	
	/**
	 * The underlying operator of the first tuple variable is the one doing
	 * the projection.
	 */
	public QgmProjectionSpecification getProjectionSpecification() throws XTCexception{
		return this.tupleVariables.get(0).getInput().getProjectionSpecification();
	}
	
	/**
	 * Returns the first containing tuple variable, or null if there is none.
	 */
	public QgmTupleVariable getContainingTupleVariable() throws XTCexception {
		if(this.containingTupleVariables.size()==0)
			return null;
		
		return this.containingTupleVariables.get(0);
	}
	
	public void detachFrom(QgmTupleVariable tupleVariable, boolean 
			skipCorrelatedOperatorRemoval) throws XTCexception{
		
		// The modification signal and the removal from the correlated input both happen before the
		// membership check, so they take effect even when the check then throws.
		this.signalModification();
		
		if (this.correlatedInput != null && skipCorrelatedOperatorRemoval == false)
			this.correlatedInput.removeCorrelatedOperator(this);
		
		// The tuple variable must be in both lists; if it is a containing tuple variable but was
		// never added as a parent, this throws and neither list is changed.
		if(!this.containingTupleVariables.contains(tupleVariable) || 
				!this.parents.contains(tupleVariable)){
			throw new XTCexception("QgmSplitOp [detachFrom] not contained in tuple variable " + tupleVariable.getId());
		}

		this.containingTupleVariables.remove(tupleVariable);
		this.parents.remove(tupleVariable);
	}
	
	/**
	 * No bounds check: an index outside the list raises IndexOutOfBoundsException from
	 * ArrayList.get.
	 */
	public QgmTupleVariable getContainingTupleVariable(int idx) throws XTCexception {
		return this.containingTupleVariables.get(idx);
	}
	
	public ArrayList<QgmTupleVariable> getContainingTupleVariables() {
		return this.containingTupleVariables;
	}
	
	public Matchable getParent() throws XTCexception{
		if(this.parents.size()==0)
			return null;
		
		return this.parents.get(0);
	}
	
	/**
	 * Adding a tuple variable that is already present does nothing.
	 */
	public void setContainingTupleVariable(QgmTupleVariable containingTupleVariable)
		throws XTCexception{
		
		if(!this.containingTupleVariables.contains(containingTupleVariable))
			this.containingTupleVariables.add(containingTupleVariable);
		
	}
	
	public void setParent(Matchable parent){
		if(!this.parents.contains(parent))
			this.parents.add(parent);
	}
	
	public void setProjectionSpecification(QgmProjectionSpecification ps) throws XTCexception {
		throw new XTCexception("QgmSplitOp [setProjectionSpecification] not allowed.");
	}
	
	/***************************************************************************
	 * Implementation of Matchable interface
	 **************************************************************************/
	
	public String toXmlString(String indent) {
		
		// On a repeat visit only a self-closing splitOp element carrying the id is emitted, so a
		// split reached by several parents prints its body once.
		if(this.xmlPrinted){
			return indent+"<splitOp id=\""+this.id+"\"/>";
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(indent+"<"+this.type+" mode=\""+this.getModeAsString()+"\" id=\""+this.id+"\">\n");
		
		indent = indent + "  ";
		
		for(QgmTupleVariable tupleVariable : this.tupleVariables){
			sb.append(tupleVariable.toXmlString(indent));
		}
		
		this.xmlPrinted = true;
		
		// Trims the two spaces added above so the closing tag lines up with the opening tag.
		sb.append(indent.substring(0,indent.length()-2) + "</"+this.type+">");
		return sb.toString();
	}

	/**
	 * Returns a new list, so a caller that changes it does not change tupleVariables.
	 */
	public ArrayList<Matchable> getChildren() throws XTCexception {
		
		if(this.tupleVariables == null)
			return new ArrayList<Matchable>();
		 
		ArrayList<Matchable> res = new ArrayList<Matchable>();
		
		for(QgmTupleVariable t : this.tupleVariables)
			res.add(t);
		
		return res;
	}

	/**
	 * The new child gets this split as parent even when oldChild is not found; a newChild that is
	 * not a QgmTupleVariable fails the cast with ClassCastException.
	 */
	public void replaceChild(Matchable oldChild, Matchable newChild)
			throws XTCexception {

		newChild.setParent(this);

		if(this.tupleVariables != null && this.tupleVariables.contains(oldChild)){

			int idx = this.tupleVariables.indexOf(oldChild);
			this.tupleVariables.set(idx,(QgmTupleVariable)newChild);
		}
	}
	
	/********************************************************************
	 *           DOT - Serialization                                    *
	 *******************************************************************/

	public String toDotString(String indent, DotTranslationContext context) {
		
		// Nothing is emitted on a repeat visit; setting the stored root id lets the caller draw
		// its edge to the already drawn split.
		if(this.dotPrinted){
			context.setCurrentRootId(rootCompound);
			return "";
		}
		
		this.dotPrinted = true;
		
		StringBuilder sb = new StringBuilder();
		
		ArrayList<String> inputRootCompounds = new ArrayList<String>(this.tupleVariables.size());
		
		// Inputs are rendered with clustering on and outside this split's subgraph, before the
		// subgraph is opened.
		context.setClustering(true);
		
		for(QgmTupleVariable tupleVariable : this.tupleVariables){
			sb.append(tupleVariable.getInput().toDotString(indent,context)+ "\n");
			// Holds one root id per tuple variable, in the same order, so entry i is passed to
			// tuple variable i below.
			inputRootCompounds.add(context.getCurrentRootId());
		}
		
		context.setClustering(false);

		sb.append(indent+"subgraph "+context.getNewClusterId()+"\n");
		sb.append(indent+"{\n");
		sb.append(indent+"  label=\""+this.type.toUpperCase()+"_"+this.getModeAsString().toUpperCase()
				+" ("+this.id+")\";\n");
		sb.append(indent+"  bgcolor="+DotColorManager.getColor(this)+";\n");
		
		// Captured right after getNewClusterId, so it is this split's cluster id, taken before
		// nested rendering can move the context to another cluster.
		String currentClusterId = context.getCurrentClusterId();
		
		ArrayList<String> assigmentCompounds = new ArrayList<String>(this.tupleVariables.size());
		
		for(int i = 0; i<this.tupleVariables.size(); i++){
		
			sb.append(this.tupleVariables.get(i).toDotString(indent+"  ",context,inputRootCompounds.get(i)));
			
			assigmentCompounds.add(context.getCurrentRootId());
		}
		
		// rank=same makes Graphviz place the assignment nodes of all tuple variables on one row.
		if(this.tupleVariables!=null && this.tupleVariables.size()>0){
			
			sb.append(indent+"  {\n");
			sb.append(indent+"    rank=same;\n");
			
			for(String assigmentCompoundId : assigmentCompounds)
				sb.append(indent+"    "+assigmentCompoundId +";\n" );
			
			sb.append(indent+"  }\n");
		}
		
		this.rootCompound = null;
		
		// With a projection spec, the root points at the projection node with the cluster current
		// after it was drawn; otherwise it falls back to the last tuple variable's root with this
		// split's cluster, for example root r and cluster c give "r [lhead=c]".
		if(this.projectionSpec != null){

			sb.append(projectionSpec.toDotString(indent+"  ", context) + "\n");
			
			rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
		}
		
		if(this.rootCompound == null)
			this.rootCompound = context.getCurrentRootId() + " [lhead=" + currentClusterId + "]";
		
		sb.append(indent+"}");
		
		// Publishes the root so the caller can connect an edge to this split.
		context.setCurrentRootId(this.rootCompound);
		
		return sb.toString();
	}
	
	/**
	 * Any non-null mode other than AND, OR or PROJ gives "let"; with the current enum that is only
	 * LET.
	 */
	private String getModeAsString(){
		
		if(this.splitMode == null)
			return "null";
		
		if(this.splitMode == QgmSplitOp.SplitMode.AND)
			return "and";
		
		if(this.splitMode == QgmSplitOp.SplitMode.OR)
			return "or";
		
		if(this.splitMode == QgmSplitOp.SplitMode.PROJ)
			return "proj";
		
		return "let";
	}

	public StringBuilder getSignature() throws XTCexception {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("TODO");
		
		return sb;
	}

	public QgmOperator getClosingMergeOperator() {
		return closingMergeOperator;
	}

	public void setClosingMergeOperator(QgmOperator closingMergeOperator) {
		this.closingMergeOperator = closingMergeOperator;
	}

	public SplitMode getSplitMode() {
		return splitMode;
	}

	public PalSplitOperator getSplitOp() {
		return splitOp;
	}

	public void setSplitOp(PalSplitOperator splitOp) {
		this.splitOp = splitOp;
	}

	/**
	 * Besides equal base state, id and mode, parents and containing tuple variables must match
	 * pairwise in order; splitMode may be null.
	 */
	public boolean isEqual(Matchable obj) throws XTCexception {

		if(!(obj instanceof QgmSplitOp))
			return false;
		
		QgmSplitOp op = (QgmSplitOp)obj;
		
		// id is a primitive int, so == compares values.
		boolean equal = super.isEqual(obj) && this.id == op.getId();
		
		equal = equal && this.splitMode == op.getSplitMode();
		
		// Parents are compared position by position through their own isEqual, so the same parents
		// in a different order make the operators unequal.
		if(!(this.parents.size()==op.getParents().size()))
			return false;
		
		for(int i = 0; i< this.parents.size(); i++){
			
			if(!this.parents.get(i).isEqual(op.getParents().get(i)))
				return false;
		}
		
		// Containing tuple variables follow the same ordered, size-first rule as the parents.
		if(!(this.containingTupleVariables.size()==op.getContainingTupleVariables().size()))
			return false;
		
		for(int i = 0; i< this.containingTupleVariables.size(); i++){
			
			if(!this.containingTupleVariables.get(i).isEqual(op.getContainingTupleVariable(i)))
				return false;
		}
		
		// rootCompound values must match; two operators whose rootCompound is null compare equal here.
		equal = equal && (this.rootCompound == null ? op.getRootCompound() == null : this.rootCompound.equals(op.getRootCompound()));
		
		return equal;
	}

	/**
	 * Returns the live list; changes made through it affect this operator.
	 */
	public ArrayList<Matchable> getParents() {
		return parents;
	}

	/**
	 * Stores the given list by reference, replacing the one built by the constructor.
	 */
	public void setParents(ArrayList<Matchable> parents) {
		this.parents = parents;
	}

	public boolean isXmlPrinted() {
		return xmlPrinted;
	}

	public void setXmlPrinted(boolean xmlPrinted) {
		this.xmlPrinted = xmlPrinted;
	}

	public String getRootCompound() {
		return rootCompound;
	}

	public void setRootCompound(String rootCompound) {
		this.rootCompound = rootCompound;
	}

	public void setSplitMode(SplitMode splitMode) {
		this.splitMode = splitMode;
	}

	public void setContainingTupleVariables(
			ArrayList<QgmTupleVariable> containingTupleVariables) {
		this.containingTupleVariables = containingTupleVariables;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public boolean isDotPrinted() {
		return dotPrinted;
	}

	public void setDotPrinted(boolean dotPrinted) {
		this.dotPrinted = dotPrinted;
	}
}
