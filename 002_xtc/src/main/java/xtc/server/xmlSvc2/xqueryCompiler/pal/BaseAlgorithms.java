package xtc.server.xmlSvc2.xqueryCompiler.pal;

import java.util.ArrayList;
import java.util.Queue;

/**
 * This class provides implementations for several algorithms used in several
 * places of the codebase.
 * 
 * 
 */
public class BaseAlgorithms {

	/**
	 * Sorts an ArrayList in place. We execute a quick-sort on the ArrayList.
	 * 
	 * @param ArrayList
	 * list ArrayList to be sorted
	 * @return ArrayList list
	 * 
	 */
	public static ArrayList sortArrayList(ArrayList list) {
		// An empty list passes right = -1, so qsort does nothing and the empty list comes back
		// unchanged.
		qsort(list, 0, list.size() - 1);
		return list;
	}

	/**
	 * swaps the contents at two indices of an arraylist
	 * 
	 * @param ArrayList
	 * arrayList
	 * @param int
	 * index1
	 * @param int
	 * index2
	 */
	private static void swap(ArrayList arrayList, int i, int j) {
		Object temp = arrayList.get(i);
		arrayList.set(i, arrayList.get(j));
		arrayList.set(j, temp);
	}

	/**
	 * partitions an arraylist
	 * 
	 * @param ArrayList
	 * arrayList
	 * @param int
	 * left
	 * @param int
	 * right
	 * @return int partitionIndex of the partition
	 */
	@SuppressWarnings("unchecked")
	private static int partition(ArrayList list, int left, int right) {
		int i = left;
		// The middle element is used as the pivot and parked at right, so a list that is already
		// sorted still splits evenly instead of recursing n levels deep.
		Object pivot = list.get(left + (right - left) / 2);
		swap(list, left + (right - left) / 2, right);

		// Elements comparing <= pivot are moved to the front, and i ends one past the last of
		// them. All elements must be mutually Comparable or a ClassCastException is thrown.
		for (int k = left; k < right; k++) {
			if (((Comparable) list.get(k)).compareTo(pivot) <= 0) {
				swap(list, i++, k);
			}
		}
		// Moves the pivot from right into its final slot i. Everything left of i is <= pivot and
		// everything right of it is greater.
		swap(list, i, right);

		return i;
	}

	/**
	 * quicksorts a range of an ArrayList in place
	 * 
	 * @param ArrayList
	 * list
	 * @param int
	 * left
	 * @param int
	 * right
	 */
	private static void qsort(ArrayList list, int left, int right) {
		// A range of zero or one element is already sorted, so recursion stops there.
		if (right > left) {
			int pivotNewIndex = partition(list, left, right);
			qsort(list, left, pivotNewIndex - 1);
			qsort(list, pivotNewIndex + 1, right);
		}
	}

	/**
	 * merges a bunch of queues into a single output ArrayList
	 * 
	 * @param Queue[]
	 * queues list of queues as input
	 * @return Arraylist list with the merged queues
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList mergeQueues(Queue... queues) {
		ArrayList mergeList = new ArrayList();

		// Empty queues are dropped up front because getSmallestElement calls element() on every
		// queue it holds.
		ArrayList qsList = new ArrayList(queues.length);
		for (int i = 0; i < queues.length; i++)
			if (!queues[i].isEmpty())
				qsList.add(queues[i]);

		// Each round removes one element, and a queue leaves qsList once it is drained, so the
		// loop ends after as many rounds as there are elements. The output is sorted only if every
		// input queue is already sorted ascending.
		while (!qsList.isEmpty()) {
			mergeList.add(getSmallestElement(qsList));
		}

		return mergeList;
	}

	/**
	 * gets the smallest element of a list of queues (necessary for merging the
	 * queues)
	 * 
	 * @param ArrayList
	 * queuesList input list
	 * @return Object object this is the smallest element in the list of queues,
	 * cast next to the correct type when saving it to an ArrayList
	 */
	@SuppressWarnings("unchecked")
	private static Object getSmallestElement(ArrayList<Queue> queuesList) {
		int index = 0;
		// The caller guarantees queuesList is non-empty and that no queue in it is empty.
		Comparable el = (Comparable) queuesList.get(0).element();
		for (int i = 0; i < queuesList.size(); i++) {
			// Strict > keeps the first queue on ties, so equal heads are taken in the order the
			// queues were passed.
			if (el.compareTo(queuesList.get(i).element()) > 0) {
				index = i;
				el = (Comparable) queuesList.get(i).element();
			}
		}
		// The chosen head is consumed from its queue, and that queue is dropped once empty so the
		// next call never sees an empty queue.
		queuesList.get(index).remove();
		if (queuesList.get(index).isEmpty())
			queuesList.remove(index);
		return el;
	}

}
