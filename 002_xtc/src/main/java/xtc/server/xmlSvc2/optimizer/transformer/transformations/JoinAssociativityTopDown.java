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
 * Top-Down join associativity transformation.
 * This transformation only applies commuting join elements, thus
 * implementations have to care about the necessary join method!
 */
public final  class JoinAssociativityTopDown implements Transformation {
	
	/* Flag for system-print debugging output. */
  private static final boolean DEBUG = true;
	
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
        // Joins marked for mapping to navigation are left as they are; this is checked before any
        // clone is made.
        if(((StructuralJoin)plan).isMapToNavigation()){
          return null;
        }
				// Only the clones are rewired, so the input plan stays unchanged.
				StructuralJoin join = (StructuralJoin)plan.clone();
				// Plans with axis value 1 are never reordered.
				if(join.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP){
					return null;
				}
				// The pattern is upper(up, doc(A, B)), rotated into doc(upper(up, A), B).
				if(join.getChildren().get(1) instanceof StructuralJoin){//pattern found				  
					
          StructuralJoin upperJoin = (StructuralJoin)join.clone();
					Plan up          = upperJoin.getChildren().get(0); //relevant for dissection					
					StructuralJoin doc       = (StructuralJoin)upperJoin.getChildren().get(1);


					//wildcard so we disallow reordering
					if(TranslatorHelp.checkForWildcard(upperJoin) || TranslatorHelp.checkForWildcard(doc)){
						return null;
					}
					
					// no join order for doc nav and doc root access
	        if(doc.getImplementation().getType() == Implementation.Type.NAVIGATION
	            && doc.getChildren().get(1).getImplementation().getOperatorType() == PhysicalOperator.DocumentRootAccess){
	          return null;
	        }
	        
					// check for inputMask
          //checkInputMask(outputA, outputB, isOuterA, isOuterB, joinA, joinB)
	        if(	TransformationUtil.checkInputMask(true, false, false, true, doc, upperJoin) ||
              TransformationUtil.checkInputMask(true, true,  false, true, doc, upperJoin) ||
              TransformationUtil.checkInputMask(true, true,  true,  true, doc, upperJoin) ||
              TransformationUtil.checkInputMask(true, false, true,  false, doc, upperJoin) ){
            // Unlike the bottom-up rule, this rule also rejects the mask with outputs and outer
            // flags all set, and it does not reject navigation upper joins.
            return null;
          }

	        // The flag is read before rewiring, while the upper join's children are still up and
	        // doc; it then changes the mask offsets in correctProjection.
	        boolean toLeafToRoot = false;
	        
					// both children of the upper join are joins
	        if(upperJoin.getChildren().get(0) instanceof StructuralJoin && upperJoin.getChildren().get(1) instanceof StructuralJoin){
	          toLeafToRoot = true;
	        }
					
          // left child of upper join
          ArrayList<Plan> lower = new ArrayList<Plan>();
          lower.add(up);
          up.setParent(upperJoin);
          
          // left child of doc join
          lower.add(doc.getChildren().get(0)); //A
          // Moved children get their parent set to match the new child lists.
          doc.getChildren().get(0).setParent(upperJoin);
          
          upperJoin.setChildren(lower);
          
		      // children of doc
		      ArrayList<Plan> docChildren = new ArrayList<Plan>();
		      docChildren.add(upperJoin);
		      upperJoin.setParent(doc);
		      docChildren.add(doc.getChildren().get(1));  // B
		      doc.getChildren().get(1).setParent(doc);
		      // Unlike the bottom-up rule, doc's parent link is not cleared before doc is returned
		      // as the new root.
		      doc.setChildren(docChildren);
		      
		      // now we have to correct the projection specifications, i.e. the N-Tuples
          try {
            // Unsupported mask combinations drop the rewired copy and return null, so no new plan
            // is produced.
            adjustProjectionSpecifications(upperJoin, doc, toLeafToRoot);
          } catch (XTCexception e) {
            /*
             * We return at this point to ensure we do not 
             * get into infinite loops
             */
            return null;
          }
          
          // set OrderFlags
          doc.setDDO(upperJoin.isDdo());
          // The distinct-document-order flag moves to the new root and is cleared on the inner
          // join.
          upperJoin.setDDO(false);
          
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
      StructuralJoin doc, boolean toLeafToRoot) throws XTCexception {
    // The first matching mask wins; only three combinations are rewritten and all others throw.
    if (TransformationUtil.checkInputMask(true, true, true, false, doc, up)) {
      FullJoinLeftSemi(up, doc, toLeafToRoot);
    } else if (TransformationUtil.checkInputMask(true, true, false, true, doc, up)) {
      /*
       * A cross product will be produced, thus is not
       * an interesting join order
       */
      throw new XTCexception("Non-interesting join order due to required cartesian product");
    } else if (TransformationUtil.checkInputMask(true, true, true, true, doc, up)) {
      /*
       * This is actually never an option
       */
      throw new XTCexception("Not supported yet!");
    } else if (TransformationUtil.checkInputMask(false, true, true, false, doc, up)) {
      RightSemiLeftSemi(up, doc, toLeafToRoot);
    } else if (TransformationUtil.checkInputMask(false, true, false, true, doc, up)) {
      this.RightSemiRightSemi(up, doc, toLeafToRoot);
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
      throw new XTCexception("Non-interesting join order due to required cartesian product");
    } else if (TransformationUtil.checkInputMask(true, false, true, false, doc, up)) {
      /*
       * Not interesting, as it would generate an unneccessary
       * cartesian product
       */
      throw new XTCexception("Non-interesting join order due to required cartesian product");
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
   * The flag is accepted but not used here. Masks of the kept outputs drop by the removed count
   * plus one; for example, 5 outputs with 2 removed lowers each mask by 3.
   */
  private void FullJoinLeftSemi(StructuralJoin up, StructuralJoin doc, boolean toLeafToRoot) throws XTCexception {
    System.out.println("Full Join, Left Semi");
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, false);
    
    doc.setReturns(StructuralJoin.InputType.A, true);
    doc.setReturns(StructuralJoin.InputType.B, true);
    
    QgmProjectionSpecification orgPS = (QgmProjectionSpecification)up.getProjectionSpecification().clone(new CloningContext(), false);
    
    QgmTupleVariable tv = up.getTupleVariables().get(0);
    
    int size = up.getProjectionSpecification().getOutputExpressions().size();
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
    
    // Assumes doc has at least as many outputs as the upper join had before filtering.
    for(int i = 0; i < orgPS.getOutputExpressions().size(); i++){
      docOutputExpr2.add(docOutputExpr.get(i));
    }
    
    doc.setOutputExpressions(docOutputExpr2);
    QgmProjectionSpecification proj = doc.getProjectionSpecification();
    // The former top projection's position and distinct-doc-order settings move to the new root.
    proj.setPosAttribute(orgPS.hasPosAttribute());
    proj.setDistinctDocOrder(orgPS.getDistinctDocOrder());
  }
  
  private void RightSemiLeftSemi(StructuralJoin up, StructuralJoin doc, boolean toLeafToRoot) throws XTCexception {
    System.out.println("Right Semi, Left Semi");
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, false);
    
    doc.setReturns(StructuralJoin.InputType.A, false);
    doc.setReturns(StructuralJoin.InputType.B, true);
  
    // Root-to-leaf order is set on the upper join before its outputs are inverted in
    // correctProjection.
    up.setRootToLeafOrder(true);
    correctProjection(up, doc, toLeafToRoot);   
  }
  
  private void RightSemiRightSemi(StructuralJoin up, StructuralJoin doc, boolean toLeafToRoot) throws XTCexception {
    System.out.println("Right Semi, Right Semi");
    up.setReturns(StructuralJoin.InputType.A, true);
    up.setReturns(StructuralJoin.InputType.B, true);    
    doc.setReturns(StructuralJoin.InputType.A, false);
    doc.setReturns(StructuralJoin.InputType.B, true);
    
    up.setRootToLeafOrder(true);
    correctProjection(up, doc, toLeafToRoot);    
  }
    
  private void correctProjection(StructuralJoin up, StructuralJoin doc, boolean toLeafToRoot) throws XTCexception{
    // List of Projection expressions for the JOIN operation
    // This should lead first to the preceeding list of projection expressions
    // due to possible increase of existing projection masks
    QgmProjectionSpecification docProjSpec = (QgmProjectionSpecification)doc.getProjectionSpecification().clone(new CloningContext(), true);
    QgmProjectionSpecification upProjSpec  = (QgmProjectionSpecification)up.getProjectionSpecification().clone(new CloningContext(), true);
    
    ArrayList<QgmExpression> tmp = null;
    // When both children were joins, the offsets are 0 for doc's outputs and 2 for the appended
    // ones, instead of 1 and 1.
    if(!toLeafToRoot){
      tmp = copyAndIncreaseProjectionMask(doc, upProjSpec, 0,1);
    } else {
      tmp = copyAndIncreaseProjectionMask(doc, upProjSpec, 0,0);
    }
    doc.setOutputExpressions(tmp);
    
    ArrayList<QgmExpression> tmp1 = null;
    if(!toLeafToRoot){
      tmp1 = copyAndIncreaseProjectionMask(doc, docProjSpec, 0, 1);
    } else {
      tmp1 = copyAndIncreaseProjectionMask(doc, docProjSpec, 0, 2);
    }
    
    // Appended after the upper join's own outputs, then the whole list is inverted.
    up.getOutputExpressions().addAll(tmp1);
    
    // correct projection masks
    up.setOutputExpressions(TransformationUtil.invertOutputExpression(up.getOutputExpressions()));
    
    // now correct direction of docJoin
    Plan doc1 = up.getChildren().get(1);
    // A root-to-leaf right child join is inverted once and its flag is cleared.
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
   * One clone of doc's output at sourcePos for each source output, with the mask set to the source
   * mask plus diff; an empty source gives an empty list.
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
   * Filters by tuple-variable identity and keeps the original order.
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
