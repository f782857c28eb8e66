package xtc.server.accessSvc.index.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.impl.page.PageContext;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Collects every page of an index (tree, leaf and overflow pages) and the
 * root of an index whose values refer to further indexes (name directory).
 */
public class PageCollectorVisitor implements IndexVisitor
{
	private final ArrayList<PageID> pages = new ArrayList<PageID>();
	/**
	 * Only the root of a name-directory index is entered here, mapped to its value type.
	 */
	private final Map<PageID, FieldType> pendingIndexes = new HashMap<PageID, FieldType>();
	private PageID root;

	public void start()
	{
		root = null;
	}

	public void visitTreePage(PageContext ctx) throws IndexOperationException
	{
		collect(ctx);
	}

	public void visitLeafPage(PageContext ctx, boolean last) throws IndexOperationException
	{
		collect(ctx);
		// Overflow pages hang off leaf entries only, so they are added here and not for tree
		// pages.
		Collections.addAll(pages, ctx.getOverflowPageIDs());
	}

	private void collect(PageContext ctx)
	{
		// start() resets root, so the first page collected afterwards is taken as the root; the
		// traversal must begin at the root.
		if (root == null)
		{
			// the traversal starts at the root
			root = ctx.getPageID();
			if (ctx.getValueType() == FieldType.ELEMENT_NAMEDIRECTORY)
			{
				pendingIndexes.put(root, ctx.getValueType());
			}
		}
		pages.add(ctx.getPageID());
	}

	public void end()
	{
	}

	public ArrayList<PageID> getPages()
	{
		return pages;
	}

	public Map<PageID, FieldType> getPendingIndexes()
	{
		return pendingIndexes;
	}
}
