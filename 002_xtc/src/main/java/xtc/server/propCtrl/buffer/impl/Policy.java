/*
 * Replacement strategy contract: owns frames, picks victims, and is told of fix, unfix, fetch,
 * flush and update events.
 */
package xtc.server.propCtrl.buffer.impl;

import java.util.List;

public interface Policy {
  public Frame getVictim();

  public List<? extends Frame> getFrames();

  public void fix(Frame f);

  public void unfix(Frame f);

  public void pageFetched(Frame f);

  public void pageFlushed(Frame f);

  public void pageUpdated(Frame f);
}
