/*
 * Logical conjunction node that keeps its operands in one of two inherited lists. The source
 * expressions live in operands before QGM translation, and the operators live in qgmOperands after
 * it; translatedToQgm records which list the constructor filled. Type analysis walks operands,
 * while cloning and evaluation walk qgmOperands. That split means each method only works on an
 * instance built in the matching form.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryAndExpr extends XTCxqueryBinaryExpr implements 
		XTCxqueryExpression {
	
	public XTCxqueryAndExpr(){
		super("and");
	}
	
	public XTCxqueryAndExpr(ArrayList<QgmOperator> operands){
		super("and", operands);
	}
	
	@Override
	public Matchable clone(CloningContext cloneContext, boolean b) throws XTCexception {
		// Each entry of qgmOperands is cloned with the same context and flag, in order. The copy
		// is built through the list constructor, so the source-level operands list is not carried
		// over.
		ArrayList<QgmOperator> qgmOperandsCopy = new ArrayList<QgmOperator>(qgmOperands.size());
		for (QgmOperator operand : qgmOperands){
			qgmOperandsCopy.add((QgmOperator)operand.clone(cloneContext, b));			
		}
		return new XTCxqueryAndExpr(qgmOperandsCopy);
	}	
	

	/**
	 * Builds the untranslated form and sets both children's parent to this node, so upward
	 * navigation from an operand reaches the conjunction.
	 */
	public XTCxqueryAndExpr(XTCxqueryExpression operand1, XTCxqueryExpression operand2) {
		super("and");
		translatedToQgm = false;
		operands = new ArrayList<XTCxqueryExpression>(2);
		operands.add(operand1);
		operands.add(operand2);
		operand1.setParent(this);
		operand2.setParent(this);
	}
	
	/**
	 * Builds the translated form. Its operands are QGM operators, so translatedToQgm starts as
	 * true.
	 */
	public XTCxqueryAndExpr(QgmOperator operand1, QgmOperator operand2) {
		super("and");
		translatedToQgm = true;
		qgmOperands = new ArrayList<QgmOperator>(2);
		qgmOperands.add(operand1);
		qgmOperands.add(operand2);
		operand1.setParent(this);
		operand2.setParent(this);
	}
	
	/**
	 * Only the source-level list is changed; qgmOperands keeps its entries.
	 */
	public void removeOperand(XTCxqueryExpression operand){
		if (operands.contains(operand)){
			operands.remove(operand);
		}
	}
	public int getNoOfOperands(){
		return operands.size();
	}
	
	/**
	 * An empty operands list makes get(0) throw IndexOutOfBoundsException.
	 */
	public XTCxqueryExpression getFirstOperand(){
		return operands.get(0);
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		// The type is cached after the first call, so later calls skip the operand walk. Each
		// operand is still typed for its own checks and diagnostics, but its result is ignored:
		// the conjunction is always item type 12.
		if (staticType != null){
			return staticType;
		}
		
		for (XTCxqueryExpression operand : operands){
			operand.getStaticType(context);
		}
		
		staticType = new XTCxqueryItemType(12);
		return staticType;
	}

	
	@Override
	public boolean isBooleanExpression(){
		return true;
	}
	
	@Override
	protected String getAcronym() {
		return "V";
	}

	/**
	 * evaluates the conjunction, stopping at the first operand that is false
	 * @param tuple
	 * @throws XTCexception 
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XTCexception {
		// Short-circuit: with operands [false, X], X is never evaluated and false is returned. An
		// empty qgmOperands list yields true. Every operand must be a PalExpression, or the cast
		// fails.
		for(QgmOperator operand : qgmOperands){
			if(!((PalExpression)(operand)).evaluate(context, tuple).booleanValue()){
				return new PalBoolean(false);
			}
		}
		return new PalBoolean(true);
	}
}
