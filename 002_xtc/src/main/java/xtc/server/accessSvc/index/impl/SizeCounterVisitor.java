/*
 * Gathers size statistics during an index traversal. start() resets every counter, and each tree
 * or leaf page then goes through countPage, which updates page count, height, used and free bytes,
 * and common-prefix lengths. Tree pages also add their child pointers, while leaves add their
 * entry count and their overflow pages. end() turns an untouched minimum into 0, so the getters
 * give final values only after end().
 */
package xtc.server.accessSvc.index.impl;

import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.impl.page.PageContext;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Counts pages, entries and bytes of an index.
 */
public class SizeCounterVisitor implements IndexVisitor
{
	private long indexSize;
	private long spareSize;
	private int indexPageCount;
	private int indexHeight;
	private int indexLeaveCount;
	private long indexTuples;
	private long indexPointers;
	private int minCPL;
	private int maxCPL;
	private long sumCPL;
	/**
	 * Counts the pages whose keys share at least one leading byte.
	 */
	private int countNonZeroCPL;

	public void start()
	{
		indexSize = 0;
		spareSize = 0;
		indexPageCount = 0;
		indexHeight = 0;
		indexLeaveCount = 0;
		indexTuples = 0;
		indexPointers = 0;
		// Starting at MAX_VALUE lets the first Math.min take the first page's value; end()
		// replaces it with 0 if no page was visited.
		minCPL = Integer.MAX_VALUE;
		maxCPL = 0;
		sumCPL = 0;
		countNonZeroCPL = 0;
	}

	public void visitTreePage(PageContext ctx) throws IndexOperationException
	{
		countPage(ctx);
		indexPointers += ctx.getChildPageIDs().length;
	}

	public void visitLeafPage(PageContext ctx, boolean last) throws IndexOperationException
	{
		countPage(ctx);
		indexLeaveCount++;
		indexTuples += ctx.getEntryCount();
		// overflow pages hold values of this leaf
		PageID[] overflow = ctx.getOverflowPageIDs();
		indexPageCount += overflow.length;
		// Overflow pages are counted at full page size, because only their number is known here.
		indexSize += (long) overflow.length * ctx.getPageSize();
	}

	private void countPage(PageContext ctx) throws IndexOperationException
	{
		indexPageCount++;
		// Level 0 is a leaf, so the height is the highest level plus one: a root at level 2 gives
		// a height of 3.
		indexHeight = Math.max(indexHeight, ctx.getLevel() + 1);
		indexSize += ctx.getUsedSpace();
		spareSize += ctx.getFreeSpace();
		int cpl = ctx.getCommonPrefixLength();
		minCPL = Math.min(minCPL, cpl);
		maxCPL = Math.max(maxCPL, cpl);
		sumCPL += cpl;
		if (cpl > 0)
		{
			countNonZeroCPL++;
		}
	}

	public void end()
	{
		if (minCPL == Integer.MAX_VALUE)
		{
			minCPL = 0;
		}
	}

	public long getIndexSize()
	{
		return indexSize;
	}

	public long getSpareSize()
	{
		return spareSize;
	}

	public int getIndexPageCount()
	{
		return indexPageCount;
	}

	public int getIndexHeight()
	{
		return indexHeight;
	}

	public int getIndexLeaveCount()
	{
		return indexLeaveCount;
	}

	public long getIndexTuples()
	{
		return indexTuples;
	}

	public long getIndexPointers()
	{
		return indexPointers;
	}

	public int getMinCPL()
	{
		return minCPL;
	}

	public int getMaxCPL()
	{
		return maxCPL;
	}

	public double getAvgCPL()
	{
		int pages = indexPageCount;
		// Divides by indexPageCount, which also counts overflow pages; a sumCPL of 12 over 4 pages
		// gives 3.0, and zero pages give 0 instead of NaN.
		return (pages == 0) ? 0 : (double) sumCPL / pages;
	}

	public int getCountNonZeroCPL()
	{
		return countNonZeroCPL;
	}
}
