package xtc.server.sam.propCtrl;

public interface BufferInformation {

	// Information block for BufferMXBeans = collects the information
	public long getHitCnt(); // units = counts = numbers
	
	/**
	 * Fault count plus hit count contribute to the access total below.
	 */
	public long getFaultCnt(); // units = counts = numbers
	
	public long getFixCnt(); // units = counts = numbers
	
	public long getUnfixCnt(); // units = counts = numbers
	
	// current container information
	public int getMContainerNo();
	
	public int getMBufferSize(); // units = bytes*1024
	
	public int getMPageSize(); // units = bytes*4
	
	public long getTotalPageCount();// total page count in buffer
	
	/**
	 * Used plus free page count is expected to relate to the total page count.
	 */
	public long getUsedPageCount();// pages have been allocated yet;
	
	public long getFreePageCount();// pages have not been allocated yet;
	
	public long getAccessCount(); // there are counts for buffer access
	// that will be added together with the hit and fail count
}
