/*
 * Serializable carrier for one chunk of a remote read: the bytes, how many of them are valid, and
 * the sender's available count afterwards.
 */
package xtc.driver.transfer.stream;

import java.io.Serializable;

public final class Data implements Serializable {
	
	private static final long serialVersionUID = 9191100119304065390L;
	/**
	 * length is -1 at end of stream.
	 */
	private final int length, available;
	private final byte[] data;
	
	public Data(byte data[], int length, int available) {
		this.data = data;
		this.length = length;
		this.available = available;
	}
	
	public int getLength() {
		return length;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getAvailable() {
		return available;
	}
	
}
