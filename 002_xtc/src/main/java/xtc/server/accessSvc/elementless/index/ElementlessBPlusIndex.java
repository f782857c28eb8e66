/*
 * A B+ tree index whose cursors can also remove an ancestor's empty-element record when a record
 * below that ancestor is inserted. createCursor always builds an ElementlessCursor. That is what
 * lets both open methods cast the result of openCursor.
 */
package xtc.server.accessSvc.elementless.index;

import java.util.Arrays;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.elementless.ElementlessIndex;
import xtc.server.accessSvc.elementless.ElementlessIndexIterator;
import xtc.server.accessSvc.elementless.ElementlessNodeBuilder;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * B+ tree holding the records of elementless documents (key = DeweyID).
 * Elements with content have no record, so inserting below an element that
 * was stored as empty-element record removes that record.
 */
public class ElementlessBPlusIndex extends BPlusIndex implements ElementlessIndex
{
	private final ElementlessNodeBuilder nodeBuilder;

	public ElementlessBPlusIndex(BufferManager bufferManager, ElementlessNodeBuilder nodeBuilder)
	{
		super(bufferManager);
		this.nodeBuilder = nodeBuilder;
	}

	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey,
			byte[] highKey, OpenMode openMode) throws IndexAccessException
	{
		return (ElementlessCursor) openCursor(ta, pid, searchMode, lowKey, highKey, openMode);
	}

	@Override
	public ElementlessIndexIterator open(XTCtransaction ta, PageID pid, SearchMode searchMode, byte[] lowKey,
			byte[] highKey, OpenMode openMode, PageID forMetaPage, long forLsn) throws IndexAccessException
	{
		return (ElementlessCursor) openCursor(ta, pid, searchMode, lowKey, highKey, openMode);
	}

	@Override
	protected Cursor createCursor(XTCtransaction ta, PageID root, Buffer buffer, Meta meta, OpenMode openMode,
			byte[] highKey)
	{
		return new ElementlessCursor(ta, root, buffer, meta, openMode, highKey);
	}

	/**
	 * Iterator with prefix aware insertion.
	 */
	protected class ElementlessCursor extends Cursor implements ElementlessIndexIterator
	{
		protected ElementlessCursor(XTCtransaction ta, PageID root, Buffer buffer, Meta meta, OpenMode openMode,
				byte[] highKey)
		{
			super(ta, root, buffer, meta, openMode, highKey);
		}

		/**
		 * Example: the new key is 1.3.5 and level names 1.3. If the entry located next to the new
		 * record has exactly the key 1.3, that record stood for an empty element and is deleted.
		 */
		public void insertPrefixAware(byte[] key, byte[] value, int level) throws IndexAccessException
		{
			// The new record is inserted first, so the lookup below is positioned relative to it.
			insert(key, value);
			XTCdeweyID ancestor = new XTCdeweyID(0, key).getAncestorDeweyID(level);
			// When no ancestor exists at that level, there is no record to remove.
			if (ancestor == null)
			{
				return;
			}
			Position before = locate(buffer, ta, root, meta.entryPredicate(key, value, false), true);
			// Only an exact key match is deleted. A neighbouring record of any other node, such as
			// a sibling or another descendant, stays in place.
			if (before.slot != null && Arrays.equals(before.slot.key, ancestor.toBytes()))
			{
				// the element had no content so far: from now on it keeps no record
				deleteEntry(change(false), root, before.slot.key, before.value);
			}
		}
	}
}
