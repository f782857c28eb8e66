/*
 * Groups consecutive input tuples that agree on the columns marked true in groupDef and returns
 * one tuple per run. open prefetches the first input tuple into currentTuple. Each next call
 * starts a group with that tuple, reads on while the group columns compare equal, and leaves the
 * first differing tuple in currentTuple as the start of the next group. Only adjacent tuples are
 * merged, so equal keys separated by another key yield separate groups. Result tuples place the
 * bound non-group values first and the group values after them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalGroupingOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator{

	private Queue<PalTuple> bufferQueue = new LinkedList<PalTuple>();
	private PalOperator inputOperator;
	/**
	 * One flag per input column; true marks a grouping column.
	 */
	private boolean [] groupDef;
	private int inputTupleSize;
	private boolean separateGroups;
	private int resultTupleSize;
	private int groupDefSize;
	private PalTuple currentTuple;

	/**
	 * groupDefSize counts the grouping columns; separateBinding chooses between one sequence per
	 * non-group column and a single sequence of tuples that holds all non-group columns.
	 */
	public PalGroupingOperator(XTCxqueryContext globalContext, ArrayList<QgmTupleVariable> variableList, boolean[] groupDef, int inputTupleSize, boolean separateBinding){
		super(globalContext, variableList);

		this.groupDef = groupDef;

		this.groupDefSize = 0;
		for(int i = 0; i<groupDef.length; i++){
			if(groupDef[i]){
				this.groupDefSize++;
			}
		}

		this.inputTupleSize = inputTupleSize;
		this.separateGroups = separateBinding;
		// Separate mode keeps the input width: 3 input columns with 1 grouping column give 2
		// sequence slots plus 1 group slot. Combined mode allocates groupDef.length + 1 slots.
		this.resultTupleSize = separateBinding ? this.inputTupleSize : groupDef.length + 1;
	}

	@Override
	public void open() throws XTCexception
	{
		this.inputOperator = inputOperators[0];
		this.inputOperator.open();

		this.currentTuple = this.inputOperator.next();
		if(this.currentTuple != null){
			this.inputCount++;
		}
	}

	@Override
	public PalTuple next() throws XTCexception
	{
		// A one-column input is passed through ungrouped, still with one tuple of lookahead.
		if(this.inputTupleSize == 1){
			PalTuple result = this.currentTuple;
			this.currentTuple = this.inputOperator.next();
			if(this.currentTuple != null){
				this.inputCount++;
			}

			return result;

		}
		else if(this.currentTuple == null){
			return null;
		}
		else{
			PalTuple result = new PalTupleImpl(this.resultTupleSize);

			// Number of leading result slots that hold bound values; the group values start right
			// after them.
			int boundInitialSize;
			if(this.separateGroups){
				boundInitialSize = this.resultTupleSize - this.groupDefSize;
			}
			else{
				boundInitialSize = 1;
			}

			ArrayList<PalTupleSequence> bindingSequences = new ArrayList<PalTupleSequence>();

			PalTuple boundTupleList = null;

			// Starts one below the first group slot, because the counter is incremented before
			// each store.
			int groupTupleCounter = boundInitialSize - 1;

			for(int i = 0; i<this.groupDef.length; i++){
				if(this.groupDef[i]){
					groupTupleCounter++;
					result.setTupleItemAtPos(groupTupleCounter, this.currentTuple.getTupleItemAtPos(i));
				}
				else{
					// Separate mode seeds a new sequence per non-group column with this tuple's
					// value.
					if(this.separateGroups){
						PalTupleSequence boundSequence = new PalTupleSequence();
						boundSequence.appendToSequence(this.currentTuple.getTupleItemAtPos(i));
						bindingSequences.add(boundSequence);
					}
					else{
						// Combined mode gathers all non-group values of the first tuple into one
						// tuple.
						if(boundTupleList == null){
							boundTupleList = new PalTupleImpl(boundInitialSize);
						}
						boundTupleList.addItemToTuple(this.currentTuple.getTupleItemAtPos(i));
					}
				}
			}

			if(!this.separateGroups){
				PalTupleSequence boundSequence = new PalTupleSequence();
				boundSequence.appendToSequence(boundTupleList);
				bindingSequences.add(boundSequence);
			}

			// Read ahead: this tuple is either absorbed into the group or kept as the start of the
			// next one.
			this.currentTuple = this.inputOperator.next();

			while(this.currentTuple != null){
				boolean isEqual = true;
				int grouptupleiter = boundInitialSize;
				int boundTupleIter = 0;

				// Separate mode is sized by boundInitialSize; combined mode holds every non-group
				// column.
				PalItem[] boundItems = new PalItem[this.separateGroups ? boundInitialSize : this.groupDef.length - this.groupDefSize];

				for(int i = 0; i<this.groupDef.length; i++){
					if(this.groupDef[i]){
						// Compared against the group values already stored in result, in the same
						// column order.
						if(this.currentTuple.getTupleItemAtPos(i).compareTo(result.getTupleItemAtPos(grouptupleiter)) != 0){
							isEqual = false;
							break;
						}
						grouptupleiter++;
					}
					else{
						boundItems[boundTupleIter] = this.currentTuple.getTupleItemAtPos(i);
						boundTupleIter++;
					}
				}

				// The differing tuple stays in currentTuple for the next call. Example in separate
				// mode with groupDef {true,false,false}: rows (a,1,x), (a,2,y), (b,3,z) first give
				// (sequence 1 2, sequence x y, a), and the next call starts a group for b.
				if(!isEqual){
					break;
				}
				else{
					if(this.separateGroups){
						for(int i = 0; i < boundItems.length; i++){
							bindingSequences.get(i).appendToSequence(boundItems[i]);
						}
					}
					else{
						// Combined mode appends one tuple per absorbed row to the single sequence.
						bindingSequences.get(0).appendToSequence(new PalTupleImpl(boundItems));
					}
					this.inputCount++;
				}

				this.currentTuple = this.inputOperator.next();
			}

			// Sequences fill the slots from 0 upward in column order, in front of the group
			// values.
			int index = 0;
			for(PalTupleSequence seq : bindingSequences){
				result.setTupleItemAtPos(index, seq);
				index++;
			}

			if(debug)
				addTupleForDebugging(result);

			return result;
		}
	}

	@Override
	public void close()
	{
		// The lookahead is dropped; the next open fetches the first tuple again.
		this.currentTuple = null;
		if(debug)
			printReturnedTuples();

		if(this.inputOperator != null)
			this.inputOperator.close();
	}

	@Override
	public String toDotString() throws XTCexception {
		String label = "Group  (" + String.valueOf(this.id) + ")";
		String tableBegin = this.getDotTableStart()+this.getDotTableRow(2, new String[]{label});
		String groupingString = "";
		// Lists the indices of the grouping columns, e.g. "0 2 " for {true,false,true}.
		for(int i = 0; i<this.groupDef.length; i++){
			if(this.groupDef[i]){
				groupingString+=String.valueOf(i) + " ";
			}
		}
		tableBegin+=this.getDotTableRow(new String[]{"GroupBy: ", groupingString});
		String tableEnd = tableBegin+this.getDotTableEnd();

		String rootNode = "node"+this.id+" [shape=\"box\",label=<" + tableEnd + ">,color=\""+DotColorManager.getColor(this)+"\"];\n";
		String childString = this.inputOperators[0].toDotString();
		rootNode += childString;
		String label1="";
		if(this.inputCount != 0){
			label1 = "[label=\" #Input: "+this.inputCount+"\"]";
		}
		rootNode += "node"+this.id+" -> node"+this.inputOperators[0].getId()+label1+";\n";

		return rootNode;
	}

	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	public PalOperator getInputOperator() {
		return inputOperator;
	}

	public boolean[] getGroupDef() {
		return groupDef;
	}

	public int getInputTupleSize() {
		return inputTupleSize;
	}

	public boolean isSeparateGroups() {
		return separateGroups;
	}

	public int getResultTupleSize() {
		return resultTupleSize;
	}

	public int getGroupDefSize() {
		return groupDefSize;
	}

	public PalTuple getCurrentTuple() {
		return currentTuple;
	}

	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	public void setInputOperator(PalOperator inputOperator) {
		this.inputOperator = inputOperator;
	}

	public void setGroupDef(boolean[] groupDef) {
		this.groupDef = groupDef;
	}

	public void setInputTupleSize(int inputTupleSize) {
		this.inputTupleSize = inputTupleSize;
	}

	public void setSeparateGroups(boolean separateGroups) {
		this.separateGroups = separateGroups;
	}

	public void setResultTupleSize(int resultTupleSize) {
		this.resultTupleSize = resultTupleSize;
	}

	public void setGroupDefSize(int groupDefSize) {
		this.groupDefSize = groupDefSize;
	}

	public void setCurrentTuple(PalTuple currentTuple) {
		this.currentTuple = currentTuple;
	}
}
