package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * Phyiscal operator. Enumerates all possible methods for implementing logical
 * operators. Read it as follows: A operator needs the property x from its input
 * that it has NO/YES
 * 
 */
public enum PhysicalOperator {
	
	/**
	 * The columns are duplicateFreeInput, duplicateFreeOutput, sortedInput, sortedOutput and
	 * noChildren. Scans take no input and produce output that is both sorted and duplicate-free.
	 */
	DocumentRootAccess(		true, 	true, 	true, 	true, 	0),
	
	DocumentIndexScan(		true, 	true, 	true, 	true, 	0),
	ElementIndexScan(		true, 	true,	true,	true, 	0),
	PathIndexScan(			true, 	true,	true,	true, 	0),
	ContentIndexScan(		true,	true,	true,	true,	0),
	CasIndexScan(			true,	true,	true,	true,	0),
	
	SplitRef(				true,	true,	true,	true,	0),
	
	Quantified(				true,	true,	true,	true,	1),
	Reference(				true,	true,	true,	true,	1),
	Unnest(					true,	true,	true,	true,	1),
	Split(					true,	true,	true,	true,	1),
	GroupBy(				true,	true,	true,	true,	1),
	/**
	 * Project promises neither sorted nor duplicate-free output, so a consumer that needs either
	 * property must get it from a later operator.
	 */
	Project(				false,	false,	false,	false,	1), 
	/**
	 * Sort and DistinctDocOrder accept unsorted input containing duplicates and produce output
	 * that is duplicate-free and sorted.
	 */
	Sort(					false,	true,	false,	true,	1),
	DistinctDocOrder(		false,	true,	false,	true,	1),
	
	StackTree(				true,	true,	true,	true,	2),
	NavTree(				true,	true,	true,	true,	2),
	/**
	 * A noChildren of -1 is used by TwigOptimal, Select and Merge, where the number of inputs is
	 * not fixed. 0 marks leaves and 2 marks binary operators.
	 */
	TwigOptimal(			true,	true,	true,	true,	-1),
	
	/**
	 * ValueNestedLoopsJoin is the only join that accepts unsorted input.
	 */
	ValueNestedLoopsJoin(	true,	true,	false,	true,	2),
	ValueMergeJoin(			true,	true,	true,	true,	2),
	ValueHashJoin(			true,	true,	true,	true,	2),
	
	Set(					true,	true,	true,	true,	2),
	
	Select(					true, 	true, 	true, 	true, 	-1),		// QGM Select
	Merge(					true,	true,	true,	true,	-1);
	

	/** Indicates if this operator expects a duplicate-free input */
	final boolean duplicateFreeInput;

	/** indicates if this operator produces a duplicate-free ouput */
	final boolean duplicateFreeOutput;

	/** indicates if this operator expects a sorted input */
	final boolean sortedInput;

	/** indicates if this operator produces a sorted ouput */
	final boolean sortedOutput;

	public final int noChildren;
	
	private PhysicalOperator(boolean duplicateFreeInput,
			boolean duplicateFreeOutput, boolean sortedInput,
			boolean sortedOutput, int noChildren) {
		this.duplicateFreeInput = duplicateFreeInput;
		this.duplicateFreeOutput = duplicateFreeOutput;
		this.sortedInput = sortedInput;
		this.sortedOutput = sortedOutput;
		this.noChildren = noChildren;
	}
	
}
