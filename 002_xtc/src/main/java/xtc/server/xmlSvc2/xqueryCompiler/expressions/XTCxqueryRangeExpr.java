/*
 * Models the XQuery range expression "a to b": it checks static types, translates into a query
 * graph and evaluates to a sequence of integers. translateToQgm is the only method here that fills
 * qgmOperands, and both evaluate and toXmlString read those entries by index, so translation must
 * run before either of them. When the range feeds an iteration, it is translated on its own and
 * then bound to a tuple variable on the housing operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * XQuery range expression [ to ].
 * An instance of this class is returned as the result of
 * parsing range expressions.
 * This class implements XTCxqueryExpression.
 */

public class XTCxqueryRangeExpr extends XTCxqueryBinaryExpr
	implements XTCxqueryExpression {

    /**
     * Constructs a range expression.
     */

    public XTCxqueryRangeExpr() {
		super("to");
    }

    /**
     * {@inheritDoc}
     */

	@Override
    public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XTCexception {
		// More than two operands raise an exception before any operand is typed.
		if (operands.size() > 2) {
			throw new XTCexception("XTCxqueryRangeExpr [getStaticTypes] To many operands for range expression.");
		}

		// The loop bound is 1, so this loop checks only the first operand's static type, which
		// must be an empty sequence or item type 11.
		for (int i = 0; i < 1; i++) {
			XTCxqueryType stype = operands.get(i).getStaticType(ctx);
			if ( !stype.isEmptySequenceType() && !stype.isItemType(11) ) {
				throw new XTCexception("XTCxqueryRangeExpr [getStaticTypes] Empty sequence or integer expected for operand on range expression.");
			}
		}
		
		// The declared result type is the same whatever the operand types are.
		return new XTCxquerySequenceType(new XTCxqueryItemType(11), 3);
    }

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator housingOperator) throws XTCexception {
		// Operands are not sorted or reduced here; each operand keeps its position, with index 0
		// as the lower bound and index 1 as the upper bound.
		translatedToQgm = true;
		// not as a source for iteration
		if (housingOperator == null) {
			// Without a housing operator, a new select operator hosts the operands: each one is
			// translated with that select as its housing, reparented to this expression and stored
			// in order.
			qgmOperands = new ArrayList<QgmOperator>(operands.size());
			
			QgmSelectOp sel = new QgmSelectOp(context);
			
			QgmOperator _qgmOperand;
			for (XTCxqueryExpression operand : operands) {
				_qgmOperand = operand.translateToQgm(context, sel);
				_qgmOperand.setParent(this);
				qgmOperands.add(_qgmOperand);
			}
			// Registering this expression as the select's output expression makes it the value the
			// select projects.
			sel.createAndGetProjectionSpecification().addOutputExpression(this);
			return sel;
		}
		
		// as a source for iteration
		QgmOperator inputOp = translateToQgm(context, null);
		// With a housing operator, the standalone translation above is bound to a new tuple
		// variable named fs:dot using the context's quantifier. The caller then receives a
		// reference to that variable.
		QgmTupleVariable.Quantifier qun = context.calculateQuantifier();
		QgmTupleVariable tupVar = new QgmTupleVariable(context.getTupVarId(), "fs:dot", housingOperator, inputOp, qun);
		housingOperator.addTupleVar(tupVar);
		return new QgmTupleVariableRef(tupVar);
	}
    
	/**
	 * {@inheritDoc}
	 */

	public PalItem evaluate(XTCxqueryContext ctx, PalTuple t)
		throws XTCexception {

		PalExpression op1 = null;
		PalExpression op2 = null;
		try {
			// An operand that is not a PalExpression is reported as an XTCexception rather than a
			// ClassCastException.
			op1 = (PalExpression)qgmOperands.get(0);
			op2 = (PalExpression)qgmOperands.get(1);
		} catch (ClassCastException cce) {
			throw new XTCexception("XTCxqueryRangExpr [evaluate] could not cast QgmOperator to PalExpression");
		}
		
		PalInteger palfrom = null;
		try {
			// Both bounds are evaluated against the same tuple, and a result that is not a
			// PalInteger becomes a dynamic error.
			palfrom = (PalInteger)op1.evaluate(ctx, t);
		} catch (ClassCastException cce) {
			throw new XTCexception("DYNAMIC ERROR: Could not cast first operand of range expression to integer");
		}

		PalInteger palto = null;
		try {
			palto = (PalInteger)op2.evaluate(ctx, t);
		} catch (ClassCastException cce) {
			throw new XTCexception("DYNAMIC ERROR: Could not cast second operand of range expression to integer");
		}

		PalTupleSequence ts = new PalTupleSequence();
		// Both bounds are inclusive, so 2 to 4 appends 2, 3 and 4. With 5 to 3 the loop never runs
		// and an empty sequence is returned.
		for (int i = palfrom.intValue(); i <= palto.intValue(); i++) {
			ts.appendToSequence(new PalInteger(i));
		}
		
		return ts;
	}

    /**
     * {@inheritDoc}
     */

	protected String getAcronym() {
		//Should never be called
		System.out.println("XTCxqueryUnionExpr [getAcronym] Warning: this method should not be called");
		return "";
	}

    /**
     * {@inheritDoc}
     */
	
	public String toXmlString(String indent) {

		String xml = "";
		
		// Each translated operand is nested under a from or to element and indented four spaces
		// deeper than the outer element.
		xml += indent + "<sequenceConstruction>\n";
		xml += indent + "  <from>\n";
		xml += qgmOperands.get(0).toXmlString(indent + "    ") + "\n";
		xml += indent + "  </from>\n";
		xml += indent + "  <to>\n";
		xml += qgmOperands.get(1).toXmlString(indent + "    ") + "\n";
		xml += indent + "  </to>\n";
		xml += indent + "</sequenceConstruction>";
		
		return xml;
	}
	
}
