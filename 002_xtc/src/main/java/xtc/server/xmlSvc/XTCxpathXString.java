package xtc.server.xmlSvc;

import xtc.server.XTCexception;

/**
 * XTCxpathXString.
 * 
 * Ein String-Literal in einem XPath-Ausdruck, z.B. 'x' oder "x".
 *
 */
public class XTCxpathXString extends XTCxpathXObject {

	/*
	 * Serialversion.
	 */
	static final long serialVersionUID = 1L;
	
	/*
	 * Das Literal mit Anführungszeichen.
	 */
	private String literal = "";
	
	/*
	 * Wert des Literals (ohne Anführungszeichen).
	 */
	private String value = "";
	
	
	/**
	 * Konstruktor für ein XTCxpathXString.
	 * 
	 * @param literal String-Literal, eingeschlossen in ' oder "
	 */
	public XTCxpathXString(String literal) throws XTCexception {
		super(OBJECTTYPE_XSTRING);
		
		// Prüfen, ob das Literal wohlgeformt ist.
		if (literal == null || literal.length() < 2) {
			throw new XTCexception(literal + " is not a string literal");
		}
		char quote = literal.charAt(0);
		// Both ends must be the same quote char, so 'x" is rejected; quotes inside are kept as
		// they stand.
		if ((quote != '\'' && quote != '"') || literal.charAt(literal.length() - 1) != quote) {
			throw new XTCexception(literal + " is not a string literal");
		}
		this.literal = literal;
		this.value = literal.substring(1, literal.length() - 1);
	}
	
	/**
	 * Erstellt ein Clone vom XString.
	 */
	public XTCxpathXObject createClone() throws XTCexception {
		// Re-parsing a literal that already passed the checks cannot fail.
		return new XTCxpathXString(this.literal);
	}
	
	/**
	 * Liefert den Wert des Literals (ohne Anführungszeichen).
	 * 
	 * @return Wert des Literals.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Gibt das Literal (mit Anführungszeichen) zurück.
	 */
	public String toString() {
		return literal;
	}
}
