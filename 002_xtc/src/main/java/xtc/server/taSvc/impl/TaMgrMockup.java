/*
 * Builds a transaction manager whose log lives in a new temporary directory that the static
 * openLog creates and opens while the superclass constructor call is evaluated. getBufferManager
 * creates its buffer manager from that log on the first call and returns the same one afterwards.
 */
package xtc.server.taSvc.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.impl.DefaultLog;

/**
 * A transaction manager for tests and tools: it opens its own log in a temporary directory and
 * builds its buffer manager on first use.
 */
public class TaMgrMockup extends TaMgrImpl {

  private static final String BASENAME = "mockup";

  private BufferManager bufferManager;

  public TaMgrMockup() throws LogException {
    super(openLog(), null);
  }

  private static Log openLog() throws LogException {
    File directory;
    try {
      directory = Files.createTempDirectory("xtc-log").toFile();
    } catch (IOException e) {
      throw new LogException(e, "Could not create a log directory.");
    }
    // deleteOnExit deletes in reverse order of registration, so the log file registered next goes
    // first and the directory is empty when its turn comes.
    directory.deleteOnExit();
    new File(directory, BASENAME + ".0").deleteOnExit();
    Log log = new DefaultLog(directory.getPath(), BASENAME, 0);
    log.open();
    return log;
  }

  @Override
  public synchronized BufferManager getBufferManager() {
    // Because the method is synchronized, two threads calling it at once still share one buffer
    // manager.
    if (bufferManager == null) {
      bufferManager = new BufferManagerImpl(getLog());
    }
    return bufferManager;
  }
}
