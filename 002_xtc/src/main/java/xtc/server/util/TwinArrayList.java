package xtc.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * List of pairs, kept as two parallel lists of equal length: pair i is (getL1(i), getL2(i)).
 */
public class TwinArrayList<L1, L2> {

	private ArrayList<L1> l1;

	private ArrayList<L2> l2;

	public TwinArrayList() {
		l1 = new ArrayList<L1>();
		l2 = new ArrayList<L2>();
	}

	public TwinArrayList(int initialCapacity) {
		l1 = new ArrayList<L1>(initialCapacity);
		l2 = new ArrayList<L2>(initialCapacity);
	}

	/**
	 * Every mutator changes both lists, so they keep equal lengths and pair i stays aligned.
	 */
	public void add(L1 a, L2 b) {
		l1.add(a);
		l2.add(b);
	}

	public L1 getL1(int i) {
		return l1.get(i);
	}

	public L2 getL2(int i) {
		return l2.get(i);
	}

	/**
	 * @return the first elements of all pairs, in pair order
	 */
	public ArrayList<L1> getL1() {
		// The live list, not a copy; adding or removing through it breaks the pairing.
		return l1;
	}

	public int size() {
		return l1.size();
	}

	/**
	 * @return the index of the first pair whose first element equals o, or -1
	 */
	public int indexOfL1(Object o) {
		// Compares with equals; a null argument finds the first null element.
		return l1.indexOf(o);
	}

	public boolean containsL1(Object o) {
		return l1.contains(o);
	}

	public void remove(int index) {
		l1.remove(index);
		l2.remove(index);
	}

	public void clear() {
		l1.clear();
		l2.clear();
	}

	/**
	 * Reorders the pairs by their first elements; pairs with equal elements keep their order.
	 */
	public void sortBasedOnL1(final Comparator<? super L1> c) {
		// The order is computed first, since reorder replaces the lists.
		reorder(sortedOrder(l1, c));
	}

	/**
	 * Reorders the pairs by their second elements; pairs with equal elements keep their order.
	 */
	public void sortBasedOnL2(final Comparator<? super L2> c) {
		reorder(sortedOrder(l2, c));
	}

	private static <T> Integer[] sortedOrder(final ArrayList<T> list, final Comparator<? super T> c) {
		// Indices are sorted instead of elements, so one permutation can be applied to both lists.
		Integer[] order = new Integer[list.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Arrays.sort of objects is a stable merge sort
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer i, Integer j) {
				return c.compare(list.get(i), list.get(j));
			}
		});
		return order;
	}

	private void reorder(Integer[] order) {
		ArrayList<L1> n1 = new ArrayList<L1>(order.length);
		ArrayList<L2> n2 = new ArrayList<L2>(order.length);
		// With order [2, 0, 1], old pair 2 becomes new pair 0.
		for (int i : order) {
			n1.add(l1.get(i));
			n2.add(l2.get(i));
		}
		// New lists replace the old ones, so a list got earlier from getL1 no longer tracks this
		// object.
		l1 = n1;
		l2 = n2;
	}
}
