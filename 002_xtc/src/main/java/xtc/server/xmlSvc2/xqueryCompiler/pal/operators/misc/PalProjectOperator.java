package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Implementation of the project operator for xquery
 */

public class PalProjectOperator extends PalAbstractOperator
								implements PalOperator {

	private ArrayList<PalExpression> expressions;
	private QgmProjectionSpecification projSpec;
	private PalTupleGenerator tupleGen;
	private QgmHtjNode root;
	private long inputCount = 0;

	/**
	 * Standard constructor for the project operator. Takes
	 * the specification and calls the transform method for
	 * of the QgmExpressions with the given TupleGenerator .
	 * 
	 * @param context						The XQueryContext
	 * @param projSpec						The QgmProjectionSpecification
	 * @param inputOp						The input operator, may be null
	 * @param tupleGen						The PalTupleGenerator
	 * @param operatesOnInput				Whether the expressions operate on the input or not
	 * @throws XTCexception					If an error occurs
	 */

	public PalProjectOperator(XTCxqueryContext context,
							  QgmProjectionSpecification projSpec,
							  PalOperator inputOp,
							  PalTupleGenerator tupleGen,
							  boolean operatesOnInput)
							  throws XTCexception {
		// Expressions are translated once here against the tuple generator, not per tuple.
		super(context, inputOp, operatesOnInput);
		
		ArrayList<QgmExpression> qgmExpr = projSpec.getOutputExpressions();
		expressions = new ArrayList<PalExpression>();
		for (QgmExpression expr : qgmExpr) {
			expressions.add(expr.transform(context, tupleGen));
		}
	}
	
	/**
	 * Standard constructor for the project operator for the case when an
	 * HTJ node is being processed. Takes
	 * the specification and calls the transform method for
	 * of the QgmExpressions with the given HTJ Node.
	 * 
	 * @param context						The XQueryContext
	 * @param projSpec						The QgmProjectionSpecification
	 * @param inputOp						The input operator, may be null
	 * @param root							HTJ root
	 * @throws XTCexception					If an error occurs
	 */
	public PalProjectOperator(XTCxqueryContext context,
			QgmProjectionSpecification projSpec,
			PalOperator inputOp,
			QgmHtjNode root)
			throws XTCexception {
		// The HTJ form always works on its input tuples.
		super(context, inputOp, true);

		ArrayList<QgmExpression> qgmExpr = projSpec.getOutputExpressions();
		expressions = new ArrayList<PalExpression>();
		for (QgmExpression expr : qgmExpr) {
			expressions.add(expr.transform(context, root));
		}
	}

	/**
	 * Standard constructor for the project operator. Gets
	 * the proposed ArrayList of already created PalExpressions
	 * instead of creating them from QgmExpressions. If you use
	 * this constructor, set the input with setInputOperator (...)
	 * before calling the open method.
	 * 
	 * @param context						The XQueryContext
	 * @param expressions					The array of PalExpressions
	 * @param operatesOnInput				True, if the operator uses the input
	 * @throws XTCexception					If an error occurs
	 */

	public PalProjectOperator(XTCxqueryContext context,
							  ArrayList<PalExpression> expressions,
							  boolean operatesOnInput)
							  throws XTCexception {
		// The input stays null until setInputOperator; without it, next() takes the no-input path
		// and yields a single tuple.
		super(context, null, operatesOnInput);

		this.expressions = expressions;
	}

	public void setInputOperator(PalOperator inputOp) {
		this.input = inputOp;
	}

	/**
	 * Calls open on the input operator, if any
	 */

	public void open() throws XTCexception {
		if (input != null)
			input.open();
	}

	/**
	 * Returns the next tuple. If any input operator exists,
	 * we get the next tuple from it and use this tuple to
	 * evaluate all appended expressions. Otherwise all
	 * expressions are evaluated without input tuple.
	 */

	public PalTuple next() throws XTCexception {

		PalTuple result = null;

		// Get next tuple from input operator, if present
		if (input != null) {

			PalTuple inputTuple = input.next();
			// The end of the input ends the projection; counted only for tuples actually read.
			if (inputTuple == null)
				return null;
			inputCount++;
			
			
			result = calculateProjectionOnInput(inputTuple);
		}
		else {
			result = calculateProjectionWithoutInput();
		}

		if (debug) {
			addTupleForDebugging(result);
		}

		return result;
	}

	/**
	 * Method for calculating the projection with an not-null input.
	 * If the operator works on its input, the expressions are
	 * evaluated on the input tuple, otherwise without any tuple.
	 * 
	 * @param inputTuple			The input tuple
	 * @return						The projected tuple
	 * @throws XTCexception			If an error occurs
	 */
	
	private PalTuple calculateProjectionOnInput(PalTuple inputTuple)
			throws XTCexception {
		
		PalTuple result = null;
		PalTuple input = null;
		
		// When the operator does not operate on its input, each input tuple only triggers one
		// evaluation against a null tuple; its contents are ignored.
		if (operatesOnInput) {
			input = inputTuple;
		}
		// A single expression returns its value directly instead of wrapping it in a one-field
		// tuple.
		if (expressions.size() == 1) {
			return expressions.get(0).evaluate(context, input);
		} else {
			result = new PalTupleImpl(expressions.size());
			for (PalExpression expr : expressions) {
				result.addItemToTuple(expr.evaluate(context, input));
			}
		}

		return result;
	}
	
	/**
	 * Method for calculating the projection without an input tuple.
	 * On the first call the evaluated expressions are returned,
	 * on every further call null is returned.
	 * 
	 * @return						The projected tuple or null
	 * @throws XTCexception			If an error occurs
	 */
	private PalTuple calculateProjectionWithoutInput()
			throws XTCexception {
		
		PalTuple result = null;
		
		// resultReturned makes this produce exactly one tuple; later calls return null until close
		// resets the flag.
		if (resultReturned == false) {
			resultReturned = true;
			if (expressions.size() == 1) {
				return expressions.get(0).evaluate(context, null);
			} else {
				result = new PalTupleImpl(expressions.size());
				for (PalExpression expr : expressions) {
					result.addItemToTuple(expr.evaluate(context, null));
				}
			}
		}
		return result;
	}

	/**
	 * Calls close on the input, if any
	 */

	public void close() {
		// Resetting the flag lets a reopened operator produce its single tuple again.
		resultReturned = false;
		if (debug) {
			printReturnedTuples();
		}
		if (input != null)
			input.close();
	}

	// TODO what if an exists variable is used within a projection expression. We have no access at the moment.
	public String toDotString() throws XTCexception {
		String nodeStr = "";
		String[] stringRow = {"Project  (" + id + ")"};
		nodeStr += getDotTableStart() + getDotTableRow(2,stringRow);
		
		// collecting expressions
		String exprString = "Expressions {";
		String exprValues = "{";
		// Builds, e.g. for three expressions, "Expressions {0, 1, 2} = {e0, e1, e2}"; with none,
		// both braces stay empty.
		for (int i = 0; i < expressions.size() - 1; i++) {
			exprString += i + ", ";
			exprValues += expressions.get(i).toString() + ", ";
		}
		if (expressions.size() > 0) {
			exprString += expressions.size() - 1;
			exprValues += expressions.get(expressions.size() - 1).toString();
		}
		
		exprString += "} = ";
		exprValues += "}";		
		String[] stringRow2 = {exprString, exprValues};
		nodeStr += getDotTableRow(stringRow2);

		nodeStr += getDotTableEnd();
		nodeStr = "node" + id + " [shape=\"box\"," +
				"label=<" + nodeStr + ">," +
				"color=\"" + DotColorManager.getColor(this)
				+ "\"" + "];\n";

		if (input != null) {
			nodeStr += input.toDotString();
		
			String statLabel = "";
			if (inputCount != 0) {
				statLabel = "[label=\" #Input: " + inputCount + "\"]";
			}
			
			nodeStr += "node" + id + " -> "
					+ "node" + input.getId() + statLabel + ";\n";
		}
		return nodeStr;
	}

	public ArrayList<PalExpression> getExpressions() {
		return expressions;
	}

	public QgmProjectionSpecification getProjSpec() {
		return projSpec;
	}

	public QgmHtjNode getRoot() {
		return root;
	}

	public void setExpressions(ArrayList<PalExpression> expressions) {
		this.expressions = expressions;
	}

	public void setProjSpec(QgmProjectionSpecification projSpec) {
		this.projSpec = projSpec;
	}


}
