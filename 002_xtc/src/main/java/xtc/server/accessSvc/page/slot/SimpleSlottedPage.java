package xtc.server.accessSvc.page.slot;

import xtc.server.accessSvc.index.impl.PageType;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Slotted page that decodes the page bytes on every access.
 * <p>
 * Layout after the general page header: slot count (int), begin of the record area (int), one
 * int offset per slot (0 = empty slot); records grow from the end of the page towards the slot
 * directory. A record is the field count (int), one int length per field (-1 = null field) and
 * the field bytes. Every change rewrites the record area compactly.
 */
public class SimpleSlottedPage implements SlottedPage {

	private static final int SLOT_COUNT_OFFSET = PageHandle.GENERAL_HEADER_SIZE;

	private static final int RECORD_AREA_OFFSET = SLOT_COUNT_OFFSET + 4;

	private static final int SLOT_DIRECTORY_OFFSET = PageHandle.GENERAL_HEADER_SIZE
			+ PageType.getTypeHeaderSize(PageType.SLOTTED_PAGE);

	protected final Buffer buffer;

	protected final PageHandle handle;

	public SimpleSlottedPage(Buffer buffer, PageHandle handle) {
		this.buffer = buffer;
		this.handle = handle;
	}

	@Override
	public PageHandle getHandle() {
		return handle;
	}

	@Override
	public void format(PageID pageID) {
		handle.writeInt(0, pageID.value());
		handle.writeByte(PageHandle.TYPE_OFFSET, (byte) PageType.SLOTTED_PAGE);
		handle.writeInt(SLOT_COUNT_OFFSET, 0);
		// No records yet: the record area begins at the page end, because records grow downward.
		handle.writeInt(RECORD_AREA_OFFSET, handle.getPageSize());
	}

	@Override
	public Tuple read(int slot) {
		byte[][] fields = decode(slot);
		return (fields == null) ? null : new ArrayTuple(fields);
	}

	@Override
	public byte[] readField(int slot, int field) {
		byte[][] fields = decode(slot);
		// A field index past the tuple's field count reads as null, like a null field.
		return (fields == null || field < 0 || field >= fields.length) ? null : fields[field];
	}

	@Override
	public boolean write(int slot, Tuple tuple) {
		// Every tuple is decoded into memory first, since encodeAll moves records. Writing past
		// the last slot extends the directory and the slots between stay empty: 2 slots, a write
		// to slot 4 gives 5 slots with 2 and 3 empty.
		byte[][][] tuples = decodeAll(Math.max(slot + 1, getSlotCount()));
		tuples[slot] = tuple.toArray();
		return encodeAll(tuples);
	}

	@Override
	public boolean updateField(int slot, int field, byte[] value) {
		// Unlike write, an update never adds a slot.
		if (slot < 0 || slot >= getSlotCount()) {
			return false;
		}
		byte[][][] tuples = decodeAll(getSlotCount());
		byte[][] fields = tuples[slot];
		if (fields == null) {
			return false;
		}
		// A field index past the end grows the tuple, and the fields in between become null.
		if (field >= fields.length) {
			byte[][] grown = new byte[field + 1][];
			System.arraycopy(fields, 0, grown, 0, fields.length);
			fields = grown;
			tuples[slot] = fields;
		}
		fields[field] = value;
		return encodeAll(tuples);
	}

	protected int getSlotCount() {
		return handle.readInt(SLOT_COUNT_OFFSET);
	}

	/**
	 * @return the fields of the slot's tuple, or null for an empty or absent slot
	 */
	protected byte[][] decode(int slot) {
		if (slot < 0 || slot >= getSlotCount()) {
			return null;
		}
		int offset = handle.readInt(SLOT_DIRECTORY_OFFSET + 4 * slot);
		if (offset == 0) {
			return null;
		}
		int count = handle.readInt(offset);
		byte[][] fields = new byte[count][];
		// Data follows the count and the lengths: 3 fields put it 4 + 4 * 3 = 16 bytes after the
		// record offset.
		int data = offset + 4 + 4 * count;
		for (int i = 0; i < count; i++) {
			int length = handle.readInt(offset + 4 + 4 * i);
			// Length -1 marks a null field, which takes no data bytes.
			if (length >= 0) {
				fields[i] = handle.readBytes(data, length);
				data += length;
			}
		}
		return fields;
	}

	private byte[][][] decodeAll(int slots) {
		byte[][][] tuples = new byte[slots][][];
		for (int i = 0; i < slots; i++) {
			tuples[i] = decode(i);
		}
		return tuples;
	}

	/**
	 * Writes the slot directory and all records anew.
	 * 
	 * @return false (page unchanged) if they do not fit
	 */
	private boolean encodeAll(byte[][][] tuples) {
		int end = handle.getPageSize();
		// The size is summed before anything is written, so a failed write leaves the page as it
		// was. Example: 2 slots, one holding fields of 2 bytes and null, need the header plus 8
		// directory bytes plus a 4 + 8 + 2 = 14 byte record.
		int needed = SLOT_DIRECTORY_OFFSET + 4 * tuples.length;
		for (byte[][] fields : tuples) {
			if (fields != null) {
				needed += 4 + 4 * fields.length;
				for (byte[] field : fields) {
					needed += (field == null) ? 0 : field.length;
				}
			}
		}
		if (needed > end) {
			return false;
		}
		for (int slot = 0; slot < tuples.length; slot++) {
			byte[][] fields = tuples[slot];
			// Offset 0 means an empty slot; no record can start there because the page header
			// holds byte 0.
			int offset = 0;
			if (fields != null) {
				int size = 4 + 4 * fields.length;
				for (byte[] field : fields) {
					size += (field == null) ? 0 : field.length;
				}
				// Records are laid out downward from the page end in slot order, so slot 0 lies
				// highest.
				end -= size;
				offset = end;
				handle.writeInt(offset, fields.length);
				int data = offset + 4 + 4 * fields.length;
				for (int i = 0; i < fields.length; i++) {
					byte[] field = fields[i];
					handle.writeInt(offset + 4 + 4 * i, (field == null) ? -1 : field.length);
					if (field != null) {
						handle.replaceBytes(data, field.length, field);
						data += field.length;
					}
				}
			}
			handle.writeInt(SLOT_DIRECTORY_OFFSET + 4 * slot, offset);
		}
		handle.writeInt(SLOT_COUNT_OFFSET, tuples.length);
		handle.writeInt(RECORD_AREA_OFFSET, end);
		return true;
	}
}
