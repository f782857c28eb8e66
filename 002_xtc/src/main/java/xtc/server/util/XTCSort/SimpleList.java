/*
 * Keeps XTCsortItems in a doubly linked list ordered by compareDeepTo under the given key and
 * value field types. A sparse index holds list nodes spaced index_step items apart, so add_sorted
 * can skip ahead before it scans. add_sorted, remove_head and clear each reset the cached position
 * used by get, which lets reads by ascending number cost one link step each. Items that compare
 * equal stay in arrival order, because the scan passes every item that compares less than or
 * equal.
 */
package xtc.server.util.XTCSort;

import java.util.ArrayList;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.XTCcalc;

class SimpleList {

	public XTCsortItem start = null;
	public int length = 0;

	/**
	 * Entry i points at the node at position i*index_step, starting from start; add_sorted and
	 * remove_head move entries so this spacing holds as items come and go.
	 */
	ArrayList<XTCsortItem> index = new ArrayList<XTCsortItem>();
	int index_step = 200;

	static final boolean debug = false;

	/**
	 * Adding one to -2 never gives a valid item number, so after a reset the next get walks from
	 * start.
	 */
	private int last_delivered_item_nr = -2;
	XTCsortItem last_delivered_item = null;

	private FieldType keyType;
	private FieldType valueType = null;

	SimpleList(FieldType keyType, FieldType valueType) {
		super();
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public void add_sorted(XTCsortItem start) {
		if (this.start == null) {
			this.start = start;
			index.add(this.start);
		} else {
			XTCsortItem root;
			int index_no = 0;
			int search_from_no = 0;
			root = index.get(index_no);
			XTCsortItem last_root = root;
			// Stops at the first index entry greater than the new item; last_root keeps the entry
			// before it, where the linear scan begins, and search_from_no grows by index_step per
			// entry passed.
			while ((root != null) && (root.compareDeepTo(start, keyType, valueType) <= 0)) {
				index_no++;
				search_from_no += index_step;
				last_root = root;
				if (index.size() == index_no) {
					root = null;
				} else {
					root = index.get(index_no);
				}
			}
			if (root == null) {
				root = this.start;
			}

			// Takes back the last step so search_from_no is last_root's position. For example, a
			// new item above entries 0 and 1 but below entry 2 leaves the loop at 400, and the
			// scan starts at position 200.
			if (search_from_no > 0) {
				search_from_no = search_from_no - index_step;
			}
			XTCsortItem searchItem = last_root;
			XTCsortItem last_searchItem = null;

			while ((searchItem != null) && (searchItem.compareDeepTo(start, keyType, valueType) <= 0)) {
				search_from_no++;
				last_searchItem = searchItem;
				searchItem = searchItem.next;
			}

			// Three cases: the scan ran off the end, so append at the tail; nothing compared less
			// or equal, so the item becomes the new head; otherwise splice it between the two
			// nodes.
			if (searchItem == null) {
				last_searchItem.next = start;
				start.last = last_searchItem;
			} else if (last_searchItem == null) {
				this.start.last = start;
				start.next = this.start;
				this.start = start;
			} else {
				last_searchItem.next = start;
				searchItem.last = start;
				start.next = searchItem;
				start.last = last_searchItem;
			}

			// every index entry behind the insert position moves back by one item
			index_no = (search_from_no + (index_step - 1)) / index_step;
			// With step 200, an insert behind position 202 gives search_from_no 203 and index_no
			// (203+199)/200 = 2, so entries 2 onward shift and stay on multiples of 200.
			for (; index_no < index.size(); index_no++) {
				index.set(index_no, index.get(index_no).last);
			}

			// When the length before this insert is a multiple of index_step, the tail node is
			// appended as a new index entry.
			if (length % index_step == 0) {
				root = index.get(index.size() - 1);
				while (root.next != null) {
					root = root.next;
				}
				index.add(root);
			}
		}

		length++;
		last_delivered_item_nr = -2;
		last_delivered_item = null;
	}

	public XTCsortItem get_head() {
		return start;
	}

	public XTCsortItem remove_head() {
		if (start != null) {
			// Each entry moves to its successor so the spacing stays aligned once the head leaves;
			// an entry with no successor is dropped.
			for (int idx = 0; idx < index.size(); idx++) {
				if (index.get(idx).next != null) {
					index.set(idx, index.get(idx).next);
				} else {
					index.remove(idx);
				}
			}

			XTCsortItem tmp = start;
			start = start.next;
			if (start != null) {
				start.last = null;
			}
			length--;
			last_delivered_item_nr = -2;
			last_delivered_item = null;
			return tmp;
		} else {
			return null;
		}
	}

	public void clear() {
		index = new ArrayList<XTCsortItem>();
		length = 0;
		start = null;
		last_delivered_item_nr = -2;
		last_delivered_item = null;
	}

	/**
	 * Debug text of a node list such as the index, each key followed by its value in brackets;
	 * null entries print as asterisks.
	 */
	public String getList(ArrayList<XTCsortItem> list) {
		String tmp = "[XTCsortMerge03:index] ";
		if ((list != null) && (list.size() > 0)) {
			for (int idx = 0; idx < list.size(); idx++) {
				if (list.get(idx) == null) {
					tmp += "**********";
				} else {
					tmp += XTCcalc.getString(list.get(idx).getKey()) + " ["
							+ XTCcalc.getString(list.get(idx).getValue()) + "] ";
				}
			}
		} else {
			tmp += "null or empty index";
		}

		return tmp;
	}

	public String getList() {
		String tmp = "[XTCsortMerge03:list] ";
		if (start != null) {
			XTCsortItem item = start;
			tmp += XTCcalc.getString(item.getKey()) + " ["
					+ XTCcalc.getString(item.getValue()) + "] ";
			while (item.next != null) {
				item = item.next;
				tmp += XTCcalc.getString(item.getKey()) + " ["
						+ XTCcalc.getString(item.getValue()) + "] ";
			}
			return tmp;
		} else {
			return "null list";
		}
	}

	/**
	 * Returns item nr, counted from zero. When nr directly follows the previous call, it steps one
	 * link from the cached node and returns null past the end. Otherwise it walks from start, and
	 * for nr at or beyond length the walk ends on null.
	 */
	public XTCsortItem get(int nr) {
		int pos;
		if ((last_delivered_item != null)
				&& (last_delivered_item_nr + 1 == nr)) {
			if (last_delivered_item.next != null) {
				last_delivered_item_nr++;
				last_delivered_item = last_delivered_item.next;
				return last_delivered_item;
			} else {
				return null;
			}
		} else {
			last_delivered_item = start;
			last_delivered_item_nr = 0;
			pos = 0;
			while (pos < nr) {
				if (pos < length) {
					last_delivered_item = last_delivered_item.next;
					last_delivered_item_nr++;
				}
				pos++;
			}

			return last_delivered_item;

		}
	}

}
