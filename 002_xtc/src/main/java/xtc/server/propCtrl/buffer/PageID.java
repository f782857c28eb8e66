package xtc.server.propCtrl.buffer;

import java.io.Serializable;

/**
 * Identifies a page: the high byte is the container number, the low 24 bits
 * are the block number within the container.
 */
public final class PageID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int value;

	public PageID(int value) {
		this.value = value;
	}

	public PageID(int containerNo, int blockNo) {
		// The container is masked to 8 bits and the block to 24, so larger values wrap. Container
		// 1, block 5 gives 0x01000005 = 16777221.
		this((containerNo & 0xFF) << 24 | (blockNo & 0xFFFFFF));
	}

	public int value() {
		return value;
	}

	public int getContainerNo() {
		// The unsigned shift keeps containers 128-255, which make value negative, in the range
		// 0-255.
		return value >>> 24;
	}

	public int getBlockNo() {
		return value & 0xFFFFFF;
	}

	public byte[] getBytes() {
		// Big-endian, the layout fromBytes reads back.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int getSize() {
		return 4;
	}

	/**
	 * Decodes the first four bytes (big-endian); null if there are fewer.
	 */
	public static PageID fromBytes(byte[] b) {
		if (b == null || b.length < 4) {
			return null;
		}
		return new PageID((b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF));
	}

	public static PageID fromString(String s) {
		return new PageID(Integer.parseInt(s.trim()));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PageID && ((PageID) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
