package xtc.server.xmlSvc;

import java.io.Serializable;
import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCsvrCfg;

/**
 * Klasse für einen Pfadausdruck (Pfadschritt), ohne Pfadseparator
 * 
 * Ein Pfadausdruck (Pfadschritt) besteht aus dem Pfadseparator der vor dem Ausdruck steht,
 * oder ggf weggelassen wird, dem Achsenangegebenen, dem Knoten in dem navigiert wird, und einem
 * optionalen Prädikatsausdruck.
 * 
 * Mögliche Pfadausdrücke sind zb:
 * <ul>
 * <li>/</li>
 * <li>/student</li>
 * <li>/student/absemester/wdhzahl</li>
 * <li>/student/@matrikelnr</li>
 * <li>/student[position()=1 and matrikelnr="1234"]</li>
 * <li>/student[position()=last()]</li>
 * <li>//student</li>
 * <li>..</li>
 * <li>.</li>
 * </ul>
 *
 */
public class XTCxpathStep implements Serializable {
	
	
	
	/**
	 * Serialversion.
	 */
	static final long serialVersionUID = 1L;
    
	/**
     * Nodetest-Typen Abkürzungen
     */
	
	/**
	 * Attribute-Achse 
	 */
    public static final int NODETESTTYPE_ATTRIBUTE = 1;
    /**
     * Kind-Achse
     */
    public static final int NODETESTTYPE_ELEMENT = 2;
    /**
     * Funktion
     */
    public static final int NODETESTTYPE_FUNCTION = 3;
    
    /** 
     * Funktion text()
     * Funktion für das gegeneinander abgrenzen mehrerer Textknoten.
     * Im Standard ist erlaubt, dass Textknoten nebeneinander liegen.
     */
    static final String FUNCTION_TEXT = "text()";
    
    /**
     * Achstyp dieses Pfadschrittes.
     * Default ohne Wert.
     */
    private int axis = 0;
    
    /**
     * Zugehöriger Achsstring dieses Pfadschrittes.
     * Default ist der leere String.
     */
    private String axisStr = "";
    
    /**
     * Nodetest dieses Pfadschrittes.
     * Default ist der leere String.
     */
    private String nodeTest = "";
    
    /**
     * Nodetesttyp.
     */
    private int nodeTestType = 0;
    
    /**
     * Prädikat zu diesem Pfadschritt.
     * Null, falls dieser Schritt kein Prädikat besitzt.
     */
    private XTCxpathPredicate predicate = null;
    
    
    /**
     * Konstruktor für einen XTCxpathStep
     * Es sollten gültige Parameter übergeben werden!
     * Jedes Objekt wird einmalig bei der Erzeugung des axisstrings erstellt und im Anschluss
     * nur noch verwalltet!
     * @param axis Achstyp
     * @param nodeTestType Nodetesttyp
     * @param nodeTest Nodetest
     * @param predicate Prädikat des Pfadschrittes
     */
    public XTCxpathStep(int axis, int nodeTestType, String nodeTest, XTCxpathPredicate predicate) {
        // Stores the arguments as given; axisStr stays the empty string here, so toString must
        // rebuild the separator from the axis code rather than from axisStr.
        this.axis = axis;
        this.nodeTestType = nodeTestType;
        this.nodeTest = nodeTest;
        this.predicate = predicate;
    }
    
    /**
     * Erstellt ein Clone vom Pfadschritt
     */
    public XTCxpathStep createClone() throws XTCexception {
    	// The predicate is deep-copied through its own createClone, so binding variables on the
    	// clone leaves the original untouched; null stays null.
    	return new XTCxpathStep( 
        		axis,
        		nodeTestType,
        		nodeTest,
        		(predicate != null) ? predicate.createClone() : null);
    }
    
    /**
     * Konstruktor für XTCxpathStep für einen String in den div. Grundformen /parent::... /ancestor::... /... oder ...
     * @param xpathStr Pfadschritt als string
     */
    public XTCxpathStep(String xpathStr) throws XTCexception {
        // Index where the node test begins, just after the axis prefix that is detected below.
        int start = 0; //Ab hier beginnt der Nodetestangabe
        
        //Die Achse bestimmen
        if (xpathStr.length() > 9 && xpathStr.substring(0, 9).toLowerCase().equals("/parent::")) { //Elternachse
            this.axis = XTCsvrCfg.AXIS_PARENT;
            this.axisStr = "/parent::";
            start = 9;
        } else if (xpathStr.length() > 11 && xpathStr.substring(0, 11).toLowerCase().equals("/ancestor::")) { //Vorfahrachse
        	this.axis = XTCsvrCfg.AXIS_ANCESTOR;
        	this.axisStr = "/ancestor::";
        	start = 11;
        } else if (xpathStr.charAt(0) == '.' && xpathStr.length() == 1) { //Selbstdefintionsachse .
        	this.axis = XTCsvrCfg.AXIS_SELF;
        	this.axisStr = ".";
        	start = 0; //. ist gleichzeitig der Nodetest
        }
        else if (xpathStr.charAt(0) == '/' && (xpathStr.length() == 1 || xpathStr.charAt(1) != '/')) { //Kindachse /
        	this.axis = XTCsvrCfg.AXIS_CHILD;
        	this.axisStr = "/";
        	start = 1;
        }
        else if (xpathStr.charAt(0) == '/' && xpathStr.charAt(1) == '/') { //Nachfolgerachse //
        	this.axis = XTCsvrCfg.AXIS_DESCENDANT_OR_SELF;
        	this.axisStr = "//";
        	start = 2;
        } else { //ansonsten Selbstdefinitionsachse (Default)
        	this.axis = XTCsvrCfg.AXIS_SELF;
        	this.axisStr = ".";
        	start = 0; //. ist gleichzeitig der Nodetest
        }
        
        //nun das Prädikat bestimmen
		int predStart = xpathStr.indexOf('[');
		int predEnd = -1;

		if (predStart != -1) { //es gibt ein Prädikat
			/*
			 * Wir müssen das Ende des Prädikat-Ausdrucks bestimmen (Das ]). Dabei darf ] in Anführungszeichen enthalten sein!
			 * Dabei muss man schon dem Problem aus dem weg gehen, dass sich innere und äussere Anführungszeichen
			 * überschneiden können oder dass anführungszeichen maskiert werden müssen ("man müsste das \ vor " beachten zb: \" ).
			 * 
			 * -Zählen der [ und ]
			 */
			int bracketCount = 1;
			// The scan begins at the opening bracket with the depth already at 1, so nested
			// brackets are balanced against it.
			int curPos = predStart;
			boolean gotSingleQuote = false;
			boolean gotDoubleQuote = false;

			// The loop stops at the last character, so an unbalanced predicate leaves predEnd at
			// -1.
			while (bracketCount > 0 && curPos < xpathStr.length() - 1) {
				curPos++;
				char curVal = xpathStr.charAt(curPos);

				// A quote toggles only outside the other kind of quote and only when no backslash
				// precedes it. Brackets inside quotes are not counted, so in [a="]"] only the
				// final ] closes the predicate.
				if (curVal == '\'' && !gotDoubleQuote) {
					if (!gotSingleQuote && xpathStr.charAt(curPos - 1) != '\\') { //escape-Zeichen werden ignoriert
						gotSingleQuote = true;
					} else if (gotSingleQuote && xpathStr.charAt(curPos - 1) != '\\') {
						gotSingleQuote = false;
					}
				} else if (curVal == '\"' && !gotSingleQuote) {
					if (!gotDoubleQuote && xpathStr.charAt(curPos - 1) != '\\') {
						gotDoubleQuote = true;
					} else if (gotDoubleQuote && xpathStr.charAt(curPos - 1) != '\\') {
						gotDoubleQuote = false;
					}
				} else if (curVal == ']' && !gotSingleQuote
						&& !gotDoubleQuote) {
					bracketCount--;
				} else if (curVal == '[' && !gotSingleQuote && !gotDoubleQuote) {
					bracketCount++;
				}
				// The position is recorded when the depth returns to zero; the loop condition then
				// ends the scan.
				if (bracketCount == 0) {
					predEnd = curPos;
				}
			}

			// If no matching ] is found, the step is rejected rather than treating the rest of the
			// string as the predicate.
			if (predEnd == -1) {
				throw new XTCexception("Missing ']' at end of predicate.");
			} else { //Prädikat für diesen Pfadschritt gefunden
				// The brackets themselves are excluded: "/student[position()=1]" yields
				// "position()=1". Any text after the closing ] is ignored.
				this.predicate = new XTCxpathPredicate(xpathStr.substring(predStart + 1, predEnd));
			}
		} else {
			// Without a predicate, the node test runs to the end of the string.
			predStart = xpathStr.length();
		}
		
		// The '@' is checked right after the axis prefix and skipped, so nodeTest never includes
		// it: "/@matrikelnr" yields "matrikelnr".
		if (start < xpathStr.length() && xpathStr.charAt(start) == '@') { //Attributenachse
			this.nodeTestType = NODETESTTYPE_ATTRIBUTE;
			start++; //Das @ überspringen
		} else if (xpathStr.substring(start).equals(FUNCTION_TEXT)) { //Funktion text()
			this.nodeTestType = NODETESTTYPE_FUNCTION;
		} else { //Element ist der nodetest typ
			this.nodeTestType = NODETESTTYPE_ELEMENT;
		}
		
		//nun den nodetest
		this.nodeTest = xpathStr.substring(start, predStart);
    }
    
    //Für direkte spätere Auswertung :)
    /**
     * Gibt den Achstyp des Pfadschrittes zurück
     * @return Achstyp
     */
    public int getAxis() { 
    	return this.axis; 
    }
    
    /**
     * Gibt den Achsstring zurück
     * @return Achsstring
     */
    public String getAxisStr() { 
    	return this.axisStr; 
    }
    
    /**
     * Gibt den Nodetest zurück
     * @return Nodetest
     */
    public String getNodeTest() { 
    	return this.nodeTest; 
    }
    
    /**
     * Gibt den Nodetesttyp zurück
     * @return Nodetesttyp
     */
    public int getNodeTestType() { 
    	return this.nodeTestType; 
    }
    
    /**
     * Gibt das Prädikat zurück
     * @return Prädikat
     */
    public XTCxpathPredicate getPredicate() {
    	return this.predicate; 
    }
    
    /**
     * Erhält die Liste alle Variablen des Pfadschrittes
     * @return Liste der Variablennamen
     */
    public ArrayList<String> getVariableNames() {
    	// A fresh empty list is returned when there is no predicate, never null.
    	if (this.predicate != null) {
    		return predicate.getVariableNames();
    	} else {
    		return new ArrayList<String>();
    	}
 
    }
    
    /**
     * Erhält den Wert einer variablen Variable (name,varname)
     * Wird eine Variable angefragt, die nicht vorhanden ist, so
     * wird null zurückgegeben.
     * @param varName Variablenname (ohne $)
     * @return Wert der Variable
     */
    public XTCxpathXObject getVarValue(String varName) {
    	if (this.predicate != null) {
    		return predicate.getVarValue(varName);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Bindet die Variable mit _gleichem_ Namen in diesem Query-String
     * An einen neuen Wert.
     * 
     * Ist diese Variable nicht enthalten, dann wird nichts getan!
     * @param name Variablenname (ohne $)
     * @param variableValue Neuer Wert der Variable 
     */
    public void bind(String name, String variableValue) {
    	if (this.predicate != null) {
    		predicate.bind(name, variableValue);
    	} 
    }
    
    /**
     * Gibt den String vom Pfadausdruck zurück
     */
    public String toString() {
    	// Only the child axis (5) and the descendant axis (6) emit a separator, so "/parent::a"
    	// and "/ancestor::a" print as "a" without their axis.
    	String retValue = "";
    	
    	/*
    	 * Die Pfadseparatoren und Ersatzseparatoren anhängen
    	 */
    	if (this.axis == XTCsvrCfg.AXIS_CHILD) {
    		retValue += "/";
    	} else if (this.axis == XTCsvrCfg.AXIS_DESCENDANT_OR_SELF) {
    		retValue += "//";
    	}
    		
    	/*
    	 * Nodetest anhängen
    	 */
    	if (this.nodeTestType == NODETESTTYPE_ATTRIBUTE) {
    		retValue += "@";
    	} 
    	
    	retValue += this.nodeTest;
    	
    	/*
    	 * Prädikat anhängen (falls vorhanden)
    	 */
    	if (this.predicate != null) {
    		retValue += "[" + this.predicate.toString() + "]";
    	}
    	
    	return retValue;
    }
}
