package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAncestorNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAttributeNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalChildNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalDescendantNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalFollowingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalFollowingSiblingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalParentNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalPrecedingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalSelfNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/***
* transform a QgmAccecssOperator to a navigation plan
* 
* <h1>Details</h1>
* 
* <p>
* Pattern (from external view)<br>
* <code>
*	QgmAccessOp
*		NodeAccess : true
* </code>
* </p>
* 
*/
public class NodeAccessNavigationTransformation extends AbstractPattern implements Pattern {

	
	// the manager root context
	private XTCxqueryContext context = null;
	
	/**
	 * 
	 * @param cntx
	 */
	public NodeAccessNavigationTransformation(XTCxqueryContext cntx) {
		// The context is kept for every PAL operator built in transform; nothing in this class
		// checks it for null.
		context = cntx;
		
		// define the matcher
		ProgrammedMatcher pm = new ProgrammedMatcher () {
			// Only operators flagged as node access match, so transform never sees a sequence
			// access from this pattern.
			public boolean match(PatternNodeHit hit)
			{
				// QgmAccessOp root
				QgmAccessOp root = (QgmAccessOp) hit.getHitMatchable();
				
				// is a node access? -> e.g. $x/a/b/c
				if(!root.isNodeAccess())
					return false;
				
			    return true;
			}
			 
		};
		
		// init the pattern itself               
		patternRoot = new PatternNode ("QgmAccessOp",null, 1, 1,pm); 
		
		// expose the list of all pattern nodes given a root node
		patternNodes = exposePatternNodes ();
	
	}
	
	/**
	 * do the transformation
	 * @param m
	 * @throws XTCexception
	 */
	public void transform(Match m) throws XTCexception {
		
		//-- get QgmAccessOp
		QgmAccessOp root = (QgmAccessOp) m.getMatchNode().getHit().getHitMatchable();
		
		//-- determine QgmPredicate
		QgmExpression qgmPredicate = null;
		
		//-- determine QgmProjectionSpecification
		QgmProjectionSpecification projectionSpecification = null;
		
		// check predicate for we have a node access
		if(root.hasPredicate()) {
			//-- get QgmPredicate from operator
			qgmPredicate = root.getPredicate();
		}
		
		// check sort specification
		if(root.hasSortingSpecification()) {
			// Sorting on a node access is rejected outright rather than ignored, so a sorted
			// access fails the whole transformation instead of producing an unsorted plan.
			throw new XTCexception("AccessTransformationPattern [transform] "
					+"Sorting not allowed on access operator");
		}
		
		// check projection specification
		if(root.hasProjectionSpecification()) {
			//-- create a ProjectionSpecification
			projectionSpecification = root.createAndGetProjectionSpecification();
		}
		
		// process this access depending on the type
		
		if(root.isNodeAccess()) {
			// transform this access to a navigational plan
			// ----------------------------------------------------------------
			
			PalAbstractAccessOperator oss = null; 
			
			// axis codes as delivered by QgmAccessOp.getAxis()
			if(root.getAxis() == XTCxqueryAxisStep.CHILD_STEP) {
				
				// child
				oss = new PalChildNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.SELF_STEP) {
				
				// self
				oss = new PalSelfNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.PARENT_STEP) {
				
				// Axis 7 maps to the parent operator; the numeric codes are compared directly, so
				// any renumbering in QgmAccessOp silently changes which operator is built.
				oss = new PalParentNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP) {
				
				// Axis 5 maps to the following-sibling operator.
				oss = new PalFollowingSiblingNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP) {
				
				// Axes 10 and 11 share the ancestor operator and differ only in the boolean flag,
				// true for 10 and false for 11.
				oss = new PalAncestorNavigationalOperator(context, root, true);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.ANCESTOR_STEP) {
				
				oss = new PalAncestorNavigationalOperator(context, root, false);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.PRECEDING_SIBLING_STEP) {
				
				// Axis 8 maps to the preceding operator, the same class that axis 9 uses further
				// down.
				oss = new PalPrecedingNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
				
				// this access operates on a single node
				// it either returns a match or not, 
				// but it will not lead to a growing tuple
				
				oss = new PalAttributeNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP) {
	
				// Axes 3 and 4 share the descendant operator and differ only in the flag, true for
				// 3 and false for 4.
				oss = new PalDescendantNavigationalOperator(context, root, true);
							
			} else if(root.getAxis() == XTCxqueryAxisStep.DESCENDANT_STEP) {
				
				
				oss = new PalDescendantNavigationalOperator(context, root, false);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.FOLLOWING_STEP) {
				
				// Axis 6 maps to the following operator.
				oss = new PalFollowingNavigationalOperator(context, root);
				
			} else if(root.getAxis() == XTCxqueryAxisStep.PRECEDING_STEP) {
				
				// axis 9 is served by the preceding operator as well
				oss = new PalPrecedingNavigationalOperator(context, root);
				
			} else {
				// Any axis code outside 0 to 11 ends here, so a new axis needs its own branch
				// above.
				throw new XTCexception("AccessTransformationPattern [transform] "
						+ "unsupported axis : "+ (root.getAxis()));
			}
			
			// create results 
			// ----------------------------------------------------------------
	
			PalAbstractOperator rootAccessPlan = oss;
			
			// check predicate for we have a node access
			if(qgmPredicate != null && rootAccessPlan!=null) {
	
				// The select wraps the access plan, and the raw navigation operator is passed
				// alongside it as a separate argument.
				rootAccessPlan = new PalSelectOperator(this.context, 
						qgmPredicate,
						rootAccessPlan, 
						oss, 
						true);
			}
			
			// check projection specification
			if(projectionSpecification != null) {
				// A projection is added only when there are output expressions; an empty list
				// keeps the plan as it is, though ordering may still be wrapped below.
				if(projectionSpecification.getOutputExpressions().size() >0){
					// wrap into a projection
					rootAccessPlan = 
						new PalProjectOperator(this.context, 
								projectionSpecification, 
								rootAccessPlan, 
								oss, 
								true);
				}
			
				// check for node semantics orderings
				if(projectionSpecification.getContextSize() ||
					projectionSpecification.getContextPosition() ||
					projectionSpecification.getDistinctDocOrder()) {
					// This wrapping comes last, so it sees the projected or selected result, and
					// it receives the reverse-axis flag so ordering can account for reverse axes.
					rootAccessPlan = new PalDdoCpCsOperator(context, 
							projectionSpecification, 
							rootAccessPlan, 
							root.isReverseAxis());
				}
			}
			
			
			// Every axis branch either sets oss or throws, so the else below is reached only if a
			// constructor yields null.
			if(rootAccessPlan!=null){
				// store resulting access tree
				root.addPlan(rootAccessPlan, this.getClass().getSimpleName());
		
			} else {
				// This message names the select pattern although it is raised by the node access
				// transformation.
				throw new XTCexception("SelectTransformationPattern [transform] "
						+ "could not transform select");
			}

		} else {
			// Unreachable through the matcher, which only accepts node access, but kept for direct
			// calls to transform.
			throw new XTCexception("AcecssTransformationPattern [transform] "
					+ "unsupported access type " + root.toXmlString(""));
		}
		
	}
}
