package xtc.server.xmlSvc;

import xtc.server.XTCexception;

/**
 * XTCxpathObjectVariable.
 * 
 * Bei einer Variable wird der Wert extern angebunden.
 *
 */
class XTCxpathXVariable extends XTCxpathXObject {

	/*
	 * Serialversion.
	 */
	static final long serialVersionUID = 1L;
	
	/*
	 * Name der Variable.
	 */
	private String name = "";
	
	/*
	 * Wert der Variable.
	 */
	private XTCxpathXObject value = null;
	
	
	/**
	 * Konstruktor für ein XTCxpathObjectVariable.
	 */
	public XTCxpathXVariable(String name, XTCxpathXObject value) throws XTCexception {
		// The name must start with '$' and is stored without it: "$x" becomes "x". An empty name
		// is rejected before charAt could fail.
		super(OBJECTTYPE_XVARIABLE);
		
		// Prüfen, ob die Variable wohlgeformt ist.
		if (name.length() == 0) {
			throw new XTCexception("Name.length()==0, is not a variable.");
		} else if (name.charAt(0) == '$') {
			this.name = name.substring(1);
			this.value = value;
		} else {
			throw new XTCexception(name + " is not a variable");
		}
	}
	
	/**
	 * Erstellt ein Clone vom ObjectVariable.
	 */
	public XTCxpathXObject createClone() throws XTCexception {
		// Der Konstruktor erwartet den Namen mit führendem $
		return new XTCxpathXVariable("$" + this.name, this.value);
	}

	/**
	 * Liefert den Namen der Variable (ohne $).
	 * 
	 * @return Name der Variable.
	 */
	String getName() {
		return name;
	}

	/**
	 * Liefert den Wert der Variable.
	 * 
	 * Null falls diese Variable keinen spezifischen Wert besitzt.
	 * @return Wert der Variable.
	 */
	XTCxpathXObject getValue() {
		return value;
	}
	
	/**
	 * Bindet den Wert der Variable mit gleichem Namen.
	 */
	public void bind(String name, String variableValue) {
		// Names are matched without regard to case, so binding "X" also sets "$x".
		if (this.name.toUpperCase().equals(name.toUpperCase())) {
			try {
				// The new value is wrapped as a string object. If the wrapper rejects it, the
				// value becomes null and toString falls back to the name.
				this.value = new XTCxpathXString(variableValue);
			} catch (XTCexception e) {
				this.value = null;
			}
		}
	}
	
	/**
	 * Gibt den String des Objects zurück.
	 * 
	 * Wenn gesetzt wird das Ergebnis der Bindung zurückgegeben, ansonsten der Variablenname.
	 */
	public String toString() {
		// An unbound variable prints its name without '$'.
		if (value != null) {
			return this.value.toString();
		} else {
			return this.name;
		}
	}
}
