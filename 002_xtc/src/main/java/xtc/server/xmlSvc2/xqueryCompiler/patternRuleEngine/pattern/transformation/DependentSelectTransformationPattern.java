package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalInputBufferOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

 /** Class implementing the DependentSelectTransformationPattern of the pattern rule engine.
  *  It builds up tuple generators for a select operator with dependent tuple
  *  variables, using buffered predefined input for the rewriteable independent
  *  tuple variables. In addition, it checks, if projection and sorting can be
  *  pushed down into the previously constructed tuple generator.
*/
public class DependentSelectTransformationPattern extends AbstractPattern implements Pattern {
    
	/** the context */
	private XTCxqueryContext context;
	
	/** Creates the pattern matching select operators with dependent tuple variables. */
	public DependentSelectTransformationPattern(XTCxqueryContext context) {
        this.context = context;
		// The pattern matches only when all hold: at least one dependent tuple variable, a
		// predicate referencing at least two distinct tuple variables, and at least one
		// rewriteable variable.
		ProgrammedMatcher rightHandSidtePredicateMatcher = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
            	QgmSelectOp operator = ((QgmSelectOp) (hit.getHitMatchable()));

            	//are any of the involved tuple variables dependent?
            	try {
            		boolean depVarExists = false;
                	for (QgmTupleVariable var : operator.getTupleVariables()) 
            			if (var.isDependent())
            				depVarExists = true;
            			
            		if (!depVarExists)
            			return false;
 
            	
            		QgmExpression predicate = operator.getPredicate();
            		if (predicate == null)
            			return false;
            	
            		//are there at least two tuple variables involved in the predicate
            		HashSet<Integer> varSet = new HashSet<Integer>();
            		// Variables are counted by id, so repeated references to one variable count
            		// once.
            		for (QgmTupleVariableRef ref : predicate.getTupleVariableRefs())
            			varSet.add(ref.getTupleVariable().getId());      		
            	
            		if (varSet.size() < 2)
            			return false;
            			
            	
            		//dependent
            		if (getRewriteableTupleVariables(operator).size() == 0) {
            			return false;
            		} else {
            			return true;
            		}
            	} catch (XTCexception e) {
            		// Errors while inspecting the operator count as no match instead of aborting
            		// rule application.
            		return false;
            	}
  
            }       
        };
		       
        patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS,PatternNode.PATTERN_ONCE_OCCURRENCE, rightHandSidtePredicateMatcher);
        
        patternNodes = exposePatternNodes();
	}


	/** Isolate the rewrittable tuple variables. The rewritten tuple variables qualify 
	 *  in the categories 'cheap operator' and 'references only one tuple
	 *  variable'. The cheap operator category means that the operator producing
	 *  the tuple variable's tuples may not produce output not referenced
	 *  in the predicate. In this case rewriting would provide no speedup.
	 *  'references only one tuple variable' means that a tuple variable only
	 *  qualifies for rewriting to tuple generator, if it it referenced only
	 *  once in the predicate of the operator.
	 * 
	 * @param operator the operator
	 * @return A collection of tuple variables that can be rewritten into tuple generators
	 * @throws XTCexception after unexpected errors
	 */
	private ArrayList<QgmTupleVariable> getRewriteableTupleVariables(
			QgmSelectOp operator) throws XTCexception {
		ArrayList<QgmTupleVariable> rewriteableTupleVariables = new ArrayList<QgmTupleVariable>();
		
		QgmProjectionSpecification projectionSpec = operator.getProjectionSpecification();
		QgmSortingSpecification sortingSpec = operator.getSortingSpecification();
		QgmExpression predicate = operator.getPredicate();
		
		for (QgmTupleVariable var : operator.getTupleVariables()) {
			
			//non-dependent?
			if (!var.isDependent() && var.isFor()) {
					
				boolean cheapOperator = true;

				// A variable is not cheap if any predicate reference (not only its own) appears in
				// the projection or sorting spec, or matches one of its correlated operators.
				for (QgmTupleVariableRef ref : predicate.getTupleVariableRefs()) {
					
					//projection spec
					if (projectionSpec != null && projectionSpec.containsTupleVariable(
							ref.getTupleVariable().getId(), ref.getProjectionMask())) {
						cheapOperator = false;
						break;
					}
					
					//sorting spec
					if (sortingSpec != null)
						if (sortingSpec.containsTupVarRef(ref)) {
							cheapOperator = false;
							break;
						}

					//recursively all children output.containsTupleVariable
					ArrayList<QgmOperator> children = var.getCorrelatedOperators();
					if (children != null) {
						for (QgmOperator op : children) {
							if ((op instanceof QgmTupleVariableRef) && 
									((QgmTupleVariableRef) op).equals(
											ref.getTupleVariable().getId(), 
											ref.getProjectionMask())) {
					
								//there is an operator that depends on the tuple variable
								cheapOperator = false;
							}
						}
					}
				}

				// A variable referenced twice or more in the predicate is excluded, because only
				// one reference per variable can be replaced by a buffered input.
				int repetitions = 0;
   				for (QgmTupleVariableRef ref : predicate.getTupleVariableRefs())
					if (ref.getTupleVariable() == var)
						repetitions++;
				
				if (cheapOperator && repetitions == 1)  //TODO: repetitions == 1 const
					rewriteableTupleVariables.add(var);
			} 
		}
   
		return rewriteableTupleVariables;
	}
	
	
	/** Retrieve the list of the predefined input operators of a select operator.
	 *  The 'satisfy' condition in an existential quantified expression compares 
	 *  all possible tuple combinations against the predicate of the satisfy clause. 
	 *  Input with less cardinality than produced by the join operator can, thus,
	 *  be precomputed and buffered. The predicate is cloned, and the modified
	 *  copy is returned with the predefined input operators.
	 *
	 * @param context the context
	 * @param operator the operator
	 * @return predefined input operators of the original operator
	 * @throws XTCexception after unexpected errors
	 */
	public PredefinedInputOperators getPredefinedInputOperators(XTCxqueryContext context, QgmSelectOp operator) throws XTCexception {
		QgmExpression predicate = operator.getPredicate();
		// Works on a clone, so the operator's own predicate stays unchanged; the caller gets the
		// modified copy.
		predicate = (QgmExpression) predicate.clone(new CloningContext(), true);
		
		//initialize inputOperators and predefinedInputOperators array with tupleVariable count
		PalOperator[] predefinedInputOperators = 
			new PalOperator[operator.getTupleVariables().size()];
		// Both arrays are indexed by the input operator position of each tuple variable; entries
		// for variables that are not rewritten stay null.
		PalProjectOperator[] predefinedInputProjects = 
			new PalProjectOperator[operator.getTupleVariables().size()];
				
		//adding predefined input operators
		ArrayList<QgmTupleVariable> rewriteableTupleVariables = getRewriteableTupleVariables(operator);
		ArrayList<QgmTupleVariableRef> exprs = predicate.getTupleVariableRefs();
		// Ancestor sets are computed once for all references; the index j below must match the
		// order of exprs.
		ArrayList<HashSet<QgmOperator>> sets = ExpressionPushDownPattern.getAncestorsAsHashSets(exprs);
		for (int i = 0; i < rewriteableTupleVariables.size(); i++) {

			QgmTupleVariable var = rewriteableTupleVariables.get(i);
			QgmOperator lcaOperator = null;
			QgmTupleVariableRef tabRef = null;
			
			//find lca operator
			for (int j = 0; j < exprs.size(); j++) {
				QgmTupleVariableRef ref = exprs.get(j);
				// If a variable had more than one reference, the last one would win, but
				// getRewriteableTupleVariables admits only variables with exactly one reference.
				if (ref.getTupleVariable().getId() == var.getId()) {
					lcaOperator = ExpressionPushDownPattern.findBelowLcaOperator(ref, j, sets, false);
					tabRef = ref;
				}
			}
			
			// lca of input operator may not be null, because at least one input operator
			// must have a tuple variable ref
			if (lcaOperator == null)
				throw new XTCexception("No LCA operator found");						
			if (lcaOperator instanceof QgmTupleVariableRef) 
				throw new XTCexception("LCA operator may not be a tuple variable reference");
					
			// split the select op-graph at below-lca
			// and replace the reference by a tuple access operator		
			QgmTupleVariableRef newTabRef = 
				new QgmTupleVariableRef(tabRef.getTupleVariable(), tabRef.getProjectionMask());
			// The subtree below the lowest common ancestor is cut out and replaced by a plain
			// reference; the cut-out subtree becomes a projection column.
			lcaOperator.getParent().replaceChild(lcaOperator, newTabRef);

			// put the correct tuple access operator to the predicate
			ArrayList<PalExpression> expressions = new ArrayList<PalExpression>();
			PalTupleAccessOperator newAccess = new PalTupleAccessOperator(context, 0, tabRef.getProjectionMask(), 0, null);  //TODO
			// The original reference is now replaced by an access to column mask of the buffered
			// tuple.
			tabRef.getParent().replaceChild(tabRef, newAccess);

			// build projection Operator
			int columnCount = 1; // default tuple size
			// Example: if the input projection has 3 columns and the mask is 1, the list is
			// access(0), the lca subtree, access(2).
			QgmProjectionSpecification proj = var.getInput().getProjectionSpecification();
			if (proj != null) 
				columnCount = proj.getTupleSize(true);
						
			// create columnCount expressions needed for the projection list
			for(int k = 0; k < columnCount; k++) {
				if(k == tabRef.getProjectionMask())
					expressions.add((PalExpression) lcaOperator);
				else 
					expressions.add(new PalTupleAccessOperator(
							context, 0, k, 0, null));  //TODO
			}
					
			PalProjectOperator project = new PalProjectOperator(
					context, expressions, true);
			// The buffer is stored under the variable's input position, so the tuple generator
			// reads it instead of the original input.
			predefinedInputProjects[var.getInputOperatorPosition()] = project;
							
			// create the buffering operator for the projection operator
			PalInputBufferOperator newInputBuffer = new PalInputBufferOperator(
					context, project);
			predefinedInputOperators[var.getInputOperatorPosition()] = newInputBuffer;
		}
		
		return new PredefinedInputOperators(predefinedInputOperators, predefinedInputProjects, predicate);	
	}
	

    @Override
    public void transform(Match match) throws XTCexception {    	
    	// get the select operator
        QgmSelectOp operator = (QgmSelectOp) (match.getMatchNode().getHit().getHitMatchable());

    	//get the various members of the QgmSelectOp
    	QgmSortingSpecification sortingSpec = null;
   		QgmProjectionSpecification projectionSpec = null;
   		// The predicate value is fetched but not used; the predicate is read again inside
   		// getPredefinedInputOperators.
   		if (operator.hasPredicate()) {
   			operator.getPredicate();
   		}
   		if (operator.hasSortingSpecification()) {
   			sortingSpec = operator.getSortingSpecification();
  		}
   		if (operator.hasProjectionSpecification()) {
   			projectionSpec = operator.createAndGetProjectionSpecification();
  		}
              	
    	//get the tuple variable references
    	ArrayList<QgmTupleVariable> tupleVariables = operator.getTupleVariables();

   		//create the Pal(Sort)Project operator
   		PalAbstractOperator operatorStack = null;
    	
    	//sorting spec
    	boolean createdatleastonetuplegenerator = false;
    	// The order-by branch reads projectionSpec, so a sorting spec without a projection spec
    	// fails here.
    	if (sortingSpec != null) {
    		
    		//check, if order by can be pushed down. It can only be
    		//pushed down if all output columns are sorted over a
    		//tuple variable. Otherwise, it is necessary to read 
    		//from the input operators anyway.

    		//1. get tuple variables in output columns
    		ArrayList<QgmExpression> output = projectionSpec.getOutputExpressions();
    		ArrayList<QgmTupleVariable> outputVars = new ArrayList<QgmTupleVariable>();
    		boolean orderByUsed = true;
    		for (QgmExpression expr : output) {
    			for (QgmTupleVariableRef ref : expr.getTupleVariableRefs()) {
    				//2. if variable is in sorting spec, everthings fine, add variable to list
    				//   else return false
    				if (!sortingSpec.containsTupVarRef(ref)) {
    					orderByUsed = false;
    					break;
    				} else {
    					outputVars.add(ref.getTupleVariable());
    				}
    			}
    		}
    		
    		// Every output reference must be covered by the sorting spec. The break leaves only
    		// the inner loop, but once the flag is false it stays false.
    		if (orderByUsed) {
     			createdatleastonetuplegenerator = true;
    			//set all output vars to for in order to avoid
    			//materialization of input
    			for (QgmTupleVariable var : outputVars)
    				var.setQuantifier(QgmTupleVariable.Quantifier.FOR);
    			
    			//replace input with predefined input
    			PredefinedInputOperators pio = getPredefinedInputOperators(context, operator);
     			
   			
    			//create a eager select tuple generator
    			PalEagerSelectTupleGenerator palTupGen = new PalEagerSelectTupleGenerator(
    					context, tupleVariables, pio.predefinedOperators, pio.predefinedProjects);
   			
   				operator.addTupleGenerator(palTupGen);

   				operatorStack = palTupGen;
   				
    			if (pio.modifiedPredicate != null && operatorStack != null) {
    				//assemble the select operator
    				operatorStack = new PalSelectOperator(
    						context, pio.modifiedPredicate, operatorStack, palTupGen, true, tupleVariables);
    			}
    			
        		//order-by has reordered columns, so now there is no need for ddo
        		// assemble orderby
				operatorStack = new PalSortProjectOperator(
						context, sortingSpec, projectionSpec, operatorStack, palTupGen, true);				
        	}
    	}
    	
    	//if for-clause exists, add an eager select tuple generator
		boolean forClause = false;
		// Index 0 is skipped, so only the second and later tuple variables count. If the order-by
		// branch already ran, this branch is skipped.
		for (int i = 1; i < tupleVariables.size(); i++)
			if (tupleVariables.get(i).isFor()) {
				forClause = true;
				break;
			}

		if (forClause && !createdatleastonetuplegenerator) {
			createdatleastonetuplegenerator = true;
			PredefinedInputOperators pio = getPredefinedInputOperators(context, operator);
			
			
			//create a eager select tuple generator
			PalEagerSelectTupleGenerator palTupGen = new PalEagerSelectTupleGenerator(
					context, tupleVariables, pio.predefinedOperators, pio.predefinedProjects);			
			
   			operator.addTupleGenerator(palTupGen);

   			operatorStack = palTupGen;

   			if (pio.modifiedPredicate != null && operatorStack != null) {
    			//assemble the select operator
    			operatorStack = new PalSelectOperator(
    					context, pio.modifiedPredicate, operatorStack, palTupGen, true, tupleVariables);
   			}
    		
   			if (projectionSpec != null) {
    			//assemble the project operator
   				operatorStack = new PalProjectOperator(
   						context, projectionSpec, operatorStack, palTupGen, true);
   			}
		}
	    
		//if no tuple generator has been created so far, create one over the input
		if (!createdatleastonetuplegenerator) {
	    	// If there are no tuple variables, pio stays null and is still dereferenced below.
	    	PredefinedInputOperators pio = null;
			PalAbstractTupleGenerator palTupGen = null;
			boolean isEager = false;
			//create the select tuple generator
			if (tupleVariables.size() == 1) {
				//only one tuple variable -> materialize input
				pio = getPredefinedInputOperators(context, operator);
		    	// With a single variable the input is materialized eagerly. With several, a lazy
		    	// generator is used, and isEager stays false for the operators built on top of it.
		    	palTupGen = new PalEagerSelectTupleGenerator(
		    			context, tupleVariables, 
		    			pio.predefinedOperators,
		    			pio.predefinedProjects);
		    	isEager = true;
			} else if (tupleVariables.isEmpty()) {
				//do nothing
			} else {
				//more tuple variables -> no materialization necessary
				pio = getPredefinedInputOperators(context, operator);
		    	palTupGen = new PalLazySelectTupleGenerator(
		    			context, tupleVariables, 
		    			pio.predefinedOperators,
		    			pio.predefinedProjects);
			}
			// add the tuple generator to the operator
			operator.addTupleGenerator(palTupGen);
			operatorStack = palTupGen;

			// select if modified predicate exists
			if (pio.modifiedPredicate != null && operatorStack != null) {
	   			// create the select operator
	   			operatorStack = new PalSelectOperator(
	   					context, pio.modifiedPredicate, operatorStack, palTupGen, isEager, tupleVariables);
			}
			
			//if order by cannot be pushed down create project sort operator
			//if there is no order by add only a project operator
			if (sortingSpec != null && operatorStack != null) {
				// assemble orderBy
				operatorStack = new PalSortProjectOperator(
						context, sortingSpec, projectionSpec, operatorStack, palTupGen, isEager);	
			} else if (projectionSpec != null) {
				operatorStack = new PalProjectOperator(
						context, projectionSpec, operatorStack, palTupGen, isEager);
			}
		}
    	
    	//add output sorting and ddo if necessary
    	//output sorting of the select op
    	if (projectionSpec != null && (projectionSpec.getContextSize() ||
    			projectionSpec.getContextPosition() ||
    			projectionSpec.getDistinctDocOrder())) 
    	{
	        // Wrapped last so context size, position and document order are computed on the final
	        // output. Like the ordering check below, it applies only when a projection spec
	        // exists.
	        operatorStack = new PalDdoCpCsOperator(
	        		context, projectionSpec, operatorStack);
		}

    	
		if (projectionSpec != null && projectionSpec.hasOutputOrdering())
			operatorStack = new PalTupleSortOperator(
					context, operatorStack, projectionSpec.getOutputOrdering());

    	//check plan
        if (operatorStack != null) {
        	// The plan is registered under this class's simple name.
        	operator.addPlan(operatorStack, this.getClass().getSimpleName());
        } else {
        	throw new XTCexception(
        			"SelectTransformationPattern [transform] could not transform select");
        }
    }
    
    /** Predefined Input operators of the join contain buffered input
     *  that was generated from the dependent tuple variable. Using
     *  this operators the dependent tuple variable has only to
     *  scanned once as input of an independent variable.
     * 
     */
    private class PredefinedInputOperators {
    	/**
    	 * Arrays are indexed by input operator position; a null entry means that input is read
    	 * unchanged.
    	 */
    	PalOperator[] predefinedOperators;
    	PalProjectOperator[] predefinedProjects;
    	QgmExpression modifiedPredicate;
    	
    	public PredefinedInputOperators( 
    			PalOperator[] predefinedOperators, 
    			PalProjectOperator[] predefinedProjects,
    			QgmExpression modifiedPredicate) {
    		
    		this.predefinedProjects = predefinedProjects;
    		this.predefinedOperators = predefinedOperators;
    		this.modifiedPredicate = modifiedPredicate;
    	}
    }
   
}
