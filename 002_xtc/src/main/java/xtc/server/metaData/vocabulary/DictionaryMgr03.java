package xtc.server.metaData.vocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * The vocabulary of the database: the mapping of element and attribute names to vocIDs, held in
 * memory ({@link ConcurrentIntHashMapMapping}) and stored in an index of container 0 (key vocID,
 * value name). VocID 0 is reserved (it is the wildcard of the statistics and not matched by
 * path patterns), so names get IDs from 1 on.
 * <p>
 * New names get their ID at once; they are written to the index when a read-write transaction
 * that used the vocabulary while unwritten names existed commits (this manager registers itself
 * as its {@link xtc.server.taSvc.ResourceManagerHook}).
 */
public class DictionaryMgr03 implements DictionaryMgr {

	/** container of the vocabulary index */
	private static final int CONTAINER_NO = 0;

	/** the entry holding the reserved vocID 0 */
	private static final String RESERVED = "";

	private final Index index;

	private final VocIDMapping mapping;

	private final VocabularyController vocabularyController;

	/** root page of the vocabulary index, -1 until created or loaded */
	private volatile int vocIdx = -1;

	/** names with an ID that are not yet written to the index */
	private final ConcurrentSkipListMap<Integer, String> unsaved = new ConcurrentSkipListMap<Integer, String>();

	/** transactions this manager is registered with as hook */
	private final Set<XTCtransaction> hooked = Collections.newSetFromMap(new ConcurrentHashMap<XTCtransaction, Boolean>());

	/** names written to the index by a prepared transaction, given back to unsaved on abort */
	private final Map<XTCtransaction, Map<Integer, String>> written = Collections
			.synchronizedMap(new WeakHashMap<XTCtransaction, Map<Integer, String>>());

	public DictionaryMgr03(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
		this.mapping = new ConcurrentIntHashMapMapping(256);
		this.mapping.add(RESERVED);
		this.vocabularyController = new VocabularyControllerImpl(this);
	}

	@Override
	public int createVocabulary(XTCtransaction t) throws XTCexception {
		try {
			PageID root = index.createIndex(t, CONTAINER_NO, FieldType.INTEGER, FieldType.STRING, true);
			vocIdx = root.value();
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
		if (!unsaved.isEmpty() && hooked.add(t)) {
			t.addHook(this);
		}
		return vocIdx;
	}

	/**
	 * Loads the vocabulary stored in the index with root page vocIdx. The entries are added in
	 * ascending vocID order, so that every name gets its stored ID again.
	 */
	@Override
	public void loadVocabulary(XTCtransaction t, int vocIdx) throws XTCexception {
		List<byte[][]> entries = new ArrayList<byte[][]>();
		try {
			IndexIterator it = index.open(t, new PageID(vocIdx), SearchMode.FIRST, null, null, OpenMode.READ);
			while (it.getKey() != null) {
				entries.add(new byte[][] { it.getKey(), it.getValue() });
				it.next();
			}
			it.close();
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
		Collections.sort(entries, new Comparator<byte[][]>() {
			@Override
			public int compare(byte[][] e1, byte[][] e2) {
				return Integer.compare(XTCcalc.getInt(e1[0]), XTCcalc.getInt(e2[0]));
			}
		});
		for (byte[][] entry : entries) {
			int vocID = XTCcalc.getInt(entry[0]);
			// IDs handed out but never written (transaction not committed) are kept free
			while (mapping.size() < vocID) {
				mapping.add("\u0000" + mapping.size());
			}
			int newID = mapping.add(XTCcalc.getString(entry[1]));
			if (newID != vocID) {
				throw new XTCexception("Vocabulary entry " + vocID + " (" + XTCcalc.getString(entry[1])
						+ ") loaded as " + newID);
			}
		}
		this.vocIdx = vocIdx;
	}

	@Override
	public String resolveVocabularyName(XTCtransaction t, int vocID) throws XTCexception {
		return mapping.resolve(vocID);
	}

	/**
	 * Translates the name; an unknown name is added to the vocabulary.
	 */
	@Override
	public int getVocabularyID(XTCtransaction t, String name) {
		int vocID = mapping.translate(name);
		if (vocID == -1 || vocID == Integer.MAX_VALUE) {
			vocID = mapping.add(name);
			unsaved.putIfAbsent(vocID, name);
		}
		if (!unsaved.isEmpty() && t != null && !t.isReadOnly() && hooked.add(t)) {
			t.addHook(this);
		}
		return vocID;
	}

	@Override
	public String listVocabulary(XTCtransaction t) throws XTCexception {
		StringBuilder sb = new StringBuilder();
		for (int vocID = 1; vocID < mapping.size(); vocID++) {
			sb.append(vocID).append(' ').append(mapping.resolve(vocID)).append('\n');
		}
		return sb.toString();
	}

	@Override
	public int getVocabularySize(XTCtransaction t) {
		return mapping.size();
	}

	@Override
	public VocabularyController getVocabularyController() {
		return vocabularyController;
	}

	/**
	 * Writes the names not yet stored to the vocabulary index.
	 */
	@Override
	public synchronized void prepare(XTCtransaction transaction) throws XTCexception {
		hooked.remove(transaction);
		if (vocIdx == -1) {
			return;
		}
		PageID root = new PageID(vocIdx);
		Map<Integer, String> done = written.get(transaction);
		if (done == null) {
			done = new ConcurrentHashMap<Integer, String>();
			written.put(transaction, done);
		}
		for (Map.Entry<Integer, String> entry : unsaved.entrySet()) {
			if (unsaved.remove(entry.getKey()) == null) {
				continue;
			}
			try {
				index.insert(transaction, root, XTCcalc.getBytes(entry.getKey()), XTCcalc.getBytes(entry.getValue()));
				done.put(entry.getKey(), entry.getValue());
			} catch (IndexAccessException e) {
				unsaved.put(entry.getKey(), entry.getValue());
				throw new XTCexception(e);
			}
		}
	}

	@Override
	public void abort(XTCtransaction transaction) throws XTCexception {
		hooked.remove(transaction);
		Map<Integer, String> done = written.remove(transaction);
		if (done != null) {
			unsaved.putAll(done);
		}
	}

	/**
	 * @return the name of the vocID, or null if unknown
	 */
	public String resolve(int vocID) {
		return mapping.resolve(vocID);
	}

	/**
	 * @return true if the name is in the vocabulary (the name is not added)
	 */
	public boolean exists(String name) {
		return mapping.exists(name);
	}
}
