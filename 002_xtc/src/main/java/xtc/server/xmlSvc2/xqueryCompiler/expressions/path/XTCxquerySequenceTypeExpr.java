package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.types.AtomicTypeFactory;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Representing an expression referring the type a type constructor creates
 * .We need this because an empty sequence doesn't have a type itself.
 * We might want to define that type
 * e.g.
 *  0 or 1 instances of the (item/kind test) 
 *  1 or more instances of the (item/kind test) 
 *  0 or more instances of the (item/kind test) 
 *  
 *  XTCxqueryKindTest == item or KindTest -> can be used for schema element/attribute test
 */
public class XTCxquerySequenceTypeExpr  extends XTCxqueryAbstractExpression
                                        implements XTCxqueryExpression  {
 
  /**
   * These values double as the occurrence argument of XTCxquerySequenceType, so they must not be
   * renumbered independently.
   */
  public static final int UNDEFINED_OCC = -1;
  public static final int ZERO_OR_MORE_OCC = 1;
  public static final int ONE_OR_MORE_OCC = 2;
  public static final int ZERO_OR_ONE_OCC = 3;
  
  /**
   * Stays UNDEFINED_OCC when no indicator is given, in which case an atomic type is returned as a
   * plain item type.
   */
  private int occIndicator; // empty or occurrence-indicator
  
  private boolean isEmptyTest;
  private boolean isItemTest;
  private String atomicType;
  private XTCxqueryKindTest kindTest;
  
  /**
   * Constructor
   */
  public XTCxquerySequenceTypeExpr () {
    occIndicator = UNDEFINED_OCC;
    isEmptyTest = false;
    isItemTest = false;
    atomicType = null;
    kindTest = null;
  } // XTCxquerySequenceTypeExpr
  
  /**
   * Initializes an empty test
   */
  public void initEmptyTest () {
    isEmptyTest = true;
  } // initEmptyTest
    
  /**
   * Initializes as item test
   */
  public void initItemTest () {
    isItemTest = true;
  } // initItemTest
  
  /**
   * Initializes as atomic type
   * @param type the type name
   */
  public void initAtomicType (String type) {
    atomicType = type;
  } // initAtomicType
  
  /**
   * Initializes a kind test
   * @param kindTest the kind test
   */
  public void initKindTest (XTCxqueryKindTest kindTest) {
    if (kindTest!=null) {
      kindTest.setParent(this);
    }
    this.kindTest=kindTest;
  } // initKindTest

  /**
   * Sets as occurrence indicator
   * @param indicator an occurrence indicator
   */
  public void setOccurrenceIndicator (int indicator) {
    occIndicator = indicator;
  } // setOccurrenceIndicator
  
  /**
   * Normalizes a sequence type expression
   * @param context the current xquery context
   * @return this sequence type expression
   * @throws XTCexception in case of failure
   */
  public XTCxqueryExpression normalize (XTCxqueryContext context) throws XTCexception {
    
    // normalize node test
    if (kindTest != null) {
      kindTest = (XTCxqueryKindTest)kindTest.normalize(context);
      kindTest.setParent(this);
    }
    
    return this;
  } // normalize

  /**
   * Determines the defined type
   * @return the defined type
   * @throws XTCexception in case of failure
   */
  public XTCxqueryType getDefinedType () throws XTCexception {
    
    // 1. empty-test
    if (isEmptyTest) {
      return new XTCxquerySequenceType();
    }
    
    // 2. item-test
    if (isItemTest) {
      if (occIndicator != UNDEFINED_OCC) {
        return new XTCxquerySequenceType (new XTCxqueryItemType (0),occIndicator);
      }
      return new XTCxqueryItemType (0);
    }
    
    // 3 atomic type
    if (atomicType != null) {
      if (occIndicator != UNDEFINED_OCC) {
        return new XTCxquerySequenceType (AtomicTypeFactory.getAtomicTypeForName(atomicType),occIndicator);
      }
      else {
        return AtomicTypeFactory.getAtomicTypeForName(atomicType);
      }
    }
    
    // 4 kind test
    if (kindTest != null) {
      XTCxqueryType kindType = kindTest.getDefinedType();
      if (occIndicator != UNDEFINED_OCC && kindType instanceof XTCxqueryItemType) {
        return new XTCxquerySequenceType ((XTCxqueryItemType)kindType,occIndicator);
      }
      return kindType;
    }

    // Reached when no init method was called; a diagnostic is raised and null is returned.
    XTCdiagMgr.addException (25,13,"Could not derive the defined type for a type constructor."); 
    return null;
  } // getDefinedType

  /**
   * Returns the static type of this expression.
   * @throws XTCexception
   */
  public XTCxqueryType getStaticType (XTCxqueryContext context) throws XTCexception {
    if (staticType != null) {
      return staticType;
    }
    
    // The expression itself always gets the same fixed item type, independent of the type it
    // describes; the described type comes from getDefinedType.
    staticType = new XTCxqueryItemType (12);
    
    return staticType;
  } // getStaticType
  
  /**
   * Returns a string representing the sequence type expr in XQuery
   * @return a string representing the sequence type expr in XQuery
   */
  public String toString () {
    if (isEmptyTest) {
      return " empty()";
    }
    else {
      String result = " ";
      if (isItemTest) {
        result = result + " item()";
      }
      else {
        if (atomicType != null) {
          result = result + atomicType;
        }
        else {
          if (kindTest != null) {
            result = result + kindTest.toString();
          }
        }
      }
      
      // The occurrence indicator is appended even for item() and kind tests, but an empty test
      // ignores it.
      switch (occIndicator) {
      case ZERO_OR_MORE_OCC:
        result = result + "*";
        break;
      case ONE_OR_MORE_OCC:
        result = result + "+";
        break;
      case ZERO_OR_ONE_OCC:
        result = result + "?";
        break;
      }//switch
      return result;
    }
    
  } // toString
}
