package xtc.server.accessSvc.index;

import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;

/**
 * To visit pages within an index (purely for statistics, debugging or dump)
 * 
 */
public interface IndexVisitor
{	
	/**
	 * begin index traversal
	 */
	void start();
	
	/**
	 * called for each intermediate page
	 */
	void visitTreePage(PageContext ctx) throws IndexOperationException;

	/**
	 * called for each leaf
	 */
	void visitLeafPage(PageContext ctx, boolean last) throws IndexOperationException;

	/**
	 * finish index traversal
	 */
	void end();
}
