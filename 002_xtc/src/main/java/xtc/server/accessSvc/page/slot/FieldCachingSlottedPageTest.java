package xtc.server.accessSvc.page.slot;

import org.junit.Test;

/**
 * Test case for a {@link FieldCachingSlottedPage} class.
 */
public class FieldCachingSlottedPageTest extends SlottedPageTest {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		
		// wrap the provided page buffer with a field caching page
		this.page = new FieldCachingSlottedPage(this.buffer, this.page.getHandle());
	}

	/**
	 * Test case for an updateField operation on a page holding two tuples,
	 * which must not corrupt the data or the page structure.
	 */
	@Test
	public void testUpdateOfFieldBug() {
		// format page
		this.page.format(this.page.getHandle().getPageID());

		byte[][] tup1p = { { 12 }, { 3 }, { 1 }, { 1 }, { 8, 0, 0, 12 },
				{ 8, 0, 0, 5 } };

		byte[][] tup2p = { { 12, -28 }, { 12, -26 } };

		ArrayTuple tup1 = new ArrayTuple(tup1p);
		ArrayTuple tup2 = new ArrayTuple(tup2p);

		// insert two tuples
		this.verifiedWrite(0, tup1, true);
		// A second tuple on the page means the field update has to leave a neighbouring record
		// intact.
		this.verifiedWrite(1, tup2, true);

		// The field is read, changed in place and written back, so the update has the same length
		// as the stored value.
		byte[] field = this.page.readField(0, 0);
		field[0] = 8;
		this.verifiedFieldUpdate(0, 0, field);
	}
}
