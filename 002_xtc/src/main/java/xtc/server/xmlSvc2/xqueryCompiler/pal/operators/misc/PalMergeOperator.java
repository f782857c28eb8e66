package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Merge operator implementation for XQuery
 */

public class PalMergeOperator extends PalAbstractTupleGenerator 
							  implements PalEagerTupleGenerator {
	
	/**
	 * Each int[] lists, per input, the field position that must compare equal; index 0 refers to
	 * the outer tuple.
	 */
	private ArrayList<int[]> mergePositions;
	private int outerInput;
	private Queue<PalTuple> bufferQueue;
	private PalTuple[] currentTuples;
	private int tupleLength;
	private int[] tupleSizes;
	private boolean[] matchedTuples = null;
	private QgmMergeSpecification mergeSpec;
	private long[] inputCounts;
	
	public void setMergeSpec(QgmMergeSpecification mergeSpec) {
		this.mergeSpec = mergeSpec;
	}

	/**
	 * Standard constructor
	 * 
	 * @param context					The XQueryContext
	 * @param tupVars					The QgmTupleVariables of this operator
	 * @param mergeSpec					The merge specification of the operator
	 * @param outerInput				The id of the outer input
	 * @throws XTCexception				If an error occurs
	 */

	public PalMergeOperator(XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupVars,
			QgmMergeSpecification mergeSpec, int outerInput) throws XTCexception {
		super(context, tupVars);
		mergePositions = mergeSpec.getMergeGroups();
		this.outerInput = outerInput;
		this.mergeSpec = mergeSpec;
		
		// set up the objects needed for the tuple creation
		currentTuples = new PalTuple[tupVars.size()];
		// tupleLength is the sum of tupleSizes, e.g. sizes 2, 1, 3 give 6.
		this.tupleLength = 0;
		this.tupleSizes = new int[tupVars.size()];
		int pos = 0;
		for (QgmTupleVariable tv : tupVars) {
			// Let and exists variables add one field; others take the size of their input's
			// projection.
			if ((! tv.isLet()) && (! tv.isExists())) {
				tupleSizes[pos] = tv.getInput().createAndGetProjectionSpecification().getTupleSize(true);
			} else {
				tupleSizes[pos] = 1;
			}
			this.tupleLength += tupleSizes[pos];
			pos++;
		}
		// set up boolean array needed for merge
		this.matchedTuples = new boolean[tupVars.size()];
	}
	
	/**
	 * Open the input operators and read the first tuple
	 * of each input
	 */
	public void open() throws XTCexception {
		this.inputCounts = new long[inputOperators.length];
		for (int i=0; i<inputCounts.length; i++) {
			this.inputCounts[i] = 0;
		}

		// check if an outer input is specified
		if (this.outerInput == -1) {
			throw new XTCexception("No outer input for Merge Operator defined.");
		}

		// init the queue for the buffered tuples
		this.bufferQueue = new LinkedList<PalTuple>();

		// open the input operators
		for (int i=0; i<inputOperators.length; i++) {
			inputOperators[i].open();
		}
		// get first tuple of each input
		for (int i=0; i<inputOperators.length; i++) {
			// Primes one lookahead tuple per input; next() compares these heads.
			this.currentTuples[i] = inputOperators[i].next();
			if (currentTuples[i] != null) {
				this.inputCounts[i]++;
			}
		}
	}

	/**
	 * Resets the array for keeping track
	 * of the tuples matches that are returned
	 */
	private void initMatchedTuplesArray() {
		// Every input starts as a match; the merge groups can only clear entries.
		for (int i=0; i<matchedTuples.length; i++) {
			matchedTuples[i] = true;
		}
	}

	/**
	 * Implements the merge functionality of this operator
	 */
	public PalTuple next() throws XTCexception {
		PalTuple result = null;

		// first check if the next tuple of the outer input is null,
		// then we have also processed all tuples
		if (this.currentTuples[0] == null) {
			return null;
		}
		// now process all matches of the next outer tuple
		// but init the array for keeping track which tuples match
		// and which not
		initMatchedTuplesArray();

		// matchedTuples[i-1] tracks input i, so groups[i] is compared against the outer item; once
		// cleared, an input stays unmatched for this call.
		for (int[] groups : mergePositions) {
			// get item at current outer position
			PalItem listStartItem = currentTuples[0].getTupleItemAtPos(groups[0]);
			// try matching all other items with this item
			// if one fails, the tuple is null
			// if all match, return the tuple
			for (int i=1; i<groups.length; i++) {
				// An exhausted input can never match, so its entry is cleared.
				if (this.currentTuples[i] != null) {
					// if tuple at position has not already not matched
					// check if matches
					if (matchedTuples[i-1]) {
						PalItem item = this.currentTuples[i].getTupleItemAtPos(groups[i]);
						if (listStartItem.compareTo(item) != 0) {
							matchedTuples[i-1] = false;
						}
					}
				} else {
					// current tuple is null, no match possible anymore
					matchedTuples[i-1] = false;
				}
			}
		}

		// check whether all array entries are true, then
		// we have a full match.
		// If not, we might have an left outer join here
		boolean fullMatch = true;
		for (int i=0; i<matchedTuples.length; i++) {
			if (! matchedTuples[i]) {
				fullMatch = false;
				break;
			}
		}
		// All inputs equal on all groups: the current tuples are joined as they are.
		if (fullMatch) {
			result = new PalTupleImpl(this.currentTuples);
		} else if ((! fullMatch) && (outerInput != -1)) {
			// look at the array and generate empty
			// tuple items where appropriate
			PalTuple[] tuples = new PalTuple[inputOperators.length];
			tuples[0] = currentTuples[0];
			// Unmatched inputs are padded with an empty tuple of their own width, so the result
			// layout stays fixed as in a left outer join.
			for (int i=1; i<inputOperators.length; i++) {
				if (matchedTuples[i-1]) {
					tuples[i] = currentTuples[i];
				} else {
					tuples[i] = PalStackTreeOperator.generateEmptyTuple(tupleSizes[i]);
				}
			}
			result = new PalTupleImpl(tuples);
		}
		// advance current tuple pointers appropriately
		currentTuples[0] = inputOperators[0].next();
		if (currentTuples[0] != null) {
			this.inputCounts[0]++;
		}
		for (int i=1; i<inputOperators.length; i++) {
			if (matchedTuples[i-1]) {
				currentTuples[i] = inputOperators[i].next();
				if (currentTuples[i] != null) {
					this.inputCounts[i]++;
				}
			}
		}
		
		if (debug) {
			addTupleForDebugging(result);
		}
		
		return result;
	}

	/**
	 * Calls close() on the input operators
	 * 
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#close()
	 */
	public void close() {
		for (int i=0; i<inputOperators.length; i++) {
			inputOperators[i].close();
		}
	}
	
	public PalTuple getContextTuple() throws XTCexception {
		throw new XTCexception("May not be called on a merge operator");
	}

	public String toDotString() throws XTCexception {
		// output for current node
		String nodeStr = "";
		String[] stringRow = { "Merge  (" + id + ")" };
		nodeStr += getDotTableStart() + getDotTableRow(2, stringRow);
	
		nodeStr += getDotTableEnd();
		nodeStr = "node" + id + " [shape=\"box\"," + "label=<" + nodeStr + ">,"
				+ "color=\"" + DotColorManager.getColor(this) + "\"]" + ";\n";
		
		for (int i = 0; i < inputOperators.length; ++i) {
			String statLabel = "";
			if (this.inputCounts != null && this.inputCounts[i] != 0) {
				statLabel = "[label=\" #Input: " + inputCounts[i] + "\"]";
			} else {
				statLabel = "";
			}
			nodeStr += inputOperators[i].toDotString();
			nodeStr += "node" + id + " -> " + "node"
					+ inputOperators[i].getId() + statLabel + ";\n";
		}
		return nodeStr;
	}

	public ArrayList<int[]> getMergePositions() {
		return mergePositions;
	}

	public int getOuterInput() {
		return outerInput;
	}

	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	public PalTuple[] getCurrentTuples() {
		return currentTuples;
	}

	public int getTupleLength() {
		return tupleLength;
	}

	public int[] getTupleSizes() {
		return tupleSizes;
	}

	public boolean[] getMatchedTuples() {
		return matchedTuples;
	}

	public void setMergePositions(ArrayList<int[]> mergePositions) {
		this.mergePositions = mergePositions;
	}

	public void setOuterInput(int outerInput) {
		this.outerInput = outerInput;
	}

	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	public void setCurrentTuples(PalTuple[] currentTuples) {
		this.currentTuples = currentTuples;
	}

	public void setTupleLength(int tupleLength) {
		this.tupleLength = tupleLength;
	}

	public void setTupleSizes(int[] tupleSizes) {
		this.tupleSizes = tupleSizes;
	}

	public void setMatchedTuples(boolean[] matchedTuples) {
		this.matchedTuples = matchedTuples;
	}

	public QgmMergeSpecification getMergeSpec() {
		return mergeSpec;
	}

}
