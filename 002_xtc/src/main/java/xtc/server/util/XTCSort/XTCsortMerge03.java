package xtc.server.util.XTCSort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.PriorityQueue;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;

/**
 * External merge sort. Items are collected in a sorted {@link SimpleList} until their sizes
 * ({@link XTCsortItem#getSize()}) would exceed the memory limit; then the list is written as a
 * sorted run to a temporary file in the directory <code>dirTempFiles</code>. finalizeSort merges
 * all runs; without runs the items are read straight from memory. Order is
 * {@link XTCsortItem#compareDeepTo} by key type, then value type, reversed for DESC.
 */
public class XTCsortMerge03 implements XTCsort {

	private SortType type;

	private FieldType keyType;

	private FieldType valueType;

	private int memoryLimit;

	private SortDirection direction;

	private SimpleList list;

	private int memoryUsed;

	private long itemCount;

	private int runCount;

	private final ArrayList<File> runFiles = new ArrayList<File>();

	/** read position in memory when there are no runs */
	private XTCsortItem nextInMemory;

	/** merge state: one reader per run, ordered by its current item */
	private PriorityQueue<Run> mergeQueue;

	public XTCsortMerge03() {
	}

	public void SortInitialize(XTCtransaction tid, SortType type, FieldType keyType,
			FieldType valueType, int memoryLimit, SortDirection direction) {
		this.type = type;
		this.keyType = keyType;
		this.valueType = valueType;
		this.memoryLimit = memoryLimit;
		this.direction = direction;
		this.list = new SimpleList(keyType, valueType);
		this.memoryUsed = 0;
		this.itemCount = 0;
		this.runCount = 0;
	}

	public void addItem(XTCsortItem item) throws XTCexception {
		// A run is written only from a non-empty list, so an item bigger than the limit is still
		// accepted. With limit 100, 80 used and an item of 30, a run is written and the list then
		// holds 30.
		if ((list.length > 0) && (memoryUsed + item.getSize() > memoryLimit)) {
			try {
				writeRun();
			} catch (IOException e) {
				throw new XTCexception(e);
			}
		}
		list.add_sorted(item);
		// Counts item sizes as getSize reports them.
		memoryUsed += item.getSize();
		itemCount++;
	}

	public void finalizeSort() {
		// Without runs the items are served from the list; no file is written.
		if (runFiles.isEmpty()) {
			nextInMemory = first();
			return;
		}
		try {
			// The rest of the list becomes a last run, so the merge reads every item from files.
			if (list.length > 0) {
				writeRun();
			}
			// runFiles is not empty here, and PriorityQueue rejects a capacity below 1.
			mergeQueue = new PriorityQueue<Run>(runFiles.size());
			for (File f : runFiles) {
				Run run = new Run(f);
				// An empty run is dropped; advance has already closed it.
				if (run.advance()) {
					mergeQueue.add(run);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public XTCsortItem getNextItem() {
		if (mergeQueue == null) {
			XTCsortItem item = nextInMemory;
			if (item != null) {
				// DESC walks back by last from the tail that first found.
				nextInMemory = (direction == SortDirection.DESC) ? item.last : item.next;
			}
			return item;
		}
		// The run is polled before advance changes its current item; changing it inside the queue
		// would corrupt the heap order.
		Run run = mergeQueue.poll();
		if (run == null) {
			return null;
		}
		XTCsortItem item = run.current;
		try {
			// advance replaces current, so the item was taken out first.
			if (run.advance()) {
				mergeQueue.add(run);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return item;
	}

	/**
	 * Closes and deletes all run files and drops the items held.
	 */
	public void cleanSort() {
		// Runs still queued are open; runs that reached their end closed themselves in advance.
		if (mergeQueue != null) {
			for (Run run : mergeQueue) {
				run.close();
			}
			mergeQueue = null;
		}
		for (File f : runFiles) {
			// Readers are closed first, then the run files are deleted.
			f.delete();
		}
		runFiles.clear();
		if (list != null) {
			list.clear();
		}
		nextInMemory = null;
		memoryUsed = 0;
	}

	public String toInfo() {
		return "[XTCsortMerge03] type=" + type + " direction=" + direction + " keyType=" + keyType
				+ " valueType=" + valueType + " memoryLimit=" + memoryLimit + " items=" + itemCount
				+ " runs=" + runCount;
	}

	/**
	 * @return the first item of the list in output order
	 */
	private XTCsortItem first() {
		XTCsortItem item = list.get_head();
		if ((direction == SortDirection.DESC) && (item != null)) {
			// The tail is found by walking from the head, which takes time linear in the list
			// length.
			while (item.next != null) {
				item = item.next;
			}
		}
		return item;
	}

	private int compare(XTCsortItem a, XTCsortItem b) {
		int c = a.compareDeepTo(b, keyType, valueType);
		// Negated for DESC, so the queue's least element is the largest.
		return (direction == SortDirection.DESC) ? -c : c;
	}

	/**
	 * Writes the list in output order to a new run file and empties it.
	 */
	private void writeRun() throws IOException {
		String dir = Config.getString("dirTempFiles");
		// A null directory makes createTempFile use the system temporary directory.
		File f = File.createTempFile("XTCsort", ".run", (dir == null) ? null : new File(dir));
		runFiles.add(f);
		runCount++;
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(f), outputBufferSize));
		try {
			// Items are written in output order, so each run is sorted as the merge requires.
			for (XTCsortItem item = first(); item != null;
					item = (direction == SortDirection.DESC) ? item.last : item.next) {
				// Format per item: int key length, key, then int value length and value, or -1 for
				// no value.
				out.writeInt(item.key.length);
				out.write(item.key);
				if (item.value == null) {
					out.writeInt(-1);
				} else {
					out.writeInt(item.value.length);
					out.write(item.value);
				}
			}
		} finally {
			out.close();
		}
		list.clear();
		memoryUsed = 0;
	}

	/**
	 * Reader of one run file; current is the item read last.
	 */
	private class Run implements Comparable<Run> {

		private final DataInputStream in;

		XTCsortItem current;

		Run(File f) throws IOException {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(f),
					inputBufferSize));
		}

		/**
		 * Reads the next item into current; closes the file at its end.
		 * @return false at the end of the run
		 */
		boolean advance() throws IOException {
			int keyLength;
			try {
				// End of file is expected only at an item boundary; an end inside an item throws
				// EOFException from readFully or readInt.
				keyLength = in.readInt();
			} catch (EOFException e) {
				current = null;
				close();
				return false;
			}
			byte[] key = new byte[keyLength];
			in.readFully(key);
			int valueLength = in.readInt();
			// -1 restores a null value, keeping it apart from an empty one.
			if (valueLength < 0) {
				current = new XTCsortItem(key);
			} else {
				byte[] value = new byte[valueLength];
				in.readFully(value);
				current = new XTCsortItem(key, value);
			}
			return true;
		}

		void close() {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}

		public int compareTo(Run other) {
			// Uses the outer compare, so DESC applies. current is never null here, since finished
			// runs are not queued.
			return compare(current, other.current);
		}
	}
}
