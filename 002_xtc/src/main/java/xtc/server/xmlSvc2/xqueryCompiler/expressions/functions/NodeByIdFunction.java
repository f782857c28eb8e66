package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class NodeByIdFunction extends AbstractBuiltInFunction implements Function{
	
	  XTCxqueryType returnType;
	  
	/** Constructor */
	  public NodeByIdFunction() {
	    super();
	    
	    this.functionName="fn:node-by-id";
	    this.numberOfParameters = 1;
	    returnType = null;
	  }

	  /**
	   * Returns the result type of this function, a node item type.
	   * @return The result type of this function during static analysis. 
	   * @throws XTCexception if the static check fails.
	   */
	  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception{
		    if(this.argumentTypes.length > 1)//error
		    {
		      XTCdiagMgr.addException(25,14,"Static error: Call to function " + this.functionName 
		          + " with wrong number of arguments (" + this.argumentTypes.length + ")");
		    }
		  
		    return new XTCxqueryItemType(7);
	  }

	  
	  /**
	   * This function takes an item and returns *a node*.
	   * @param context, a handle to the meta data manager, guaranteed by the system.
	   * @return A node that holds the dewey id that was used as arguments
	   * @throws XTCexception If no argument was given or it was not a string-value.
	   */
	  @Override
	  public PalItem evaluate(XTCxqueryContext context) throws XTCexception
	  {	    
		    // an ID is required
		    if(palArguments.length == 0)
		      throw new XTCexception("NodeByIdFunction [evaluate] no ID given.");
		    
		    // the dewey id argument
		    PalItem deweyIdItem = palArguments[0];
		    
		    // Only a PalString is accepted; atomic values of other types are not converted.
		    if (!(deweyIdItem instanceof PalString))
		    {
		      throw new XTCexception("NodeByIdFunction [evaluate] ID has to be passed as a string");
		    }
		    
		    // String representation of our dewey id
		    String deweyId = ((PalString)(deweyIdItem)).toString();
		    
		    // extract node info
		    XTCtransaction tx = context.getTransaction();
		    MetaDataMgr mtMgr = context.getMetaDataMgr();
		    
		    // extract dewey id
		    XTCdeweyID deweyID = new XTCdeweyID(deweyId);
		    // The document id is taken from the dewey id itself, so the string must encode it
		    // before the locator can be looked up.
		    int docId = deweyID.getDocID();
		    
		    // extract locator
		    Locator locator = mtMgr.getLocator(tx, docId);
		    // The locator's path synopsis flag has to be copied onto the id before the node
		    // lookup, since it decides how the id is read against storage.
		    deweyID.setStoredElementless(locator.hasPathSynopsis());
		    
		    // obtain node with the given ID
		    return context.getNodeMgr().getNode(tx, deweyID, locator);
	  }
}
