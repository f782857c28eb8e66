package xtc.server.accessSvc.index.impl;

import java.io.PrintStream;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * B+ tree index (skeleton).
 */
public class BPlusIndex implements Index
{
	protected final BufferManager bufferManager;
	protected final IndexLockService lockService;

	public BPlusIndex(BufferManager bufferManager)
	{
		this(bufferManager, null);
	}

	public BPlusIndex(BufferManager bufferManager, IndexLockService lockService)
	{
		this.bufferManager = bufferManager;
		this.lockService = lockService;
	}

	public byte[] read(XTCtransaction ta, PageID pid, byte[] key) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void insert(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void insertPersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void update(XTCtransaction ta, PageID pid, byte[] key, byte[] oldValue, byte[] newValue) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void delete(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void deletePersistent(XTCtransaction ta, PageID pid, byte[] key, byte[] value) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode openMode) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public IndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode openMode, PageID forMetaPage, long forLsn) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType, boolean unique) throws IndexAccessException
	{
		return createIndex(ta, containerNo, keyType, valueType, unique, false);
	}

	public PageID createIndex(XTCtransaction ta, int containerNo, FieldType keyType, FieldType valueType, boolean unique, boolean compression) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void dropIndex(XTCtransaction ta, PageID pageID) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void traverse(XTCtransaction ta, PageID pageID, IndexVisitor visitor) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}

	public void dump(XTCtransaction ta, PageID pageID, PrintStream out) throws IndexAccessException
	{
		throw new IndexAccessException("Not implemented yet");
	}
}
