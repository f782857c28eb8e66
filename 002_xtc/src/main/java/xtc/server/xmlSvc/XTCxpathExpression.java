package xtc.server.xmlSvc;

import java.util.ArrayList;

import xtc.server.XTCexception;

/**
 * Parses a path into an ordered array of steps. firstStep is a cursor that removeFirstStep
 * advances, so processing consumes the expression while the parsed steps stay in the array.
 */
public class XTCxpathExpression extends XTCxpathXObject {

	static final long serialVersionUID = 1L;

	// Definition of the path types
	static final int PATHTYPE_ABSOLUTE		= 1;
	static final int PATHTYPE_RELATIVE		= 2;	

	private int pathType			= 0;
	private XTCxpathStep[] steps	= null;
	private int numberOfSteps		= 0;
	private int firstStep			= 0;
	/**
	 * At most 100 steps fit; a longer path throws ArrayIndexOutOfBoundsException while parsing.
	 */
	private static final int maxSteps = 100;

	// -----------------------------------------------------------------------------	
	// XTCxpathExpression:
	public XTCxpathExpression() {
		// object type 1: expression
		super( OBJECTTYPE_XPATHEXPRESSION );
	}

	// -----------------------------------------------------------------------------	
	// XTCxpathExpression:
	public 	XTCxpathExpression(String xpathExpression) throws XTCexception {
		// object type 1: expression
		super( OBJECTTYPE_XPATHEXPRESSION );

		// The expression must not be empty, or charAt throws. A bare "/" would be stripped to
		// nothing below; "/." keeps it as the single step "/." for the root.
		if( xpathExpression.equals( "/" ) ) {
			xpathExpression = "/.";
		}
		// remove trailing slashes
		while( xpathExpression.charAt(xpathExpression.length()-1) == '/' ) {
			xpathExpression = xpathExpression.substring( 0, xpathExpression.length() - 1 );
		}
		// add a leading "./" if necessary 
		if(
			xpathExpression.charAt( 0 ) != '.' &&
			xpathExpression.charAt( 0 ) != '/'
		) {
			// Example: "a/b" becomes "./a/b", so a relative path starts with a "." step. An input
			// that already starts with '.' or '/' is left unprefixed.
			xpathExpression = "./" + xpathExpression;
		}

		// After the prefixing above, only an absolute path begins with '/'.
		if( xpathExpression.charAt( 0 ) == '/' ) {
			pathType = PATHTYPE_ABSOLUTE;
		} else {
			pathType = PATHTYPE_RELATIVE;
		}

		// Create the steps
		steps = new XTCxpathStep[ maxSteps];
		firstStep = 0;
		int currentPosition = 0, oldCurrentPosition = 0;
		boolean insideSingleQuote = false, insideDoubleQuote = false;
		int predicActiv = 0;
		// Each pass cuts one step from oldCurrentPosition up to the next top-level '/'. For
		// example, "./a/b[c/d]" yields ".", "/a" and "/b[c/d]".
		do {

			// extract step
			oldCurrentPosition = currentPosition;

			// skip a leading "/" or "//"; it stays part of the step string
			int leadingSlashes = 0;
			// A '/' here is never the last character, because trailing slashes were removed, so
			// reading the next character stays in range.
			if(
				xpathExpression.charAt(currentPosition) == '/' &&
				xpathExpression.charAt(currentPosition+1)!= '/'
			) {
				leadingSlashes = 1;
			} else if(
				xpathExpression.charAt(currentPosition) == '/' &&
				xpathExpression.charAt(currentPosition+1)== '/'
			) {
				leadingSlashes = 2;
			}
			currentPosition += leadingSlashes;

			while( currentPosition < xpathExpression.length() ) {
				char c = xpathExpression.charAt(currentPosition);

				// single quote ?
				if( c == '\'' ) {
					// A quote preceded by a backslash does not toggle the state, and quotes of the
					// other kind inside a string are ignored.
					if( insideDoubleQuote ) {
						// no change
					}
					else if( !insideSingleQuote &&
							xpathExpression.charAt(currentPosition-1) != '\\' 
					) {
						insideSingleQuote = true;
					} else if( insideSingleQuote &&
						xpathExpression.charAt(currentPosition-1) != '\\' 
					) {
						insideSingleQuote = false;
					}
				} // if( ch == '\'' ) 

				// double quote?
				else if( c == '"' )
				{
					if( insideSingleQuote ) {
						// no change
					} else if( !insideDoubleQuote &&
						xpathExpression.charAt(currentPosition-1) != '\\'
					) {
						insideDoubleQuote = true;
					} else if( insideDoubleQuote &&
						xpathExpression.charAt(currentPosition-1) != '\\'
					) {
						insideDoubleQuote = false;
					}
				} // if( c == '"' )
				
				else if( c == ']' )
				{
					if( insideSingleQuote ) {
						// no change
					} else if( insideDoubleQuote ) {
						// no change
					} else { 
						// Brackets inside quotes do not count, so "[@a=']']" stays one predicate.
						predicActiv--;
					}
				} // if( ch == ']' )

				// start of predicate?
				else if( c == '[' )
				{
					if( insideSingleQuote ) {
						// no change
					} else if( insideDoubleQuote ) {
						// no change
					} else {
						predicActiv++;
					}
				} // if( ch == '[' )

				// start of next stepp and end of this one?
				else if( c == '/' )
				{
					if( insideSingleQuote ) {
						// no change
					} else if( insideDoubleQuote ) {
						// no change
					} else if( predicActiv != 0 ) {
						// no change
					} else {
						// Only a '/' outside quotes and predicates ends a step; that '/' becomes
						// the start of the next step.
						break; // Beendet extraktion des Steps
					}
				}


				currentPosition++;
			} // while( currentPosition < xpathExpression.length() )
			
			// Add stp
			XTCxpathStep xpathStep = new XTCxpathStep( xpathExpression.substring( oldCurrentPosition, currentPosition) );
			steps[ numberOfSteps] = xpathStep;
			numberOfSteps++;

		} while( currentPosition < xpathExpression.length()-1 );
	}

	// -----------------------------------------------------------------------------	
	// createClone:
	@Override
	public XTCxpathXObject createClone()
	throws XTCexception
	{
		// The clone gets its own copy of the cursor, so removing steps from it leaves this
		// expression unchanged; each step is cloned as well.
		XTCxpathExpression expression = new XTCxpathExpression();
		expression.pathType			= this.pathType;
		expression.numberOfSteps	= this.numberOfSteps;
		expression.firstStep		= this.firstStep;

		// Only the used slots are copied, so the clone's array has no room beyond numberOfSteps.
		expression.steps = new XTCxpathStep[ numberOfSteps] ;
		for( int i = 0; i < numberOfSteps; i++ ) {
			expression.steps[i] = this.steps[i].createClone();
		}

		return( expression );

	} // public XTCxpathXObject createClone()
	
	// -----------------------------------------------------------------------------	
	// getPathType:
	/**
	 * return the pathtype of this expression<br>
	 * <i>(Absolute-PathType: an absolute xPath expression starts with "/")</i><br>
	 * <i>(RelativePathTyp: an relative xPath expression start with "." )</i><br>
	 * @return PATHTYPE_ABSOLUTE or PATHTYPE_RELATIVE
	 */
	int getPathType() {

		return( pathType );
		
	} // getPathType()

	// -----------------------------------------------------------------------------	
	// getFirstStep:
	/**
	 * Returns the current first xPath step of this expression<br>
	 * <i>If there is no more step this function return null</i><br>
	 * @return current xPath step or null
	 */
	XTCxpathStep getFirstStep() {

		if( firstStep < numberOfSteps ) {
			return( steps[ firstStep] );
		}

		return( null );

	} // getFirstStep()

	// -----------------------------------------------------------------------------	
	// removeFirstStep:
	/**
	 * Remove the current first xpath step of this expression<br>
	 * <i>The next step is than the current first step. If there is no more step
	 * than the forst step remain and can't be remove. This is an constraint of
	 * this function.</i><br>
	 */
	void removeFirstStep() {

		if( firstStep < numberOfSteps ) {
			firstStep++; 
		}

	} // removeFirstStep()

	
	// -----------------------------------------------------------------------------	
	// hasMoreSteps:
	/**
	 * Test if there are more steps for this expression<br>
	 * @return true = more steps; false no more steps
	 */
	boolean hasMoreSteps() {

		if( firstStep < numberOfSteps )
			return( true );

		return( false );

	} // hasSteps()

	// -----------------------------------------------------------------------------	
	// getVariableNames:
	/**
	 *
	 * This method return all variable names within an XPathExpression.<br>
	 *
	 * <br>
	 * @return ArrayList <String> Contains the variable names within an XPathExpression
	 *						  as String values.
	 * 
	 */
	public ArrayList<String> getVariableNames() {

		ArrayList<String> arrayList = new ArrayList<String>();

		// Covers all parsed steps, including those already removed by removeFirstStep; bind does
		// the same.
		for( int i = 0; i < numberOfSteps; i++ ) {
			arrayList.addAll( steps[i].getVariableNames() );
		}

		return( arrayList );

	} // getVariableNames()

	// -----------------------------------------------------------------------------	
	// getVarValue:
	/**
	 *
	 * This method return the value of the requestes variable.<br>
	 *
	 * <br>
	 * @return XTCxpathXObject Value of the requestes variable or null
	 * 
	 */
	public XTCxpathXObject getVarValue(String varName) {

		// Steps are searched in parse order, and the first step that returns a value wins.
		for( int i = 0; i < numberOfSteps; i++ ) {
			XTCxpathXObject xtcxpathXObject = steps[i].getVarValue(varName);
			if (xtcxpathXObject != null) {
				return (xtcxpathXObject);
			}
		}

		return (null);

	} // getVarValue()

	// -----------------------------------------------------------------------------	
	// bind:
	/**
	 *
	 * This method binding a value to an variable.<br> 
	 *
	 * <br>
	 * @param varName Name of the variable.
	 * @param varValue Value for this variable.
	 */
	@Override
	public void bind(String varName, String varValue) {

		for( int i = 0; i < numberOfSteps; i++ ) {
			steps[i].bind(varName, varValue);
		}

	} // bind()

	// -----------------------------------------------------------------------------	
	// toString:
	/**
	 * Returns a representation of this object as a string.<br>
	 * <i>Useful for debugging!</i><br>
	 */
	@Override
	public String toString() {

		String s = "";
		// Only the steps not yet removed are printed.
		for( int i = firstStep; i < numberOfSteps; i++ ) {
			s+= steps[i].toString();
		}
 
		return( s );

	} // toString()

} // Ende class XTCxpathExpression
