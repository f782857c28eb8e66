package xtc.server.accessSvc.page.slot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.impl.TaMgrMockup;

/**
 * Test case for a slotted page over a page of an in-memory buffer. Every write is checked by
 * reading back through the page under test and through a fresh {@link SimpleSlottedPage} over
 * the same page bytes, and by comparing every other slot with its content before the write.
 */
public class SlottedPageTest {

	protected static final int CONTAINER_NO = 0;

	/**
	 * A small page lets testPageFull fill it with a few tuples.
	 */
	protected static final int PAGE_SIZE = 512;

	protected BufferManagerMockup bufferManager;

	protected Buffer buffer;

	protected SlottedPage page;

	@Before
	public void setUp() throws Exception {
		TaMgrMockup taMgr = new TaMgrMockup();
		bufferManager = new BufferManagerMockup(taMgr.getLog());
		bufferManager.createBuffer(10, PAGE_SIZE, CONTAINER_NO, getClass().getSimpleName() + ".cnt", 10, 10);
		buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		// stays fixed and latched exclusively until tearDown
		PageHandle handle = buffer.allocatePage(null, null, false, -1);
		page = new SimpleSlottedPage(buffer, handle);
		page.format(handle.getPageID());
	}

	@After
	public void tearDown() throws Exception {
		PageHandle handle = page.getHandle();
		handle.latch.unlatch();
		buffer.unfixPage(handle);
		bufferManager.shutdown();
	}

	@Test
	public void testWriteAndOverwrite() {
		verifiedWrite(0, new ArrayTuple(new byte[][] { { 1, 2 }, null, {} }), true);
		verifiedWrite(3, new ArrayTuple(new byte[][] { { 3 } }), true);
		assertNull(page.read(1));
		// a longer tuple in slot 0 moves the other records
		verifiedWrite(0, new ArrayTuple(new byte[][] { new byte[100], { 5 } }), true);
		verifiedFieldUpdate(3, 0, new byte[] { 7, 7, 7 });
		// Slot 1 lies within the slot count but is empty, so the update must fail.
		assertFalse(page.updateField(1, 0, new byte[] { 1 }));
	}

	@Test
	public void testPageFull() {
		// Each tuple takes 128 data bytes, an 8 byte record head and a 4 byte slot entry, 140
		// bytes in all, so a 512 byte page holds at most three.
		byte[][] fields = { new byte[PAGE_SIZE / 4] };
		int slot = 0;
		while (page.write(slot, new ArrayTuple(fields))) {
			slot++;
		}
		// With fewer than two records the full page would test nothing about moving other records.
		assertTrue(slot > 1);
		// The failing write must leave every other slot unchanged.
		verifiedWrite(slot, new ArrayTuple(fields), false);
		// 10 bytes replace 128, so the update fits even on a full page.
		verifiedFieldUpdate(0, 0, new byte[10]);
	}

	/**
	 * Writes the tuple into the slot and checks the result: on success the slot holds the tuple,
	 * otherwise the slot is unchanged; every other slot is unchanged either way.
	 */
	protected void verifiedWrite(int slot, Tuple t, boolean expectSuccess) {
		// Includes the target slot even past the slot count, where it must read as null before the
		// write.
		Tuple[] before = readAll(slot + 1);
		assertEquals("write into slot " + slot, expectSuccess, page.write(slot, t));
		for (int i = 0; i < before.length; i++) {
			Tuple expected = (i == slot && expectSuccess) ? t : before[i];
			assertTuple(i, expected, page.read(i));
			// A fresh SimpleSlottedPage decodes the page bytes themselves and bypasses any cache
			// of the page under test.
			assertTuple(i, expected, new SimpleSlottedPage(buffer, page.getHandle()).read(i));
			if (expected != null) {
				for (int f = 0; f < expected.getSize(); f++) {
					assertArrayEquals(expected.get(f), page.readField(i, f));
				}
			}
		}
	}

	/**
	 * Updates one field and checks that only this field changed.
	 */
	protected void verifiedFieldUpdate(int slot, int field, byte[] value) {
		Tuple[] before = readAll(slot + 1);
		// Cloned so the value the page keeps is not the caller's array.
		value = value.clone();
		assertTrue("update of slot " + slot + " field " + field, page.updateField(slot, field, value));
		// before[slot] cannot be null here: the update was asserted to succeed, and that needs a
		// filled slot.
		before[slot].set(field, value);
		for (int i = 0; i < before.length; i++) {
			assertTuple(i, before[i], page.read(i));
			assertTuple(i, before[i], new SimpleSlottedPage(buffer, page.getHandle()).read(i));
		}
		assertArrayEquals(value, page.readField(slot, field));
	}

	/** the tuples of the first slots (at least <code>slots</code>, or as many as the page has) */
	private Tuple[] readAll(int slots) {
		// page is typed as SlottedPage, which has no getSlotCount, so the count comes from a
		// SimpleSlottedPage.
		int count = Math.max(slots, new SimpleSlottedPage(buffer, page.getHandle()).getSlotCount());
		Tuple[] tuples = new Tuple[count];
		for (int i = 0; i < count; i++) {
			tuples[i] = page.read(i);
		}
		return tuples;
	}

	private static void assertTuple(int slot, Tuple expected, Tuple actual) {
		if (expected == null) {
			assertNull("slot " + slot, actual);
			return;
		}
		assertEquals("fields of slot " + slot, expected.getSize(), actual.getSize());
		for (int f = 0; f < expected.getSize(); f++) {
			assertArrayEquals("slot " + slot + " field " + f, expected.get(f), actual.get(f));
		}
	}
}
