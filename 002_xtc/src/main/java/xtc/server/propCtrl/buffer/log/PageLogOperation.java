/*
 * Abstract base for log records about one page, which keeps its PageID and writes only that ID's
 * bytes.
 */
package xtc.server.propCtrl.buffer.log;

import java.nio.ByteBuffer;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.log.LogOperation;

public abstract class PageLogOperation extends LogOperation {
  /**
   * Equals the byte count that toBytes writes for the page ID.
   */
  protected static final int BASE_SIZE = PageID.getSize();
  
  public static final byte ALLOCATE = 1;
  public static final byte DEALLOCATE = 2;
  
  protected PageID pageID;
  
  protected PageLogOperation(byte type, PageID pageID) {
    super(type);
    this.pageID = pageID;
  }
  
  public PageID getPageID() {
    return pageID;
  }
  
  @Override
  public void toBytes(ByteBuffer bb) {
    bb.put(pageID.getBytes());
  }
}
