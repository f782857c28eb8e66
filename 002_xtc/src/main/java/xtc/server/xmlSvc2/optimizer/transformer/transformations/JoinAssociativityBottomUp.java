package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Bottom-Up join associativity transformation.
 * This transformation only applies commuting join elements, thus
 * implementations have to care about the necessary join method!
 */
public final  class JoinAssociativityBottomUp implements Transformation {
	
	/*Flag for system-print debugging output.*/
  private static final boolean DEBUG = false;
	
	/**
	 * Applies join associativity on the given plan.
	 * @param plan The plan to apply join associativity on.
	 * @param context The context the query is compiled in. 
	 * @return The reordered plan as copy, null if it cannot be reordered.
	 */
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {
		// A null plan yields null, the same result as a plan that does not match the pattern.
		if(plan == null){
			return null;
		}
		if(plan instanceof StructuralJoin){//look for pattern
			if(plan.getChildren().size() == 2){
				// The plan is cloned here and cloned again below, so the caller's plan is never
				// rewired; only the copies are changed.
				StructuralJoin join = (StructuralJoin)plan.clone();
				// Plans with axis value 1 are never reordered.
				if(join.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP){
					return null;
				}
				// The pattern is a join whose right child is itself a join: upper(up, doc(A, B))
				// becomes doc(upper(up, A), B).
				if(join.getChildren().get(1) instanceof StructuralJoin){//pattern found
					StructuralJoin upperJoin = (StructuralJoin)join.clone();
					Plan up          = upperJoin.getChildren().get(0); //relevant for dissection
					StructuralJoin doc       = (StructuralJoin)upperJoin.getChildren().get(1);
					
					//no join order for doc nav and doc root access
	        if(doc.getImplementation().getType() == Implementation.Type.NAVIGATION
	            && doc.getChildren().get(1).getImplementation().getOperatorType() == PhysicalOperator.DocumentRootAccess){
	          return null;
	        }
	        // A navigation upper join is never reordered, whatever the lower join is.
	        if(upperJoin.getImplementation().getType() == Implementation.Type.NAVIGATION){
	          return null;
	        }
	        
					//wildcard so we disallow reordering
					if(TranslatorHelp.checkForWildcard(upperJoin) || TranslatorHelp.checkForWildcard(doc)){
						return null;
					}
					
					// check for inputMask
          //checkInputMask(outputA, outputB, isOuterA, isOuterB, joinA, joinB)
					if(			TransformationUtil.checkInputMask(true, false, false, true, doc, upperJoin) ||
							    TransformationUtil.checkInputMask(true, true,  false, true, doc, upperJoin) ||
							    TransformationUtil.checkInputMask(true, false, true,  false, doc, upperJoin) ){
					  // Input-mask combinations that adjustProjectionSpecifications would reject
					  // are filtered out here, before any children are rewired.
					  return null;
					}	
					
					
          // left child of upper join
          ArrayList<Plan> lower = new ArrayList<Plan>();
          // Each moved child gets its parent set to its new owner, so the parent links match the
          // child lists after the rotation.
          lower.add(up);
          up.setParent(upperJoin);
          
          
          // left child of doc join
          lower.add(doc.getChildren().get(0)); //A
          doc.getChildren().get(0).setParent(upperJoin);
          
          // Upper join now holds (up, A); doc has no parent until it becomes the new root below.
          upperJoin.setChildren(lower);
          doc.setParent(null);

		      // children of doc
		      ArrayList<Plan> docChildren = new ArrayList<Plan>();
		      docChildren.add(upperJoin);
		      upperJoin.setParent(doc);
		      // B stays on the right of doc, while the rebuilt upper join takes doc's left
		      // position.
		      docChildren.add(doc.getChildren().get(1));  // B
		      doc.getChildren().get(1).setParent(doc);
		      doc.setChildren(docChildren);
		      
		      // now we have to correct the projection specifications, i.e. the N-Tuples
          try {
            // The rewired tree is dropped when the masks give no supported order; returning null
            // means no copy is produced, so the rule cannot keep yielding new plans.
            adjustProjectionSpecifications(upperJoin, doc);
          } catch (XTCexception e) {
            /*
             * We return at this point to ensure we do not 
             * get into infinite loops
             */
            return null;
          }
          
          // set OrderFlags
          doc.setDDO(upperJoin.isDdo());
          // The distinct-document-order duty moves to the new root, doc, and is cleared on the
          // inner upper join.
          upperJoin.setDDO(false);
          
          // A NavTree root over a join on its left is rejected, even after the projections were
          // already rewritten on the copy.
          if(doc.getImplementation().getOperatorType() == PhysicalOperator.NavTree && doc.getChildren().get(0) instanceof StructuralJoin){
            return null;
          }
          return doc;
				}
			}
		}
		return null;
	}
	
	/**
	 * Corrects Projection Specifications in both joins
	 * @throws XTCexception if the input masks allow no supported join order
	 */
  private void adjustProjectionSpecifications(StructuralJoin up,
      StructuralJoin doc) throws XTCexception {
    // Branches are tested in order, so the first matching mask decides the handler; only three
    // mask combinations are rewritten, all others throw.
    if (TransformationUtil.checkInputMask(true, true, true, false, doc, up)) {
      FullJoinLeftSemi(up, doc);
    } else if (TransformationUtil.checkInputMask(true, true, false, true, doc, up)) {
      /*
       * A cross product will be produced, thus is not
       * an interesting join order
       */
      throw new XTCexception("Non interesting join order due to required cartesian product");
    } else if (TransformationUtil.checkInputMask(true, true, true, true, doc, up)) {
      /*
       * This is actually never an option
       */
      throw new XTCexception("Not supported yet!");
    } else if (TransformationUtil.checkInputMask(false, true, true, false, doc, up)) {
      RightSemiLeftSemi(up, doc);
    } else if (TransformationUtil.checkInputMask(false, true, false, true, doc, up)) {
      this.RightSemiRightSemi(up, doc);
    } else if (TransformationUtil.checkInputMask(false, true, true, true, doc, up)) {
      /*
       * Again, actually never an option
       */
      throw new XTCexception("Not supported yet!");
    } else if (TransformationUtil.checkInputMask(true, false, false, true, doc, up)) {
      /*
       * Not interesting, as it would generate an unneccessary
       * cartesian product
       */
      throw new XTCexception("Non interesting join order due to required cartesian product");
    } else if (TransformationUtil.checkInputMask(true, false, true, false, doc, up)) {
      /*
       * Not interesting, as it would generate an unneccessary
       * cartesian product
       */
      throw new XTCexception("Non interesting join order due to required cartesian product");
    } else if (TransformationUtil.checkInputMask(true, false, true, true, doc, up)) {
      /*
       * Not supported yet
       */
      throw new XTCexception("Not supported yet");
    } else {
      // Any mask combination not listed above is rejected too.
      throw new XTCexception("Not supported yet");
    }
  }

  /**
   * Upper join keeps only input A; doc returns both inputs. Output refs to up's first tuple
   * variable are dropped, and the remaining masks shift down by the number dropped plus one.
   * Example: 4 outputs with 1 dropped leaves 3, each mask lowered by 2.
   */
  private void FullJoinLeftSemi(StructuralJoin up, StructuralJoin doc) throws XTCexception {
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, false);
    
    doc.setReturns(StructuralJoin.InputType.A, true);
    doc.setReturns(StructuralJoin.InputType.B, true);
    
    QgmProjectionSpecification orgPS = (QgmProjectionSpecification)up.getProjectionSpecification().clone(new CloningContext(), false);
    
    QgmTupleVariable tv = up.getTupleVariables().get(0);
    
    int size = up.getProjectionSpecification().getOutputExpressions().size();
    // Filters out references to tv by identity, not by equality.
    ArrayList<QgmExpression> outputElements = correctProjectionList(up, tv);
    int differenz = size - outputElements.size();
    for(int i = 0; i < outputElements.size(); i++){
      QgmExpression qe = outputElements.get(i);
      QgmTupleVariableRef tvRef = (QgmTupleVariableRef)qe.getExpression();
      tvRef.setProjectionMask(tvRef.getProjectionMask()-(differenz+1));
    }
    // now we have to "correct" the proj spec...
    up.setOutputExpressions(outputElements);
    
    // now to the "doc" join spec
    ArrayList<QgmExpression> docOutputExpr = TransformationUtil.invertOutputExpression(doc.getOutputExpressions());
    ArrayList<QgmExpression> docOutputExpr2 = new ArrayList<QgmExpression>();
    
    // Doc keeps only as many inverted outputs as the upper join had before filtering; this assumes
    // doc has at least that many outputs, otherwise get throws.
    for(int i = 0; i < orgPS.getOutputExpressions().size(); i++){
      docOutputExpr2.add(docOutputExpr.get(i));
    }
    
    doc.setOutputExpressions(docOutputExpr2);
    QgmProjectionSpecification proj = doc.getProjectionSpecification();
    // The position attribute and distinct-doc-order setting of the former top projection carry
    // over to doc, which is now the root.
    proj.setPosAttribute(orgPS.hasPosAttribute());
    proj.setDistinctDocOrder(orgPS.getDistinctDocOrder());
  }
  
  private void RightSemiLeftSemi(StructuralJoin up, StructuralJoin doc) throws XTCexception {
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, false);
    
    doc.setReturns(StructuralJoin.InputType.A, false);
    doc.setReturns(StructuralJoin.InputType.B, true);
  
    // Both semi-join cases set root-to-leaf order on the upper join before its outputs are
    // inverted in correctProjection.
    up.setRootToLeafOrder(true);
    correctProjection(up, doc);   
  }
  
  private void RightSemiRightSemi(StructuralJoin up, StructuralJoin doc) throws XTCexception {
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, true);    
    doc.setReturns(StructuralJoin.InputType.A, false);
    doc.setReturns(StructuralJoin.InputType.B, true);
    
    up.setRootToLeafOrder(true);
    correctProjection(up, doc);    
  }
    
  private void correctProjection(StructuralJoin up, StructuralJoin doc) throws XTCexception{
    // List of Projection expressions for the JOIN operation
    // This should lead first to the preceeding list of projection expressions
    // due to possible increase of existing projection masks
    QgmProjectionSpecification docProjSpec = (QgmProjectionSpecification)doc.getProjectionSpecification().clone(new CloningContext(), true);
    QgmProjectionSpecification upProjSpec  = (QgmProjectionSpecification)up.getProjectionSpecification().clone(new CloningContext(), true);
    
    // Doc's new outputs are copies of its first output expression, one per upper-join output, with
    // that output's mask raised by one.
    ArrayList<QgmExpression> tmp = copyAndIncreaseProjectionMask(doc, upProjSpec, 0,1);
    doc.setOutputExpressions(tmp);
    
    ArrayList<QgmExpression> tmp1 = copyAndIncreaseProjectionMask(doc, docProjSpec, 0, 1);
    
    // Doc's former outputs, each mask raised by one, are appended after the upper join's own
    // outputs and then inverted as a whole.
    up.getOutputExpressions().addAll(tmp1);
    
    // correct projection masks
    up.setOutputExpressions(TransformationUtil.invertOutputExpression(up.getOutputExpressions()));
    
    // now correct direction of docJoin
    Plan doc1 = up.getChildren().get(1);
    // If the upper join's right child is a join in root-to-leaf order, its outputs are inverted
    // and the flag is cleared, so the flip happens at most once.
    if(doc1 instanceof StructuralJoin){
      StructuralJoin doc2 = (StructuralJoin)doc1;
      if(doc2.getRootLeafOrder()){
        doc2.setOutputExpressions(
            TransformationUtil.invertOutputExpression(doc2.getOutputExpressions()));
        doc2.setRootToLeafOrder(false);
      }
    }
    
  }
  
  /**
   * Returns one clone of doc's output at sourcePos for each output of source, with the mask set to
   * that source mask plus diff. An empty source gives an empty list.
   */
  private ArrayList<QgmExpression> copyAndIncreaseProjectionMask(StructuralJoin doc, QgmProjectionSpecification source, int sourcePos, int diff) throws XTCexception{
    ArrayList<QgmExpression> ausgabe = new ArrayList<QgmExpression>();
    
    for(QgmExpression qe: source.getOutputExpressions()){
      QgmTupleVariableRef tvRef = (QgmTupleVariableRef)qe.getExpression();

      QgmExpression tmpQe = (QgmExpression)doc.getProjectionSpecification().getOutputExpressions().get(sourcePos).clone(new CloningContext(), true);
      QgmTupleVariableRef varRef = (QgmTupleVariableRef)tmpQe.getExpression();
      
      varRef.setProjectionMask(tvRef.getProjectionMask()+diff);
      ausgabe.add(tmpQe);
    }    
    return ausgabe;
  }
  
  /**
   * Keeps the output expressions of join whose tuple variable is not var, in their original order;
   * every output must wrap a tuple variable reference, or the cast fails.
   */
  private ArrayList<QgmExpression> correctProjectionList(StructuralJoin join, QgmTupleVariable var){
    ArrayList<QgmExpression> list = new ArrayList<QgmExpression>();
    
    for(QgmExpression qe: join.getOutputExpressions()){
      QgmTupleVariableRef tvRef = (QgmTupleVariableRef)qe.getExpression();
      if(tvRef.getTupleVariable()!=var){
        list.add(qe);
      }
    }
    return list;
  }
	
}
