package xtc.server.accessSvc.index.impl.page;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.taSvc.XTCtransaction;

/**
 * Creates the page contexts of index pages. The layout version is stored in
 * every page, so pages stay readable whatever {@link #type} is set to later.
 */
public class PageContextFactory
{
	/** page layout version of every index created afterwards (0, 1 or 2) */
	public static int type = 0;

	/**
	 * @return the context of a fixed and latched index page
	 */
	public static IndexPage wrap(Buffer buffer, XTCtransaction ta, PageHandle handle) throws IndexOperationException
	{
		// The stored layout version of the page applies here; type is not passed, so changing type
		// later never changes how an existing page is read.
		return new IndexPage(buffer, ta, handle);
	}

	/**
	 * Formats a fixed, exclusively latched page of a new index in layout
	 * version {@link #type}.
	 */
	public static IndexPage format(Buffer buffer, XTCtransaction ta, PageHandle handle, int level,
			FieldType keyType, FieldType valueType, boolean unique, boolean compressed)
		throws IndexOperationException
	{
		// Reads type at call time, so a change of type affects only indexes formatted afterwards.
		// Pages added to an existing index must use the overload below with that index's version.
		return format(buffer, ta, handle, level, keyType, valueType, unique, compressed, type);
	}

	/**
	 * Formats a fixed, exclusively latched page of an existing index (layout
	 * version of the index).
	 */
	public static IndexPage format(Buffer buffer, XTCtransaction ta, PageHandle handle, int level,
			FieldType keyType, FieldType valueType, boolean unique, boolean compressed, int version)
		throws IndexOperationException
	{
		// The version is written into the page, and later wraps of the page read it from there.
		return IndexPage.format(buffer, ta, handle, level, keyType, valueType, unique, compressed, version);
	}
}
