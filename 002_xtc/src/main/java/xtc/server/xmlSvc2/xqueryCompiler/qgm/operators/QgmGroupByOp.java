package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Group-by operator over a single input tuple variable; fields listed in the nesting specification
 * are nested per group, every other input field forms the grouping key.
 */
public class QgmGroupByOp extends AbstractQgmOperator {
	/* Specifies how to group the out-tuples of its input,
	 * i.e., which projected fields will not be subject to the grouping
	 * but will be nested individually
	 */
	private QgmNestingSpecification nestSpec;

	public QgmGroupByOp(QgmTranslationContext context) {
		super(context);
		this.type = "group_by";
	}

	/**
	 * Returns one reference per input field not named in the nesting specification, in field
	 * order; e.g. with four input fields and field 2 nested, the result refers to fields 0, 1 and
	 * 3.
	 */
	public ArrayList<QgmTupleVariableRef> getGroupSpec() throws XTCexception {
		ArrayList<QgmTupleVariableRef> expresssions = new ArrayList<QgmTupleVariableRef>();
		// Only the first tuple variable is read, so this assumes at least one was added and that
		// the nesting specification exists; otherwise get(0) or containsTupVarRef fails.
		QgmTupleVariable var = this.tupleVariables.get(0);
		int outputField = 0;
		int inputFields = this.tupleVariables.get(0).getInput()
				.getProjectionSpecification().getOutputExpressions().size();
		while (outputField < inputFields) {
			if (!this.nestSpec
					.containsTupVarRef(var.getId(), outputField)) {
				expresssions.add(new QgmTupleVariableRef(var, outputField));
			}
			outputField++;
		}
		return expresssions;
	}

	public QgmGroupByOp(ArrayList<QgmTupleVariable> tupleVars,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, QgmExpression predicate,
			QgmTupleVariable containingTupleVar) {
		super("group_by", tupleVars, projectionSpec, sortingSpec, predicate,
				containingTupleVar);
	}
	/**
	 * Builds a group-by over currentOp that nests the field at the given position and projects the
	 * whole tuple variable, so every other field becomes the grouping key.
	 */
	public static QgmGroupByOp buildGroupByOp(QgmTranslationContext context,QgmOperator currentOp,int position) throws XTCexception {
		// add the group-by operator
		QgmGroupByOp groupbyOp = new QgmGroupByOp(context);
		// The variable must be registered before the nesting specification refers to it, since the
		// reference is built from this tuple variable.
		QgmTupleVariable tupleVar= new QgmTupleVariable(
				context.getTupVarId(), "fs:grp", groupbyOp, currentOp, QgmTupleVariable.Quantifier.FOR);
		groupbyOp.addTupleVar(tupleVar);
		QgmNestingSpecification gbNestSpec = groupbyOp.createAndGetNestingSpecification();
	
		gbNestSpec.addNestRef(new QgmTupleVariableRef(tupleVar, position));

		QgmProjectionSpecification gpProjectionSpec = groupbyOp.createAndGetProjectionSpecification();
		gpProjectionSpec.addOutputExpression(new QgmTupleVariableRef(tupleVar));
		return groupbyOp;
	}
	/**
	 * Lazily creates the nesting specification once; repeated calls return the same instance.
	 */
	public QgmNestingSpecification createAndGetNestingSpecification() {
		if (this.nestSpec == null) {
			this.nestSpec  = new QgmNestingSpecification(this);
		}
		return nestSpec;
	}
	/**
	 * A group-by takes no correlated input, predicate or sort order, so these setters reject any
	 * value instead of silently ignoring it.
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable correlatedInput) throws XTCexception {
		throw new XTCexception("QgmGroupByOp [setCorrelatedInput] not allowed.");
	}
	@Override
	public void setPredicate(QgmOperator predicate) throws XTCexception {
		throw new XTCexception("QgmGroupByOp [setPredicate] not allowed");
	}
	@Override
	public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XTCexception {
		throw new XTCexception("QgmGroupByOp [setSortingSpecification] not allowed.");
	}
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// With no tuple variables the projection and nesting specifications are left out too.
		if (tupleVariables == null) {
			return new ArrayList<Matchable>();
		}
		ArrayList<Matchable> childList = new ArrayList<Matchable>();
		for (QgmTupleVariable tupVar : tupleVariables) {
			childList.add(tupVar);
		}
		if (projectionSpec != null) {
			childList.add(projectionSpec);
		}
		if (nestSpec != null) {
			childList.add(nestSpec);
		}
		return childList;
	}
	
	@Override
	public void replaceChild(Matchable oldMatchable, Matchable newMatchable) throws XTCexception {
		newMatchable.setParent(this);
		if (tupleVariables != null && tupleVariables.contains(oldMatchable)) {
			int idx = tupleVariables.indexOf(oldMatchable);
			// The cast assumes the replacement has the same kind as the child it replaces; any
			// other type throws ClassCastException.
			tupleVariables.set(idx, (QgmTupleVariable)newMatchable);
		} else if (projectionSpec != null && projectionSpec.equals(oldMatchable)) {
			projectionSpec = (QgmProjectionSpecification)newMatchable;
		} else if (nestSpec != null && nestSpec.equals(oldMatchable)) {
			nestSpec = (QgmNestingSpecification)newMatchable;
		}
	}
	@Override
	public String toXmlString(String prefix) {
		String ret = prefix + "<" + type + ">\n";
		String newPrefix = prefix + "  ";
		for (QgmTupleVariable tupVar : tupleVariables) {
			ret+=tupVar.toXmlString(newPrefix);
		}
		if (projectionSpec != null) {
			ret+=projectionSpec.toXmlString(newPrefix);
		}
		if (nestSpec != null) {
			ret+=nestSpec.toXmlString(newPrefix);
		}
		ret += prefix + "</" + type + ">";
		return ret;
	}
	/* 
	 * dot visualization
	 */
	@Override
	public String toDotString(String prefix, DotTranslationContext context) {
		String dotString = "";
		// process the inputs of all tuple variables
		ArrayList<String> childRootIds = new ArrayList<String>(tupleVariables.size());
		// Clustering is switched on only while the input operators are drawn, so they render as
		// their own clusters outside this operator's cluster.
		context.setClustering(true);
		for (QgmTupleVariable tupVar : tupleVariables) {
			dotString += (tupVar.getInput().toDotString(prefix, context) + "\n");
			childRootIds.add(context.getCurrentRootId());
		}
		context.setClustering(false);
		
		/*************************************
		 * <ol> 
		 * <li>create the subgraph cluster that contains this operator</li>
		 * <li>add tuple variables (and their resp. operators)</li>
		 * <li>add projection specification with aligned outgoing edges or
		 *     an invisible node</li>
		 * <li>create an edge between last vertex (tuple variable, projection specification) and the root of the provided subgraph</li>
		 * </ol>
		 *************************************/
		/*************************************
		 * Create operator cluster
		 *************************************/
		dotString += (
				prefix + "subgraph " + context.getNewClusterId() + "\n" +
		        prefix + "{\n"+
		        prefix + "  " + "label=\"" + this.type.toUpperCase() + " (" + id + ")\";\n" +
		        prefix + "  " + "bgcolor=" + DotColorManager.getColor(this) + ";\n" +
		        prefix + "  " + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n"
		);
		// Captured now because drawing the tuple variables and specifications below opens new
		// clusters and changes the context's current cluster id.
		String currentClusterId = context.getCurrentClusterId();
		/*************************************
	     * Create tuple variables inside of the operator
	     *************************************/
		ArrayList<String> tmpRootIds = new ArrayList<String>(tupleVariables.size()); // temporally holds the nodeIds of all added tuple variables
		for (int i=0; i<tupleVariables.size(); i++) {
			QgmTupleVariable tupVar = tupleVariables.get(i);
			// childRootIds and tupleVariables share indices, so each tuple variable is connected
			// to the root of the input drawn for it above.
			dotString += tupVar.toDotString(prefix+"  ", context, childRootIds.get(i));
			tmpRootIds.add(context.getCurrentRootId());
		}
		// align top-level nodes
		if (tupleVariables != null && tupleVariables.size()>0) {
			dotString += (
					prefix + "  " + "{\n" +
			        prefix + "    " + "rank=same;\n"
			);
			// add all rootIds of subgraphs to this temporal subgraph
			for (String rootId : tmpRootIds) {
				dotString += (prefix + "    " + rootId + ";\n");
			}
			dotString += (prefix + "  " + "}\n");
		}
		/******************************************
		 * Create the projection specification node/cluster
		 ******************************************/
		String currentRootId = null; // contains the id of the current surrounding cluster (i.e. the id of the contained root id)
		if (projectionSpec != null) {
			dotString += projectionSpec.toDotString(prefix + "  ", context)+"\n";
			currentRootId = context.getCurrentRootId()+" [lhead="+context.getCurrentClusterId()+"]";
		}
	    
	    // The nesting specification is drawn but does not become the root, so incoming edges still
	    // point at the projection node.
	    if (nestSpec != null) {
	    	dotString += nestSpec.toDotString(prefix + "  ", context);
	    }
	    
	    // Without a projection an empty-label node is added so that edges into this operator have
	    // a target inside its cluster.
	    if (currentRootId == null) {
	      dotString += (prefix+"  " + context.getNewNodeId() +" [label=\"\"];\n");
	      currentRootId = context.getCurrentRootId()+" [lhead="+currentClusterId+"]"; // place an invisible node
	    }
	    
		/*************************************
	     * Wrap up root Id and return
	     *************************************/
		dotString += (prefix + "}");
		// set the root node to the input tuple variables, if no projection spec exists
		context.setCurrentRootId(currentRootId);
		return dotString;
	}
	@Override
	public StringBuilder getSignature() throws XTCexception {
		// No real signature is computed; every instance returns the same placeholder text.
		return new StringBuilder("TODO");
	}
}
