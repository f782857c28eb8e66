package xtc.server.accessSvc.page.slot;

import java.util.HashMap;
import java.util.Map;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Slotted page that keeps the decoded tuples in the cache of the page handle, so that repeated
 * reads of a page do not decode it again. Every change made through this class updates the page
 * and drops the cached tuples; changes to the page must therefore go through this class.
 */
public class FieldCachingSlottedPage extends SimpleSlottedPage {

	/** decoded tuples of one page, kept as the cache object of its handle */
	private static final class FieldCache {
		/**
		 * Slot number to decoded fields. A null value records an empty slot, which is why cached
		 * tests containsKey rather than get.
		 */
		final Map<Integer, byte[][]> tuples = new HashMap<Integer, byte[][]>();
	}

	public FieldCachingSlottedPage(Buffer buffer, PageHandle handle) {
		super(buffer, handle);
	}

	@Override
	public void format(PageID pageID) {
		super.format(pageID);
		// Without the clear, tuples cached for the old page content would outlive the format.
		clearCache();
	}

	@Override
	public Tuple read(int slot) {
		byte[][] fields = cached(slot);
		// Hands out copies, so a caller calling set on the tuple cannot change the cached arrays.
		return (fields == null) ? null : new ArrayTuple(copy(fields));
	}

	@Override
	public byte[] readField(int slot, int field) {
		byte[][] fields = cached(slot);
		if (fields == null || field < 0 || field >= fields.length || fields[field] == null) {
			return null;
		}
		// a copy: a caller changing the returned array must not change the cache
		return fields[field].clone();
	}

	@Override
	public boolean write(int slot, Tuple tuple) {
		// Cleared even when the write fails; the next read only decodes again.
		clearCache();
		return super.write(slot, tuple);
	}

	@Override
	public boolean updateField(int slot, int field, byte[] value) {
		clearCache();
		return super.updateField(slot, field, value);
	}

	private FieldCache getCache() {
		Object cache = handle.getCache();
		if (!(cache instanceof FieldCache)) {
			// Replaces whatever other object the handle cached.
			handle.setCache(new FieldCache());
			cache = handle.getCache();
		}
		// Null if the handle did not keep the new cache; cached then decodes on every read.
		return (cache instanceof FieldCache) ? (FieldCache) cache : null;
	}

	private byte[][] cached(int slot) {
		FieldCache cache = getCache();
		if (cache == null) {
			return decode(slot);
		}
		// The cache object is the lock, so lookups and clears of threads sharing the handle do not
		// overlap.
		synchronized (cache) {
			if (!cache.tuples.containsKey(slot)) {
				cache.tuples.put(slot, decode(slot));
			}
			return cache.tuples.get(slot);
		}
	}

	private void clearCache() {
		FieldCache cache = getCache();
		if (cache != null) {
			synchronized (cache) {
				cache.tuples.clear();
			}
		}
	}

	private static byte[][] copy(byte[][] fields) {
		byte[][] copy = new byte[fields.length][];
		for (int i = 0; i < fields.length; i++) {
			copy[i] = (fields[i] == null) ? null : fields[i].clone();
		}
		return copy;
	}
}
