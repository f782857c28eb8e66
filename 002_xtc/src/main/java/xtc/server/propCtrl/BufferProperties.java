package xtc.server.propCtrl;

public class BufferProperties
{
	/**
	 * Every key below is prefixed with this package name, so keys stay unique among other property
	 * sets.
	 */
	public static final String PACKAGE_NAME = BufferProperties.class.getPackage().getName();
	
	public static final String STORAGE_NEW					= PACKAGE_NAME + ".storage.new";
	
	// ~*~*~*~*~* general
	
	/**
	 * Defines policy used for replacement.
	 */
	public static final String POLICY						= PACKAGE_NAME + ".policy";
	
	// ~*~*~*~*~* page replacement
	
	/**
	 * Defines the initial minimum number of slots for the LC policy.
	 */
	public static final String ADLRU_MINLC					= POLICY + ".adlru.minlc";
	
	/**
	 * Defines the size of the CFLRU window.
	 */
	public static final String CFLRU_WINDOW					= POLICY + ".cflru.window";
	
	/**
	 * Defines the size of the CFDC window.
	 */
	public static final String CFDC_WINDOW					= POLICY + ".cfdc.window";
	
	/**
	 * Defines the size of the CFDC cluster.
	 */
	public static final String CFDC_CLUSTER_SIZE			= POLICY + ".cfdc.clustersize";

	/**
	 * Keys for the REF policy: window size, a count and a block size, all nested under the policy
	 * prefix.
	 */
	public static final String REF_WINDOW					= POLICY + ".ref.window";
	public static final String REF_VBCNT					= POLICY + ".ref.vbcnt";
	public static final String REF_BLOCK_SIZE				= POLICY + ".ref.blocksize";
	
	// ~*~*~*~*~* page table
	
	public static final String IMPL							= PACKAGE_NAME + ".impl";

	// ~*~*~*~*~* lruk
	
	public static final String LRUK_K						= POLICY + ".lruk.k";
	/**
	 * LRU-K settings: the K value, a correlated reference period and a factor, all nested under
	 * the policy prefix.
	 */
	public static final String LRUK_CRP						= POLICY + ".lruk.crp";
	public static final String LRUK_RIP_FACTOR				= POLICY + ".lruk.ripfactor";
	
	// ~*~*~*~*~* general latch
	
	public static final String FIX_IGNORE					= PACKAGE_NAME + ".fix.ignore";
	
	// ~*~*~*~*~* trace
	
	public static final String TRACE_ENABLE					= PACKAGE_NAME + ".trace.enable";
	/**
	 * Trace options: the output file name, binary output and statistics collection, all under the
	 * package prefix.
	 */
	public static final String TRACE_FILE					= PACKAGE_NAME + ".trace.filename";
	public static final String TRACE_BIN					= PACKAGE_NAME + ".trace.binary";
	public static final String TRACE_STAT					= PACKAGE_NAME + ".trace.stat";
}
