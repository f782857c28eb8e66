/*
 * Holds property key names, each built by appending a dotted suffix to this class's package name.
 * For example, STORE_ROOT is "xtc.server.store.store.root".
 */
package xtc.server.store;

public class StoreProperties
{
	/**
	 * Resolved once at class load from Class.getPackage.
	 */
	public static final String PACKAGE_NAME = StoreProperties.class.getPackage().getName();
	public static final String STORE_ROOT = PACKAGE_NAME + ".store.root";

	public static final String FILE_PREFIX = PACKAGE_NAME + ".file.prefix";
	/**
	 * The key ends in ".file.suffix" even though the constant is named FILE_POSTFIX.
	 */
	public static final String FILE_POSTFIX = PACKAGE_NAME + ".file.suffix";
	public static final String META_POSTFIX = PACKAGE_NAME + ".meta.suffix";
	
	public static final String EXT_RATIO = PACKAGE_NAME + ".ext.ratio";
	public static final String INIT_SIZE = PACKAGE_NAME + ".init.size";
	
	public static final String LEGACY_BIMAGE = PACKAGE_NAME + ".beforeImage";
	public static final String DIRECT_IO = PACKAGE_NAME + ".directIO";
	
	public static final String CLUSTER_SIZE = PACKAGE_NAME + ".cluster.size";
}
