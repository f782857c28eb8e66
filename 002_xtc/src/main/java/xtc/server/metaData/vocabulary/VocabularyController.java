package xtc.server.metaData.vocabulary;

import xtc.server.taSvc.XTCtransaction;

/**
 * Interface used to implement a generic Vocabulary controller.
 * 
 */
public interface VocabularyController {

	/**
	 * Translates the given <code> String <code> to a vocabularyID.<br>
	 * If the item does not exist it will be added.
	 * @param name String
	 * @return vocabularyID
	 */
	public int translate(XTCtransaction t, String name);
	
	/**
	 * Resolves the given vocabularyID into the corresponding <code> String <code>
	 * @param vocID vocabularyID
	 * @return <code> String <code> of the vocabulary
	 */
	public String resolve(int vocID);
	
	/**
	 * Checks for existence of the given <code> String <code>.
	 * @param name
	 * @return <code> true <code> iff item exists, <code> false <code> otherwise
	 */
	public boolean exists(String name);
}
