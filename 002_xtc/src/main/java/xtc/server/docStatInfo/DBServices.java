/*
 * Holds the node manager, buffer manager, metadata manager and statistics component that
 * estimators use. It translates between vocabulary strings and ids through a document locator's
 * dictionary. The overloads taking a document name first resolve the locator through the metadata
 * manager, then delegate to the overloads taking a locator. Each debug helper ends in one static
 * method that logs at debug level.
 */
package xtc.server.docStatInfo;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

/**
 * holds the references to various required
 * components of the xtc server.
 */
public class DBServices {
  /**
   * The logger is named after XTCstatInfo, so that logger's level settings govern these messages.
   */
  public final static Logger log = Logger.getLogger(XTCstatInfo.class
      .getName());

  private final XTCnodeMgr nodeMgr;

  private final BufferManager bufferManager;

  private final MetaDataMgr metaDataMgr;

  private final XTCstatInfo statInfo;

  public DBServices(XTCnodeMgr nodeMgr, BufferManager bufferManager,
      MetaDataMgr metaDataMgr, XTCstatInfo statInfo) {
    this.nodeMgr = nodeMgr;
    this.bufferManager = bufferManager;
    this.metaDataMgr = metaDataMgr;
    this.statInfo = statInfo;
  }

  /**
   * translates a string to its vocID.
   */
  public int getVocID(XTCtransaction ta, String docName, String voc) throws XTCexception {
    return getVocID(ta, metaDataMgr.getLocator(ta, docName), voc);
  }

  /**
   * translates a vocID to its string representation.
   */
  public String getName(XTCtransaction ta, String docName, int vocID) throws XTCexception {
    return getName(ta, metaDataMgr.getLocator(ta, docName), vocID);
  }

  /**
   * translates a string to its vocID.
   */
  public int getVocID(XTCtransaction ta, Locator loc, String voc)
      throws XTCexception {
    // translate maps a name to an id within the transaction; resolve, used by getName, takes no
    // transaction.
    return loc.getDictionary().getVocabularyController().translate(ta, voc);
  }

  /**
   * translates a vocID to its string representation.
   */
  public String getName(XTCtransaction ta, Locator loc, int vocID)
      throws XTCexception {
    return loc.getDictionary().getVocabularyController().resolve(vocID);
  }

  public static void debugStatic(Object o, String text) {
    // Uses the runtime class of o, so a null o throws NullPointerException.
    debugStatic(o.getClass(), text);
  }

  public void debug(Object o, String text) {
    debugStatic(o.getClass(), text);
  }

  public void debug(Class<?> ownCompClass, String text) {
    debugStatic(ownCompClass, text);
  }

  public static void debugStatic(Class<?> clazz, String text) {
    // Example: DBServices as the class and "done" as the text log
    // "[xtc.server.docStatInfo.DBServices] done".
    log.debug(String.format("[%s] %s", clazz.getName(), text));
  }

  public XTCnodeMgr getNodeMgr() {
    return nodeMgr;
  }

  public BufferManager getBufferManager() {
    return bufferManager;
  }

  public MetaDataMgr getMetaDataMgr() {
    return metaDataMgr;
  }

  public XTCstatInfo getStatInfo() {
    return statInfo;
  }

}
