/*
 * Read-only access to device read and write counts, given as long values.
 */
package xtc.server.sam.misc;

public interface DeviceInformation {
	
	public long getDeviceReadCnt();
	public long getDeviceWriteCnt();
}
