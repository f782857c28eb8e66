package xtc.server.metaData.vocabulary;

import xtc.server.XTCexception;
import xtc.server.taSvc.ResourceManagerHook;
import xtc.server.taSvc.XTCtransaction;

/**
 * This class maintains the vocabulary for prefixes and uris
 * and the different mappings vocID <-> prefix/uri.
 */
public interface DictionaryMgr extends ResourceManagerHook {

	/**
	 * Loads a vocabulary.
	 * @param voc
	 * @throws XTCexception
	 */
	public void loadVocabulary(XTCtransaction t, int voc) throws XTCexception;
	
	/**
	 * Creates a vocabulary on a transaction basis.
	 * Returns the ID of the new vocabulary.
	 * @param t
	 * @return the vocID of the new vocabulary
	 * @throws XTCexception
	 */
	public int createVocabulary(XTCtransaction t) throws XTCexception;
	
	/**
	 * Resolve a vocID according to this {@link DictionaryMgr}.
	 * @param vocID
	 * @return
	 */
	public String resolveVocabularyName(XTCtransaction t, int vocID) throws XTCexception;

	/**
	 * Get the vocID of the specified prefix.
	 * @param prefix
	 * @return
	 */
	public int getVocabularyID(XTCtransaction t, String prefix) throws XTCexception;

	/**
	 * Returns a String representation of the vocabulary.
	 * @param t
	 * @return list as String
	 * @throws XTCexception
	 */
	public String listVocabulary(XTCtransaction t) throws XTCexception;

	/**
	 * Declared without a checked exception, unlike the other lookups in this interface.
	 */
	public int getVocabularySize(XTCtransaction t);
	
	/**
	 * Returns the VocabularyController attached to this DictionaryMgr.
	 * @return
	 */
	public VocabularyController getVocabularyController();
}
