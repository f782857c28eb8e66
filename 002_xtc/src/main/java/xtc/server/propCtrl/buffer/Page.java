package xtc.server.propCtrl.buffer;

/**
 * Sub classes of this class represent all different types of pages that reside in a provider's container.
 */
public abstract class Page extends PageHandle
{	
	public synchronized int getPageNo()
	{
		return pageID.getBlockNo();
	}
	
	/**
	 * The array is stored as given, not copied, and the page is then marked modified.
	 */
	public synchronized void replacePage(byte[] bytes)
	{
		setPage(bytes);
		super.setModified(true);
	}

	public synchronized void setPage(byte[] page)
	{
		this.page = page;
	}
	
	public synchronized byte[] getPage()
	{
		return page;
	}
	
	public boolean isDirty() {
		return super.isModified();
	}
}
