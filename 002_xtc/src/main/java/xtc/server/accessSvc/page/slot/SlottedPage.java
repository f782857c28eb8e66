package xtc.server.accessSvc.page.slot;

import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;

/**
 * A page holding tuples in numbered slots. The caller fixes and latches the page handle; the
 * slotted page only reads and writes its bytes.
 */
public interface SlottedPage {

	/**
	 * @return the page handle this slotted page works on
	 */
	public PageHandle getHandle();

	/**
	 * Turns the page into an empty slotted page (page type
	 * {@link xtc.server.accessSvc.index.impl.PageType#SLOTTED_PAGE}) with the given page ID.
	 */
	public void format(PageID pageID);

	/**
	 * @return the tuple of the slot, or null if the slot is empty
	 */
	public Tuple read(int slot);

	/**
	 * @return the value of field <code>field</code> of the tuple in the slot, or null if the slot
	 *         or the field is empty
	 */
	public byte[] readField(int slot, int field);

	/**
	 * Stores the tuple in the slot, replacing what the slot held.
	 * 
	 * @return false if the page has no room for it (the page is then unchanged)
	 */
	public boolean write(int slot, Tuple tuple);

	/**
	 * Replaces one field of the tuple in the slot.
	 * 
	 * @return false if the slot is empty or the page has no room for the new value (the page is
	 *         then unchanged)
	 */
	public boolean updateField(int slot, int field, byte[] value);
}
