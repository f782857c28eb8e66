package xtc.server.xmlSvc;

import java.util.ArrayList;

import xtc.server.XTCexception;

/**
 * A predicate is either one operand (EXIST) or two operands joined by '=', "or" or "and". Operand
 * objects have type 1 expression, 2 string or 3 variable.
 */
public class XTCxpathPredicate {

	public static final int OPERATORTYPE_EXIST		= 1;
	public static final int OPERATORTYPE_EQUAL		= 2;
	public static final int OPERATORTYPE_OR			= 3;
	public static final int OPERATORTYPE_AND		= 4;

	private int operatorType				= 0;
	private XTCxpathXObject xpathXObject1	= null;
	private XTCxpathXObject xpathXObject2	= null;

	// -----------------------------------------------------------------------------	
	// XTCxpathPredicate:
	public XTCxpathPredicate()
	{
		operatorType	= 0;
		xpathXObject1	= null;
		xpathXObject2	= null;

	} // Konstruktor: XTCxpathPredicate()

	// -----------------------------------------------------------------------------	
	// XTCxpathPredicate:
	public XTCxpathPredicate(String xpathPredicate)
	throws XTCexception
	{
		int c = 0;
		boolean insideSingleQuote = false, insideDoubleQuote = false;
		int predicActiv = 0;

		// The first operator found outside quotes and brackets decides the type, with no
		// precedence: "a=b or c" splits into "a" and "b or c".
		for( c = 0; c < xpathPredicate.length(); c++ ) {
			char ch = xpathPredicate.charAt(c);

			// single quote ?
			if( ch == '\'' ) {
				if( insideDoubleQuote ) {
					// no change
				}
				else if( !insideSingleQuote &&
						 xpathPredicate.charAt(c-1) != '\\' 
				) {
					insideSingleQuote = true;
				} else if( insideSingleQuote &&
					xpathPredicate.charAt(c-1) != '\\' 
				) {
					insideSingleQuote = false;
				}
			} // if( ch == '\'' ) 

			// double quote?
			else if( ch == '"' )
			{
				if( insideSingleQuote ) {
					// no change
				} else if( !insideDoubleQuote &&
					xpathPredicate.charAt(c-1) != '\\'
				) {
					insideDoubleQuote = true;
				} else if( insideDoubleQuote &&
					xpathPredicate.charAt(c-1) != '\\'
				) {
					insideDoubleQuote = false;
				}
			} // if( ch == '"' )

			// ']' found?
			else if( ch == ']' )
			{
				if( insideSingleQuote ) {
					// no change
				} else if( insideDoubleQuote ) {
					// no change
				} else { 
					predicActiv--;
				}
			} // if( ch == ']' )

			// '[' found?
			else if( ch == '[' )
			{
				if( insideSingleQuote ) {
					// no change
				} else if( insideDoubleQuote ) {
					// no change
				} else {
					predicActiv++;
				}
			} // if( ch == '[' )						

			// '=' found?
			else if( ch == '=' )
			{
				if( insideSingleQuote ) {
					// no change
				} else if( insideDoubleQuote ) {
					// no change
				} else if( predicActiv != 0 ) {
					// no change
				} else {

					// For "@id='x'", c is 3, which gives the operands "@id" and "'x'".
					operatorType = OPERATORTYPE_EQUAL;

					// Get the first and second secname
					splitObjects( xpathPredicate, c, 1 );
					return;
				}
			} // if( ch == '=' )


			//
			else if( ch == ' ' )
			{
				// The space test ignores quotes and brackets and compares case-insensitively, so "
				// OR " and " AND " match too. Any other space ends the scan, so an '=' after it,
				// as in "a = b", is never seen and the whole text becomes one EXIST operand.
				String s1 = xpathPredicate.substring( c, Math.min( c+4, xpathPredicate.length() ) ).toLowerCase();
				String s2 = xpathPredicate.substring( c, Math.min( c+5, xpathPredicate.length() ) ).toLowerCase();

				// " or "?
				if( s1.equals(" or ") ) {

					operatorType = OPERATORTYPE_OR;

					// Get the first and second secname
					splitObjects( xpathPredicate, c, s1.length() );
					return;
				}

				if( s2.equals(" and ") ) {

					operatorType = OPERATORTYPE_AND;

					// Get the first and second secname
					splitObjects( xpathPredicate, c, s2.length() );
					return;
				}

				// Get the first secname; the second secname is null
				break;
			}

		} // for( int c = 0; c < xpathPredicate.length(); c++ )

		// nur ein wert
		if( operatorType == 0 ) {
			// Reached when no top-level operator was found, including after the break at a space.
			operatorType = OPERATORTYPE_EXIST;

			// Create the xpath expression and use it as XObject1
			this.xpathXObject1 = new XTCxpathExpression( xpathPredicate );
			this.xpathXObject2 = null;
		}

	} // Konstruktor: XTCxpathPredicate


	// -----------------------------------------------------------------------------	
	// splitObjects:
	public void splitObjects(String xpathPredicate, int c, int length)
	throws XTCexception
	{
		// Get the first and second secname
		String secName1 = xpathPredicate.substring( 0, c );
		// The operator text, whose size is given by length, belongs to neither operand.
		String secName2 = xpathPredicate.substring( c+length, xpathPredicate.length() );

		// Create XTCxpathXObject1
		// Checking type of XTCxpathXObject1
		if( XTCxpathXObject.isString( secName1 ) ) {
			xpathXObject1 = new XTCxpathXString( secName1 );
		} else if( XTCxpathXObject.isVariable( secName1 ) ) {
			xpathXObject1 = new XTCxpathXVariable( secName1, null );
		} else {
			xpathXObject1 = new XTCxpathExpression( secName1 );
		}

		// Create XTCxpathXObject2
		// Checking type of XTCxpathXObject2
		if( XTCxpathXObject.isString( secName2 ) ) {
			xpathXObject2 = new XTCxpathXString( secName2 );
		} else if( XTCxpathXObject.isVariable( secName2 ) ) {
			xpathXObject2 = new XTCxpathXVariable( secName2, null );
		} else {
			xpathXObject2 = new XTCxpathExpression( secName2 );
		}

	} // splitObjects()

	
	// -----------------------------------------------------------------------------	
	// createClone:
	public XTCxpathPredicate createClone()
	throws XTCexception
	{
		// Operands that are absent stay null in the clone; present ones are replaced by their own
		// clones.
		XTCxpathPredicate xpathPredicate = new XTCxpathPredicate();

		xpathPredicate.operatorType = this.operatorType;

		if( xpathXObject1 != null ) {
			xpathPredicate.xpathXObject1 = xpathXObject1.createClone();
		}
		if( xpathXObject2 != null ) {
			xpathPredicate.xpathXObject2 = xpathXObject2.createClone();
		}

		return(xpathPredicate);

	} // createClone(...)
	
	// -----------------------------------------------------------------------------	
	// getOperatorType:
	/**
	 * Returns the operator type of the xpath predicate.<br>
	 * <i>Return the operator type of this predicate</i><br>
	 * @return OPERATORTYPE_EXIST, OPERATORTYPE_EQUAL, OPERATORTYPE_OR, OPERATORTYPE_AND 
	 */
	public int getOperatorType() {

		return( operatorType );

	} // getOperatorType()


	// -----------------------------------------------------------------------------	
	// getXPathXObject1:
	/**
	 * Returns the xpath object 1 of the xpath predicate.<br>
	 * @return XTCxpathXObject
	 */
	public XTCxpathXObject getXPathXObject1() {

		return( xpathXObject1 );

	} // getXPathXObject1()

	// -----------------------------------------------------------------------------	
	// getXPathXObject2:
	/**
	 * Returns the object 2 so the xpath predicate.<br>
	 * @return XTCxpathXObject
	 */
	public XTCxpathXObject getXPathXObject2() {

		return( xpathXObject2 );

	} // getXPathXObject2()

	// -----------------------------------------------------------------------------	
	// getVariableNames:
	/**
	 *
	 * This method return all variable names within an XPathPredicate.<br>
	 *
	 * <br>
	 * @return ArrayList <String> Contains the variable names within an XPathPredicate
	 *						  as String values.
	 * 
	 */
	public ArrayList<String> getVariableNames() {

		ArrayList<String> arrayList = new ArrayList<String>();

		// Variable operands add their name, and expression operands add their nested names
		// recursively; string operands add nothing. Duplicates are kept.
		if( xpathXObject1 != null ) {
			int objectType = xpathXObject1.getObjectType();

			// object type 3: variable
			if( objectType == XTCxpathXObject.OBJECTTYPE_XVARIABLE ) {
				arrayList.add( ((XTCxpathXVariable) xpathXObject1).getName() );
			}
			// object type 1: expression
			else if( objectType == XTCxpathXObject.OBJECTTYPE_XPATHEXPRESSION ) {

				arrayList.addAll( ((XTCxpathExpression) xpathXObject1).getVariableNames() );

			}
		} // if( xpathXObject1 != null )

		if( xpathXObject2 != null ) {
			int objectType = xpathXObject2.getObjectType();

			if( objectType == XTCxpathXObject.OBJECTTYPE_XVARIABLE ) {
				arrayList.add( ((XTCxpathXVariable) xpathXObject2).getName() );
			}
			else if( objectType == XTCxpathXObject.OBJECTTYPE_XPATHEXPRESSION ) {

				arrayList.addAll( ((XTCxpathExpression) xpathXObject2).getVariableNames() );

			}

		} // if( xpathXObject2 != null )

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

		// Names match ignoring case. Only direct variable operands are checked, not variables
		// inside expression operands, and operand 1 is checked before operand 2.
		if( (xpathXObject1 != null) && (xpathXObject1.getObjectType() == XTCxpathXObject.OBJECTTYPE_XVARIABLE) ) {
			if( ((XTCxpathXVariable) xpathXObject1).getName().toUpperCase().equals(varName.toUpperCase()) ) {
				return(((XTCxpathXVariable) xpathXObject1).getValue());
			}
		}

		if( (xpathXObject2 != null) && (xpathXObject2.getObjectType() == XTCxpathXObject.OBJECTTYPE_XVARIABLE) ) {
			if( ((XTCxpathXVariable) xpathXObject2).getName().toUpperCase().equals(varName.toUpperCase()) ) {
				return(((XTCxpathXVariable) xpathXObject2).getValue());
			}
		}

		return( null );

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
	public void bind(String varName, String varValue) {

		if( xpathXObject1 != null ) xpathXObject1.bind(varName, varValue);
		if( xpathXObject2 != null ) xpathXObject2.bind(varName, varValue);

	} // bind()

	// -----------------------------------------------------------------------------	
	// toString():
	/**
	 * Returns a representation of this object as a string.<br>
	 * <i>Useful for debugging!</i><br>
	 */
	@Override
	public String toString() {

		String s = "";

		// Only '=' is written between the operands; for "or" and "and" the two operands are joined
		// directly.
		if( operatorType == OPERATORTYPE_EXIST ) {
			s = xpathXObject1.toString();
		} else {
			s = xpathXObject1.toString();

			if( operatorType == OPERATORTYPE_EQUAL ) {
				s+= "=";
			}

			s+= xpathXObject2.toString();
		}
 
		return( s );

	} // toString()

} // Ende class XTCxpathPredicate
