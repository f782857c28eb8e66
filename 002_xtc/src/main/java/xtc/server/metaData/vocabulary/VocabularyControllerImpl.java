package xtc.server.metaData.vocabulary;

import xtc.server.taSvc.XTCtransaction;

/**
 * Concrete implementation of the vocabularyController.<br>
 * Wrapper class for the dictionaryManager.
 */
public class VocabularyControllerImpl implements VocabularyController {

	/**
	 * Calls go to DictionaryMgr03 methods that take no transaction, except translate.
	 */
	private final DictionaryMgr03 dictionaryMgr;

	/**
	 * Constructs a VocabularyController.
	 * @param dictionaryMgr
	 */
	public VocabularyControllerImpl( DictionaryMgr03 dictionaryMgr) {
		this.dictionaryMgr = dictionaryMgr;
	}

	@Override
	public String resolve(final int vocID) {
		return dictionaryMgr.resolve(vocID);
	}

	@Override
	public int translate(final XTCtransaction t, final String name) {
		// Per the VocabularyController contract, an unknown name is added rather than rejected.
		return dictionaryMgr.getVocabularyID(t, name);
	}

	@Override
	public boolean exists(final String name) {
		// Checks existence only and never adds, unlike translate.
		return dictionaryMgr.exists(name);
	}

}
