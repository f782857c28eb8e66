/*
 * Wraps a jline SimpleCompletor so that completion matches input typed in all lower or all upper
 * case, by registering each word in both forms; completion calls are delegated unchanged.
 */
package xtc.clp2.command.completor;

import java.util.ArrayList;
import java.util.List;

import jline.Completor;
import jline.SimpleCompletor;

/**
 * 
 * Case insensitive completor
 * 
 */
public class CaseInsensitiveSimpleCompletor implements Completor {

	/** inner completor holding both upper and lower case */
	private final Completor innerCompletor;

	public CaseInsensitiveSimpleCompletor(final String string) {
		this.innerCompletor = new SimpleCompletor(new String[] {
				string.toLowerCase(), string.toUpperCase() });
	}

	/**
	 * For {"MAN", "Help"} the inner completor gets "man", "MAN", "help" and "HELP"; mixed-case
	 * input such as "Ma" matches neither form.
	 */
	public CaseInsensitiveSimpleCompletor(final String[] strings) {
		final List list = new ArrayList();
		for (final String string : strings) {
			list.add(string.toLowerCase());
			list.add(string.toUpperCase());
		}
		this.innerCompletor = new SimpleCompletor((String[]) list
				.toArray(new String[] {}));
	}

	/**
	 * Fills candidates and returns the position exactly as the inner completor does.
	 */
	public int complete(final String buffer, final int cursor,
			final List candidates) {
		return this.innerCompletor.complete(buffer, cursor, candidates);
	}

}
