/*
 * Holds the size figures of one index for reporting. The type is fixed at construction, while the
 * state and each figure are set separately, and toBriefString prints them all on one line. Any
 * figure never set stays -1, and the state stays null until setState is called.
 */
package xtc.server.accessSvc.idxMgr.external;

import java.io.Serializable;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * Size and shape figures of an index (as gathered by a SizeCounterVisitor);
 * unknown values are -1.
 */
public class IndexStatistics implements Serializable
{
	/**
	 * A fixed version keeps serialized copies readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private final IndexBuilder.TYPE type;
	private SingleIdxDefinition.STATE state;
	private long idxSize = -1;
	private long indexTuples = -1;
	private int indexHeight = -1;
	private long indexLeaveCount = -1;
	private long pageCount = -1;
	private long indexPointers = -1;

	public IndexStatistics(IndexBuilder.TYPE type)
	{
		this.type = type;
	}

	public void setState(SingleIdxDefinition.STATE state)
	{
		this.state = state;
	}

	public long getIdxSize()
	{
		return idxSize;
	}

	public void setIdxSize(long idxSize)
	{
		this.idxSize = idxSize;
	}

	public long getIndexTuples()
	{
		return indexTuples;
	}

	public void setIndexTuples(long indexTuples)
	{
		this.indexTuples = indexTuples;
	}

	public int getIndexHeight()
	{
		return indexHeight;
	}

	public void setIndexHeight(int indexHeight)
	{
		this.indexHeight = indexHeight;
	}

	public long getIndexLeaveCount()
	{
		return indexLeaveCount;
	}

	public void setIndexLeaveCount(long indexLeaveCount)
	{
		this.indexLeaveCount = indexLeaveCount;
	}

	/**
	 * The getter and setter names differ (getIndexPageCount, setPageCount), but both use the
	 * pageCount field.
	 */
	public long getIndexPageCount()
	{
		return pageCount;
	}

	public void setPageCount(long pageCount)
	{
		this.pageCount = pageCount;
	}

	public long getIndexPointers()
	{
		return indexPointers;
	}

	public void setIndexPointers(long indexPointers)
	{
		this.indexPointers = indexPointers;
	}

	public String toBriefString()
	{
		// Unset figures print as -1 and an unset state prints as null, because %s formats null as
		// the text null.
		return String.format("type=%s state=%s size=%s tuples=%s height=%s leaves=%s pages=%s pointers=%s",
				type, state, idxSize, indexTuples, indexHeight, indexLeaveCount, pageCount, indexPointers);
	}
}
