package xtc.server.docStatInfo.text;

import xtc.server.XTCexception;

/**
 * Word frequencies of a text: a {@link TextFrequency} whose entries are the single words of the
 * texts added, not whole texts.
 */
public class WordFrequency extends TextFrequency {

	private static final long serialVersionUID = 1L;

	public WordFrequency() {
		super();
	}

	/**
	 * Counts one word.
	 */
	public void addWordOccurrence(String word) throws XTCexception {
		// Calls the parent directly; going through the override would split the word again.
		super.addTextOccurrence(word);
	}

	/**
	 * Splits the text at single spaces and counts each word.
	 */
	@Override
	public void addTextOccurrence(String text) throws XTCexception {
		// The ends are trimmed of all whitespace, but inside the text only the space character
		// separates words. Tabs and line breaks stay inside a word.
		String[] words = text.trim().split(" ");
		for (String w : words) addWordOccurrence(w);
	}
}
