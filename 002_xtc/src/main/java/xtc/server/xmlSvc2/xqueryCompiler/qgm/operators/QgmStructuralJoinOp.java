/*
 * Defines a select operator that marks structural joins: both constructors defer to QgmSelectOp
 * and only change the type tag to "struct_join". hasTwigAxis reads the join predicate as an axis
 * predicate and reports whether its axis is a child, descendant or attribute step. isEqual narrows
 * the base comparison to other structural joins.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class QgmStructuralJoinOp extends QgmSelectOp implements QgmOperator{

	public QgmStructuralJoinOp(QgmTranslationContext qgmTranslationCtx){
		super(qgmTranslationCtx);
		
		this.type = "struct_join";
	}
	
	public QgmStructuralJoinOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec,  QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput){
		super(tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
		
		this.type = "struct_join";
	}
	
	/**
	 * Returns false when reading the predicate throws XTCexception; a predicate expression of
	 * another class instead fails the cast with ClassCastException, which is not caught.
	 */
	public boolean hasTwigAxis(){
		
		try{
			QgmAxisPredicate ax = (QgmAxisPredicate)this.getPredicate().getExpression();
			
			// axis codes 0, 4 and 1 count as twig axes
			if(ax.getAxis() == XTCxqueryAxisStep.CHILD_STEP ||
					ax.getAxis() == XTCxqueryAxisStep.DESCENDANT_STEP ||
					ax.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP)
			
				return true;
		}catch(XTCexception e){
			return false;
		}
		
		return false;
	}
	
	/***************************************************************************
	 * Implementation of Matchable Interface
	 **************************************************************************/
	
	public boolean isEqual(Matchable obj) throws XTCexception {
		
		// instanceof is false for null, so a null argument returns false.
		if(!(obj instanceof QgmStructuralJoinOp))
			return false;
	
		QgmStructuralJoinOp s = (QgmStructuralJoinOp)obj;
		
		// The type check compares the tags as strings before deferring to the select operator's
		// comparison.
		return this.type.equals(s.type) && super.isEqual(s);
	}
}
