package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * This Procedure aims to tune the buffer.
 *
 */
public class BufferUtil implements Procedure {

  /**
   * Stores the parameter descriptions of the procedure.
   */
  private static final String PARAMETER[] = {
                "BUFFERID - ID of the buffer",
                 " INCREASE|DECREASE ",
                 " SIZE - amount in bytes" };

  /**
   * Stores the information about this procedure.
   */
  private static final String INFO = "Tunes the buffer";

  /**
   * Filled by prepare(); execute reads it, so prepare must run first or the reference is null.
   */
  private BufferManager bufferManager;
  /**
   * Parsed from the first parameter; the buffer is looked up by this value as a container ID.
   */
  private int bufferID;
  private int size;
  private String function;
  
  /**
   * This method executes this procedure which looks up the buffer of the
   * given container.
   * {@inheritDoc}
   * @see xtc.server.xmlSvc.procedure.Procedure#execute()
   */
  public XQueryResult execute() throws XTCexception {
    try {
      // Only looks the buffer up; the returned buffer, the function and the size are not used
      // here.
      bufferManager.getBufferForContainer(bufferID);  
    } catch (BufferException e) {
      // The BufferException is not chained, so only the ID reaches the caller.
      throw new XTCexception(getClass().getName() + " execute: " + "Failed to get the buffer for " + bufferID);
    }
    // Returned whenever the lookup did not throw.
    return new XQueryResult("bla set succesfully.");
  }

  /** 
   * {@inheritDoc}
   * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
   */
  public String getInfo() {
    return INFO;
  }

  /** 
   * {@inheritDoc}
   * @see xtc.server.xmlSvc.procedure.Procedure#getName()
   */
  public String getName() {
    return this.getClass().getSimpleName();
  }

  /** 
   * {@inheritDoc}
   * @see xtc.server.xmlSvc.procedure.Procedure#getParameter()
   */
  public String[] getParameter() {
    return PARAMETER;
  }

  /**
   * {@inheritDoc}
   * @see xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.XTCxqueryContext, java.lang.String[])
   */
  public void prepare(XTCxqueryContext context, String... parameter)
      throws XTCexception {
    /**
     * Do the following in the prepare methods:
     * 1. Check the parameter
     * 2. Get all the external references your procedure needs
     */
    // step 1: parameter check
    ProcedureUtil.checkParameterCount(parameter, 3, 3, PARAMETER);

    // first parameter is the ID of the buffer
    bufferID = ProcedureUtil.getInt(parameter, 0, "BufferID", -1, null, true);

    // second parameter is the function
    function = ProcedureUtil.getString(parameter, 1, "Function", null, null, true);

    // third parameter is the size
    size = ProcedureUtil.getInt(parameter, 2, "BufferSize", 0, null, true);
        
    // step 2: get references
    bufferManager = context.getNodeMgr().getBufferManager(); 
  }
}
