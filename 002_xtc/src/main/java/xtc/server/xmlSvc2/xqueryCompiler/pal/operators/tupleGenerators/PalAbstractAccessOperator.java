package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * abstract access operator class
 */
public abstract class PalAbstractAccessOperator
  extends PalAbstractOperator
  implements PalTupleGenerator {
  /**
   * abstract class needs access to xtc resources...
   */
  protected XTCnodeMgr nodeMgr;
  /**
   * All resources are taken from the query context once, at construction, and shared by every call
   * on this operator.
   */
  protected MetaDataMgr metaDataMgr;
  protected IndexManager idxMgr;
  protected XTCtransaction transaction;
	
  public PalAbstractAccessOperator(XTCxqueryContext context) {
    super(context);
    nodeMgr = context.getNodeMgr();
    metaDataMgr = context.getMetaDataMgr();
    idxMgr = context.getIndexManager();
    transaction = context.getTransaction();
  }
  /**
   * abstract method for derived classes which contains the implementation
   * (@see PalAbstractOperator for information)
   */
  public abstract PalTuple getNext() throws XTCexception;
  /**
   * abstract method for derived classes which contains the implementation
   * (@see PalAbstractOperator for information)
   */
  public abstract void close();
  /**
   * abstract method for derived classes which contains the implementation
   * (@see PalAbstractOperator for information)
   */
  public abstract void open()  throws XTCexception;
  /**
   * fetches the next tuple via getNext, records it for debugging and
   * counts every returned tuple
   */
  public PalTuple next() throws XTCexception {
    // Counting and debug recording happen here so subclasses only implement getNext(); callers
    // should use next() to keep counts right.
    PalTuple resultTuple = getNext();
    // The null end marker is recorded for debugging too, but not counted.
    if(debug) addTupleForDebugging(resultTuple);
    if(resultTuple != null){
     // inputCount counts tuples this operator produced, since access operators have no input.
     inputCount++; 
    }
    return resultTuple;
  }
  /////////////////////////////////////////////////////////////////////////////
  /**
   * Access operators have no input operators
   */
  public void setInputOperator(QgmTupleVariable tupleVar,
			       PalOperator input) throws XTCexception{
    // Access operators produce tuples from storage; wiring an input into one is always an error.
    throw new XTCexception("Not allowed on access operator");
  }
  /**
   * not implemented yet, does not make sense to assign in access op (?)
   */
  public PalTuple getContextTuple() throws XTCexception {
    // Always throws; access operators provide no context tuple.
    throw new XTCexception ("PalAbstractAccessOperator [getContextTuple] not implemented yet");
  }
}
