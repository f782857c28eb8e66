package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Twig operator: a select operator that also carries an HTJ specification describing the tree of
 * nodes it matches.
 */
public class QgmHtjOp extends QgmSelectOp implements QgmOperator {
	private QgmHtjSpecification htjSpec;

	public QgmHtjOp(QgmTranslationContext context) {
		super(context);
		this.type = "twig";
	}

	public QgmHtjOp(ArrayList<QgmTupleVariable> tupleVars,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, QgmExpression predicate,
			QgmTupleVariable containingTupleVar) {
		super(tupleVars, projectionSpec, sortingSpec, predicate, containingTupleVar);
		this.type="twig";
	}

	/**
	 * Lazily creates the HTJ specification once and makes this operator its parent.
	 */
	public QgmHtjSpecification createAndGetHtjSpecification( ) {
		if (this.htjSpec == null) {
			this.htjSpec = new QgmHtjSpecification(this);
			htjSpec.setParent(this);
		}
		return htjSpec;
	}

	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> list = super.getChildren();
		// htjSpec is appended even when it was never created, so the list may contain null.
		list.add(htjSpec);
		return list;
	}

	@Override
	public void replaceChild(Matchable oldMatchable, Matchable newMatchable) throws XTCexception {
		if (htjSpec != null && oldMatchable == htjSpec) {
			htjSpec = (QgmHtjSpecification) newMatchable;
			newMatchable.setParent(this);
		} else {
			super.replaceChild(oldMatchable, newMatchable);
		}
	}
	
	public QgmHtjSpecification getHtjSpec() {
		return this.htjSpec;
	}
	
	/**
	 * Checks if this operator operates only on elementless documents
	 * @return Whether this operator operates only on elementless documents
	 */
	public boolean operatesOnElementlessDocuments() {
		for(QgmTupleVariable qtv : this.tupleVariables) {
			QgmOperator op = qtv.getInput();
			if(op instanceof QgmAccessOp) {
				// Assumption: Only access operators can open elementless documents
				QgmAccessOp aop = (QgmAccessOp) op;
				if(aop.getLocator()!=null) {
					if(!aop.getLocator().hasPathSynopsis()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public String toDotString(String prefix, DotTranslationContext context) {
		String dotString = "";
		// process the inputs of all tuple variables
		ArrayList<String> childRootIds = new ArrayList<String>(tupleVariables.size());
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
		 * <li>add projection specification with aligned outgoing edges</li>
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
		        prefix + "  " + "bgcolor=" + DotColorManager.getColor(this) + "\n"
		);
		String currentClusterId = context.getCurrentClusterId();
		/*************************************
	     * Create tuple variables inside of the operator
	     *************************************/
		ArrayList<String> tmpRootIds = new ArrayList<String>(tupleVariables.size()); // temporally holds the nodeIds of all added tuple variables
		for (int i=0; i<tupleVariables.size(); i++) {
			QgmTupleVariable tupVar = tupleVariables.get(i);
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
		
		
		/*************************************
		 * Create remaining clusters
		 *************************************/
		String currentRootId = null; // contains the id of the current surrounding cluster (i.e. the id of the contained root id)
		if (sortingSpec != null) {
			dotString += (sortingSpec.toDotString(prefix + "  ", context));
		}
		// The HTJ specification becomes the edge target only when no projection specification
		// follows, because a projection below overwrites currentRootId.
		if (htjSpec != null) {
			dotString += htjSpec.toDotString(prefix+"  ", context)+"\n";
			currentRootId = context.getCurrentRootId()+"[lhead="+context.getCurrentClusterId()+"]";
		}
		/******************************************
		 * Create predicate subgraph (if pred exists)
		 ******************************************/
		if (predicate != null) {
			dotString += (
					prefix+"subgraph " + context.getNewClusterId() + "\n" +
					prefix+"{\n"+
					prefix+"  label=\"PREDICATE\";\n" +
					prefix+"  bgcolor=" + DotColorManager.getColor("predicate") +";\n"+
					prefix+"  fontcolor=" + DotColorManager.getFontColor("predicate")+";\n"
			);
			dotString += (predicate.toDotString(prefix + "    ", context));
			dotString += (prefix+"}\n");
		}
		/******************************************
		 * Create the projection specification node/cluster
		 ******************************************/
		if (projectionSpec != null) {
			dotString += projectionSpec.toDotString(prefix + "  ", context)+"\n";
			currentRootId = context.getCurrentRootId()+" [lhead="+context.getCurrentClusterId()+"]";
		}
	    
	    // With neither HTJ nor projection specification, edges point at whatever node was drawn
	    // last, clipped to this operator's cluster.
	    if (currentRootId == null) {
	    	currentRootId = context.getCurrentRootId()+" [lhead="+currentClusterId+"]";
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
	public boolean isTrueSelectOp() {
		return false;
	}
	
}
