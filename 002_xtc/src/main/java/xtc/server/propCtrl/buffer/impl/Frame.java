/*
 * A buffer frame that adds a pin count to Page: fix raises the count, unfix lowers it, and the
 * frame counts as fixed while the count is above zero.
 */
package xtc.server.propCtrl.buffer.impl;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.util.Config;

public class Frame extends Page {

  private static boolean     ignoreFix = false;
  private static final Logger logger;

  static {
    if (Config.check(BufferProperties.FIX_IGNORE) != null)
      ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);

    logger = Logger.getLogger(Frame.class);
  }

  public volatile int fixCnt = 0;

  public void fix() {
    ++fixCnt;
  }

  /**
   * When the configured ignore flag is set, this returns false whatever the count.
   */
  public boolean isFixed() {
    if (ignoreFix)
      return false;

    return fixCnt > 0;
  }

  public void unfix() {
    if (fixCnt == 0) {
      throw new RuntimeException("frame already unfixed");
    }

    --fixCnt;
  }
}
