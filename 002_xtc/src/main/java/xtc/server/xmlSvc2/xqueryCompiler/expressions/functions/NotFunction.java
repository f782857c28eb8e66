package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * PalFunction representing the built-in function not
 */
public class NotFunction extends AbstractBuiltInFunction implements Function {

	  XTCxqueryType returnType;
  	/** Constructor */
	  public NotFunction() {
	    super();
	    
	    this.functionName="fn:not";
	    this.numberOfParameters = 1;
	    returnType = null;
	  }
  

  /**
   * Returns the result type of this function.
   * @return The result type of this function during static analysis. 
   * @throws XTCexception if the static check fails.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
	    if(this.argumentTypes.length > 1)//error
	    {
	      XTCdiagMgr.addException(25,14,"Static error: Call to function " + this.functionName 
	          + " with wrong number of arguments (" + this.argumentTypes.length + ")");
	    }
	  
	    // The result is always a single item of type 12, whatever the argument type.
	    return new XTCxqueryItemType(12);
  }

  @Override
  public boolean isBooleanExpression() {
	  return true;
  }

  /**
   * Evaluates the fn:not-function. More precisely it returns a PalBooleanItem holding the
   * negation of the boolean value of its argument.
   * @param context, a handle to the meta data manager, guaranteed by the system.
   * @return A boolean item.
   * @throws XTCexception If the argument could not be evaluated.
   */
  @Override
public PalItem evaluate(XTCxqueryContext context)
throws XTCexception {
	 
	// without an argument return 'false'
	if(this.palArguments.length == 0)
		return new PalBoolean(false);  
	  
	// take the value of the singleton we're working with here
	PalItem i = this.palArguments[0];
	
	
	// return the negation of what we currently have as a boolean item
	return new PalBoolean(!i.booleanValue());

}

}
