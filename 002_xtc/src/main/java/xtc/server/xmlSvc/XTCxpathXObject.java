package xtc.server.xmlSvc;

import java.io.Serializable;

import xtc.server.XTCexception;

/**
 * XTCxpathObjectWert.
 * 
 * Java-Objekt Wert für XPath-Ausdrücke.
 *
 */
public class XTCxpathXObject implements Serializable {

	/*
	 * Serialversion.
	 */
	static final long serialVersionUID = 1L;
	
	/*
	 * Möglichkeiten für den Wert.
	 */
	public static final int OBJECTTYPE_XPATHEXPRESSION = 1;
	public static final int OBJECTTYPE_XSTRING = 2;
	public static final int OBJECTTYPE_XVARIABLE = 3;
	
	
	/*
	 * Typ des Wertes des XPath-Ergebnis bzw. Argument einer XPath-Funktion.
	 */
	protected int objectType = 0;
	
	
	/**
	 * Konstruktor für ein XTCxpathObjectWert.
	 * @param objectType Typ des Wertes
	 */
	public XTCxpathXObject(int objectType) {
		// No check is made on the type code; the OBJECTTYPE_ constants are the defined values.
		this.objectType = objectType;
	}
	
	/**
	 * Erstellt ein Clone vom ObjectWert.
	 */
	public XTCxpathXObject createClone() throws XTCexception {
		// Only the type code is copied; subclasses override this method to copy their own state.
		return new XTCxpathXObject(this.objectType);
	}
	
	/**
	 * Gibt den Typ des Wertes des ObjectWertes zurück.
	 * 
	 * @return Typ des Wertes des ObjectWertes.
	 */
	public int getObjectType() {
		return objectType;
	}
	
	/**
	 * Prüft, ob es sich bei diesem String um einen String handelt
	 * _ohne_ weitere Auswertung desselben wie z.b. Variablen ersetzen.
	 * 
	 * @param string o Prüfstring.
	 */
	public static boolean isString(String string) {
		// The constructor serves as the validator, and the created object is discarded. True
		// exactly when the XTCxpathXString constructor does not throw.
		try {
			new XTCxpathXString(string);
			return true;
		} catch (XTCexception e) {
			return false;
		}
	}
	
	/**
	 * Prüft, ob es sich bei diesem String um eine Variable handelt
	 * _ohne_ weitere Auswertung derselben.
	 * 
	 * @param string o Prüfstring.
	 */
	public static boolean isVariable(String string) {
		// The check is done with a null value. It is true for any non-empty string that starts
		// with '$'.
		try {
			new XTCxpathXVariable(string, null);
			return true;
		} catch (XTCexception e) {
			return false;
		}
	}
	
	/**
	 * Bindet einen XPathObject (zb. eine XPathVariable) an einen neuen Wert
	 * 
	 * Ist diese Variable nicht enthalten, dann wird nichts getan!
	 * Wird ohne Überladung für alle nicht passenden ObjectWert-Klassen 
	 * aufgerufen;
	 *
	 * @param name Variablenname (ohne $)
	 * @param variableValue Neuer Wert der Variable
	 */
	public void bind(String name, String variableValue) {
	}
}
