/*
 * Passes items through unsorted, first in, first out: SortInitialize empties the queue, addItem
 * appends, and getNextItem removes from the head, returning null once empty. The type, direction
 * and memory limit are ignored, and finalizeSort does nothing.
 */
package xtc.server.util.XTCSort;

import java.util.ArrayDeque;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.taSvc.XTCtransaction;

/**
 * Sort component that does not sort: items come back in the order they were added.
 */
public class XTCsortNoSort implements XTCsort {

	private ArrayDeque<XTCsortItem> items = new ArrayDeque<XTCsortItem>();

	private long itemCount;

	public XTCsortNoSort() {
	}

	public void SortInitialize(XTCtransaction tid, SortType type, FieldType keyType,
			FieldType valueType, int memoryLimit, SortDirection direction) {
		items.clear();
		itemCount = 0;
	}

	public void addItem(XTCsortItem item) {
		items.add(item);
		itemCount++;
	}

	public void finalizeSort() {
	}

	public XTCsortItem getNextItem() {
		return items.poll();
	}

	public void cleanSort() {
		items.clear();
	}

	public String toInfo() {
		return "[XTCsortNoSort] items=" + itemCount;
	}
}
