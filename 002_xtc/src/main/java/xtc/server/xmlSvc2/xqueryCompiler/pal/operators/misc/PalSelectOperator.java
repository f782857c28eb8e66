package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalSelectOperator extends PalAbstractOperator 
							   implements PalOperator {

	private PalExpression predicate;
	/**
	 * When set, a failing tuple is not dropped but returned with all positions not in this list
	 * replaced by empty sequences.
	 */
	private ArrayList<Integer> outer; // 'outer' fields in the form of the tuple output. -> postions in the tuple to set to an empty sequence if this is set.
	private PalTupleGenerator tupGen;
	
	public PalTupleGenerator getTupGen() {
		return tupGen;
	}

	public void setTupGen(PalTupleGenerator tupGen) {
		this.tupGen = tupGen;
	}

	public PalSelectOperator(XTCxqueryContext context,
							 QgmExpression predicate,
							 PalOperator inputOp,
							 PalTupleGenerator tupGen,
							 boolean operatesOnInput)
							 throws XTCexception {
		super(context, inputOp, operatesOnInput);
		
		this.predicate = predicate.transform(context, tupGen);
		this.tupGen = tupGen;
		this.outer = null;
	}
	
	public PalSelectOperator(XTCxqueryContext context,
							PalOperator inputOp,
							PalTupleGenerator tupGen,
							boolean operatesOnInput)
							 throws XTCexception {
		super(context, inputOp, operatesOnInput);
		
		this.tupGen = tupGen;
		this.outer = null;
	}

	public PalSelectOperator(XTCxqueryContext context, 
							 QgmExpression predicate,
							 PalOperator inputOp, 
							 PalTupleGenerator tupGen,
							 boolean operatesOnInput,
							 ArrayList<QgmTupleVariable> tupleVariables) throws XTCexception {
		// just set all parameters
		this(context, predicate, inputOp, tupGen, operatesOnInput);
		
		// set outer if tupleVariable is provided
		if (tupleVariables != null && tupleVariables.size() == 1) {
			// Outer handling is taken only when exactly one tuple variable is given.
			this.outer = tupleVariables.get(0).getOuter();
		} else {	
			this.outer = null;
		}
	}

	public void open() throws XTCexception {
		if (input != null)
			input.open();
	}

	public PalTuple next() throws XTCexception {

		PalTuple result = null;
		// next() and close() use input without a null check, unlike open(), so this operator
		// requires an input.
		PalTuple inputTuple = input.next();
		PalTuple tupleToProcess = null;

		// When not operating on its input, the predicate is evaluated with a null tuple, so it
		// passes or rejects every tuple alike.
		if(operatesOnInput) tupleToProcess = inputTuple;

		boolean resultAvailable = false;

		// Loop through all input tuples until there are no more input tuples
		// or one that satisfied the predicate is found
		while ((inputTuple != null) && (!resultAvailable)) {
			
			// If predicate is true, then this input tuple is part of the result
			if (predicate.evaluate(context, tupleToProcess).booleanValue()) {
				result = inputTuple;
				resultAvailable = true;
			}
			// If predicate is false, then this input is not part of the result,
			// goto next input tuple
			else {
				// check if this data was collected for a 'outer
				// clause'
				if (this.outer != null) {
					// 'outer' on -> 
				    // a tuple will have to be returned if this select 
					// operator is over the complete tuple.
					// fill with empty sequences
					PalItem[] tupleItems = new PalItem[inputTuple.tupleSize()];
					for (int i=0; i<tupleItems.length; i++) {
						// Positions listed in outer keep their values; all others become empty
						// sequences.
						if (! outer.contains(i)) {
							tupleItems[i] = new PalTupleSequence();
						} else {
							tupleItems[i] = inputTuple.getTupleItemAtPos(i);
						}
					}
					result = new PalTupleImpl(tupleItems);
					resultAvailable = true;
				}
				else {
					// Only rejected tuples are counted here, so the edge label shows the number of
					// tuples filtered out.
					inputCount++;
					inputTuple = input.next();
					if(operatesOnInput) tupleToProcess = inputTuple;
				}
			}
		}

		if (debug && resultAvailable) {
			addTupleForDebugging(result);
		}
		
		return result;
	}

	public void close() {
		if (debug) {
			printReturnedTuples();
		}
		input.close();
	}

	public String toDotString() throws XTCexception {
		String nodeStr = "";
		String[] stringRow = {"Select (" + id + ")"};
		nodeStr += getDotTableStart() + getDotTableRow(2,stringRow);

		String[] exprRows = {"Expression: ", predicate.toString()};
		nodeStr += getDotTableRow(exprRows);

		nodeStr += getDotTableEnd();
		nodeStr = "node" + id + " [shape=\"box\"," +
				"label=<" + nodeStr + ">," +
				"color=\"" + DotColorManager.getColor(this)
				+ "\"" + "];\n";

		nodeStr += input.toDotString();
		
		String statLabel = "";
		if (inputCount != 0) {
			statLabel = "[label=\" #Input: " + inputCount + "\"]";
		}
		
		nodeStr += "node" + id + " -> "
				+ "node" + input.getId() + statLabel + ";\n";
		return nodeStr;
	}

	public PalExpression getPredicate() {
		return predicate;
	}

	public void setPredicate(PalExpression predicate) {
		this.predicate = predicate;
	}

	public ArrayList<Integer> getOuter() {
		return outer;
	}

	public void setOuter(ArrayList<Integer> outer) {
		this.outer = outer;
	}
}
