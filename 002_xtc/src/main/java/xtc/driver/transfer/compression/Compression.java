/*
 * Names the stream compressions: NONE passes bytes through unchanged, GZIP uses gzip.
 */
package xtc.driver.transfer.compression;

public enum Compression {
	
	NONE,
	GZIP;
}
