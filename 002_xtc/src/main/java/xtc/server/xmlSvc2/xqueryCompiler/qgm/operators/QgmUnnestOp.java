/*
 * Models an unnest operator in the query graph: it holds input tuple variables, an optional
 * projection specification and a nesting specification that is created on demand, and exposes them
 * as children so the pattern rule engine can match and replace them. Setting a correlated input, a
 * predicate or a sorting specification always throws. Dot rendering first draws each input, then
 * wraps the tuple variables, projection and nesting spec in one labelled subgraph, and leaves the
 * context's current root pointing at that subgraph.
 */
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

public class QgmUnnestOp extends AbstractQgmOperator
{
	/**
	 * Stays null until createAndGetNestingSpecification is called; while null it is left out of
	 * the children and of the dot output.
	 */
	private QgmNestingSpecification nestSpec;

	/************************************************************************
	 * Init / Construction
	 ************************************************************************/

    // used during construction
    public QgmUnnestOp(QgmTranslationContext context)
    {
        super(context);
        type = "unnest";
    }
    
	// used during cloning
	public QgmUnnestOp(ArrayList<QgmTupleVariable> tupVars, QgmProjectionSpecification projSpec,
				       QgmSortingSpecification sortSpec, QgmExpression corExpr,
				       QgmTupleVariable corIn)
	{	    
	    super("unnest", tupVars, projSpec,
	    	  sortSpec, corExpr, corIn);
	}
		
    /**
     * Every call after the first returns the same instance, so callers filling it in work on the
     * spec this operator owns.
     */
    public QgmNestingSpecification createAndGetNestingSpecification()
    {
        if(nestSpec == null)
            nestSpec = new QgmNestingSpecification(this);
            
        return nestSpec;
    }

    
	/************************************************************************
	 * Abstract Methods
	 ************************************************************************/

    @Override
    public void setCorrelatedInput(QgmTupleVariable corIn) throws XTCexception
    {
        // Unnest never takes a correlated input, so rewrite rules must not try to correlate it.
        throw new XTCexception("QgmUnnestOp [setCorrelatedInput] not allowed.");
    }
    
    @Override
    public void setPredicate(QgmOperator pred) throws XTCexception
    {
        throw new XTCexception("QgmUnnestOp [setPredicate] not allowed");
    }
    
    @Override
	public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XTCexception
	{
		throw new XTCexception("QgmUnnestOp [setSortingSpecification] not allowed.");
	}
      
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception
	{		
	   // With no tuple variables the result is empty even when specs exist; otherwise the order is
	   // tuple variables, projection spec, then nesting spec.
	   if(tupleVariables == null)
	       return new ArrayList<Matchable>();
       else
       {
		   ArrayList<Matchable> children = new ArrayList<Matchable>();
		   for(QgmTupleVariable tupVar : tupleVariables)
		       children.add(tupVar);
       
           if(projectionSpec != null)
    		   children.add(projectionSpec);
           if(nestSpec != null)
               children.add(nestSpec);
         
           return children;
       }
    }


	@Override
	public void replaceChild(Matchable currentChild, Matchable newChild) throws XTCexception
	{
		newChild.setParent(this);
	    // Tuple variables are checked first, then the projection spec, then the nesting spec, all
	    // by equals; only the first match is replaced.
	    if(tupleVariables != null && tupleVariables.contains(currentChild))
		{
			int index = tupleVariables.indexOf(currentChild);
			// Replacing a tuple variable requires newChild to be a QgmTupleVariable, or the cast
			// throws ClassCastException.
			tupleVariables.set(index, (QgmTupleVariable) newChild);
		}
	    else if(projectionSpec != null && projectionSpec.equals(currentChild))
		{
			projectionSpec = (QgmProjectionSpecification) newChild;
		}
		else if(nestSpec != null && nestSpec.equals(currentChild))
		{
			nestSpec = (QgmNestingSpecification) newChild;
		}
	}

	@Override
	public String toDotString(String prefix, DotTranslationContext dotContext)
	{
		String dotString = "";
		ArrayList<String> rootIds = new ArrayList<String>(tupleVariables.size());
		
		// get dot string for inputs (without prefix, so that ids are increased)
		dotContext.setClustering(true);
		// Inputs are rendered before this operator's subgraph opens, and each input's root id is
		// kept by index so tuple variable i can link to the root of input i.
		for(QgmTupleVariable tupVar : tupleVariables)
		{
			dotString += tupVar.getInput().toDotString(prefix, dotContext) + "\n";
			rootIds.add(dotContext.getCurrentRootId());
		}
		dotContext.setClustering(false);		
		
	    dotString += prefix + "subgraph " + dotContext.getNewClusterId() + "\n";
	    dotString += prefix + "{\n";
	    String indent = prefix + "  ";
	    
	    dotString += indent + "label=\"" + type.toUpperCase() + " (" + id + ")\";\n";
	    dotString += indent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
	    // Captured before the specs are rendered, because the fallback root below must still
	    // target this operator's subgraph.
	    String clusterId = dotContext.getCurrentClusterId();
	    
	    ArrayList<String> ids = new ArrayList<String>(tupleVariables.size());
	    for(int i = 0; i < tupleVariables.size(); i++)
	    {
	    	QgmTupleVariable tupVar = tupleVariables.get(i);
	    	dotString += tupVar.toDotString(indent, dotContext, rootIds.get(i));
	    	ids.add(dotContext.getCurrentRootId());
	    }
	    
		// add rank constraint for defined order of input ports
		if(tupleVariables != null && tupleVariables.size() > 0)
		{
			// rank=same keeps the tuple variable nodes on one row in input-port order.
			dotString += indent + "{\n";
			dotString += indent + "  rank=same;\n";
			for(String id : ids)
				dotString += indent + "  " + id + ";\n";
			dotString += indent + "}\n";
		}

	    String rootId = null;
	    if(projectionSpec != null)
	    {
		    dotString += projectionSpec.toDotString(indent, dotContext) + "\n";
		    // lhead makes edges aimed at the projection root stop at the border of the current
		    // subgraph.
		    rootId = dotContext.getCurrentRootId() + " [lhead=" + dotContext.getCurrentClusterId() + "]";
	    }
	    
	    if(nestSpec != null)
	    {
	        dotString += nestSpec.toDotString(indent, dotContext);
	    }

	    // Without a projection spec, an empty placeholder node gives edges into this operator a
	    // target inside its subgraph.
	    if(rootId == null)
	    {	        
	        dotString += indent + dotContext.getNewNodeId() + " [label=\"\"];\n";
	        rootId = dotContext.getCurrentRootId() + " [lhead=" + clusterId + "]";
	    }    
	    
	    dotString += prefix + "}";
	    dotContext.setCurrentRootId(rootId);
	    
	    return dotString;
	}

	@Override
	public StringBuilder getSignature() throws XTCexception
	{
		return new StringBuilder("TODO");
	}
}
