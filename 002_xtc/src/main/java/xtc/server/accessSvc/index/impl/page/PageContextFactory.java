package xtc.server.accessSvc.index.impl.page;

/**
 * Creates the page contexts of index pages.
 */
public class PageContextFactory
{
	/** page layout version of every index created afterwards (0, 1 or 2) */
	public static int type = 0;
}
