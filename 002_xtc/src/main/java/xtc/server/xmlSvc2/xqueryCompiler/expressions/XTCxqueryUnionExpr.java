package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * XQuery union expression.
 * An instance of this class is returned as the result of
 * parsing union expressions and sequences like (expr, expr, expr).
 * This class implements XTCxqueryExpression.
 */

public class XTCxqueryUnionExpr extends XTCxqueryBinaryExpr
	implements XTCxqueryExpression {

    /**
     * Constructs a union expression.
     */

    public XTCxqueryUnionExpr() {
		super("union");
    }

    /**
     * Constructs a union expression from already translated operands.
     *
     * @param qgmOperands the translated operands
     */

    public XTCxqueryUnionExpr(ArrayList<QgmOperator> qgmOperands) {
		// The operands are already translated, so the flag is set at once and each operand is
		// re-parented to this union.
		super("union");
		translatedToQgm = true;
    	this.qgmOperands = qgmOperands;
		for (QgmOperator qgmop : this.qgmOperands) {
    		qgmop.setParent(this);
    	}
    }

    /**
     * {@inheritDoc}
     */

	@Override
    public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XTCexception {
		// The type is computed once and then reused.
		if (staticType != null) {
			return staticType;
		}
		
		// The operand types are computed only so their checks and errors happen. The results are
		// discarded.
		for (XTCxqueryExpression operand : operands) {
			operand.getStaticType(ctx);
		}
		
		// The union type is fixed, whatever the operand types are.
		staticType = new XTCxquerySequenceType(new XTCxqueryItemType(52), 3); 

		return staticType;
    }


	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator housingOperator) throws XTCexception {
		translatedToQgm = true;
		// not as a source for iteration
		if (housingOperator == null) {
			// qgmOperands is reset to an empty list here. The operands are attached as tuple
			// variables of the set operator instead.
			qgmOperands = new ArrayList<QgmOperator>(operands.size());
			
			QgmSetOp set = new QgmSetOp(context, QgmSetOp.SetMode.UNION);
			
			QgmOperator _qgmOperand;
			for (XTCxqueryExpression operand : operands) {
				// Each operand is translated on its own and then bound to the set operator as a
				// LET variable.
				_qgmOperand = operand.translateToQgm(context, null);
				// An operand that returns the set operator itself is not bound to it.
				if (_qgmOperand != set) {
					QgmTupleVariable tupVar = new QgmTupleVariable(context.getTupVarId(), "fs:dot", set, _qgmOperand, QgmTupleVariable.Quantifier.LET);
					set.addTupleVar(tupVar);
				}
			}
			return set;
		}
		
		// as a source for iteration
		QgmOperator inputOp = translateToQgm(context, null);
		// Unlike the range expression, the binding here is always LET, whatever quantifier the
		// context would give.
		QgmTupleVariable tupVar = new QgmTupleVariable(context.getTupVarId(), "fs:dot", housingOperator, inputOp, QgmTupleVariable.Quantifier.LET);
		housingOperator.addTupleVar(tupVar);
		return new QgmTupleVariableRef(tupVar);
	}
    
    /**
     * {@inheritDoc}
     */

	protected String getAcronym() {
		return "F";
    }
    
}
