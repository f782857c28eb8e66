package xtc.driver.transfer;

/**
 * Transfer constants; the 16K default sizes the compression copy buffer and the minimum remote
 * read chunk.
 */
public class TransferProperties {

	/**
	 * Default buffer size: 16K
	 */
	public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;
	
	
}
