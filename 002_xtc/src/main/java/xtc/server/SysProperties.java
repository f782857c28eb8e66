package xtc.server;

/**
 * This class is used to specify properties for XTC systems.
 */

public class SysProperties {

	// properties for system container
	
    /** system container name */
    public final static String SYS_CNT_FILE_NAME = "xtc.server.syscnt.filename";
    /** system container block size */
    public final static String SYS_CNT_BLK_SIZE = "xtc.server.syscnt.blocksize";
    /** system container buffer size */
    public final static String SYS_CNT_BUF_SIZE = "xtc.server.syscnt.buffersize";
    /** system container initial size */
    public final static String SYS_CNT_INI_SIZE = "xtc.server.syscnt.inisize";
    /** system container extend size */
    public final static String SYS_CNT_EXT_SIZE = "xtc.server.syscnt.extsize";
    
}
