/*
 * Chooses and builds the replacement policy named in configuration, which BufferPool uses when no
 * policy is passed to it. The configured name is compared with the simple names of the policy
 * classes. The matching class is then constructed with the pool size plus any tuning values it
 * needs, such as window, cluster-size, LRU-k or reference-block settings, each read from
 * configuration under its BufferProperties key. A missing or unrecognized name raises a
 * BufferException, so the caller gets either a usable policy or an error.
 */
package xtc.server.propCtrl.buffer.impl;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.impl.policy.ADLRU3;
import xtc.server.propCtrl.buffer.impl.policy.CFDC10;
import xtc.server.propCtrl.buffer.impl.policy.CFDC11;
import xtc.server.propCtrl.buffer.impl.policy.CFDC7;
import xtc.server.propCtrl.buffer.impl.policy.CFDC8;
import xtc.server.propCtrl.buffer.impl.policy.CFDC9;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU0;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU7;
import xtc.server.propCtrl.buffer.impl.policy.CLOCK;
import xtc.server.propCtrl.buffer.impl.policy.FIFO;
import xtc.server.propCtrl.buffer.impl.policy.GCLOCK;
import xtc.server.propCtrl.buffer.impl.policy.LRD2;
import xtc.server.propCtrl.buffer.impl.policy.LRU2;
import xtc.server.propCtrl.buffer.impl.policy.LRUWSR;
import xtc.server.propCtrl.buffer.impl.policy.LRUk2;
import xtc.server.propCtrl.buffer.impl.policy.REF;
import xtc.server.util.Config;

/**
 * Holds only a static factory method and no state.
 */
public class PolicyFactory {
  /**
   * poolSize is passed unchanged as the first constructor argument of every policy.
   */
  public static Policy createPolicy(int poolSize) throws BufferException {
    Policy policy = null;
    // This string alone decides which class is built; null counts as not configured.
    String policyStr = Config.getString(BufferProperties.POLICY);

    if (policyStr == null) {
      throw new BufferException("replacement policy not configured");
    }
    // Names match the class's simple name ignoring case, so "clock" and "Clock" both select CLOCK.
    // The first match wins, and an unknown name falls through to the final throw. CLOCK, GCLOCK,
    // LRD2, LRU2, LRUWSR and FIFO take only the pool size. The other policies read their extra
    // configuration values only when they are chosen.
    if (policyStr.equalsIgnoreCase(CLOCK.class.getSimpleName()))
      policy = new CLOCK(poolSize);
    else if (policyStr.equalsIgnoreCase(GCLOCK.class.getSimpleName()))
      policy = new GCLOCK(poolSize);
    else if (policyStr.equalsIgnoreCase(LRD2.class.getSimpleName()))
      policy = new LRD2(poolSize);
    else if (policyStr.equalsIgnoreCase(LRU2.class.getSimpleName()))
      policy = new LRU2(poolSize);
    else if (policyStr.equalsIgnoreCase(LRUk2.class.getSimpleName()))
      policy = new LRUk2(poolSize,
                         Config.getInteger(BufferProperties.LRUK_K),
                         Config.getLong(BufferProperties.LRUK_CRP),
                         Config.getInteger(BufferProperties.LRUK_RIP_FACTOR));
    else if (policyStr.equalsIgnoreCase(ADLRU3.class.getSimpleName()))
      policy =
          new ADLRU3(poolSize, Config.getDouble(BufferProperties.ADLRU_MINLC));
    else if (policyStr.equalsIgnoreCase(CFLRU0.class.getSimpleName()))
      policy =
          new CFLRU0(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    else if (policyStr.equalsIgnoreCase(CFLRU7.class.getSimpleName()))
      policy =
          new CFLRU7(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    else if (policyStr.equalsIgnoreCase(CFDC7.class.getSimpleName()))
      policy = new CFDC7(poolSize,
                         Config.getDouble(BufferProperties.CFDC_WINDOW),
                         Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    else if (policyStr.equalsIgnoreCase(CFDC8.class.getSimpleName()))
      policy = new CFDC8(poolSize,
                         Config.getDouble(BufferProperties.CFDC_WINDOW),
                         Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    else if (policyStr.equalsIgnoreCase(CFDC9.class.getSimpleName()))
      policy = new CFDC9(poolSize,
                         Config.getDouble(BufferProperties.CFDC_WINDOW),
                         Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    else if (policyStr.equalsIgnoreCase(CFDC10.class.getSimpleName()))
      policy = new CFDC10(poolSize,
                          Config.getDouble(BufferProperties.CFDC_WINDOW),
                          Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    else if (policyStr.equalsIgnoreCase(CFDC11.class.getSimpleName()))
      policy = new CFDC11(poolSize,
                          Config.getDouble(BufferProperties.CFDC_WINDOW),
                          Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    else if (policyStr.equalsIgnoreCase(LRUWSR.class.getSimpleName()))
      policy = new LRUWSR(poolSize);

    else if (policyStr.equalsIgnoreCase(REF.class.getSimpleName()))
      policy = new REF(poolSize,
                       Config.getDouble(BufferProperties.REF_WINDOW),
                       Config.getInteger(BufferProperties.REF_VBCNT),
                       Config.getInteger(BufferProperties.REF_BLOCK_SIZE));
    else if (policyStr.equalsIgnoreCase(FIFO.class.getSimpleName()))
      policy = new FIFO(poolSize);
    else
      throw new BufferException("undefined policy: " + policyStr);

    // Never null here, because every branch either assigns a policy or throws.
    return policy;
  }
}
