/*
 * Turns optional measurement add-ons on through one shared instance and uses them to bracket a
 * measuring stage. Callers pass "key=value" strings to initProperties, then add-on names to
 * initAddOns. Enabling SAM reads sam.host and sam.port from those properties to open a JMX
 * connection and build a metrics helper. stageStart snapshots system state, starts a sampler and
 * resets the server's IO, buffer and log monitoring beans; stageEnd prints how each counter
 * changed since that snapshot. While SAM is not enabled, both stage methods do nothing.
 */
package xtc.server.xmlSvc.procedure.damon2009;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.sam.clib.JmxConn;
import xtc.sam.clib.JmxHelper;
import xtc.sam.clib.util.MetricsHelper;
import xtc.sam.clib.util.Sampler;
import xtc.sam.clib.util.SysState;

/**
 * The Damon feature adder/enhancer
 *
 */
public class AddOnDealer {
  public static enum AddOn {
    SAM
  }

  /**
   * Sole instance; the private constructor stops others from being created.
   */
  private static final AddOnDealer INSTANCE = new AddOnDealer();

  private JmxConn jmxConn;
  private MetricsHelper metricsHelper;

  private Sampler sampler;
  private SysState oldState;

  Properties properties = new Properties();
  /**
   * Filled by initAddOns. Both stage methods check it first because the JMX fields stay null until
   * enableSamCC runs.
   */
  private Set<AddOn> enabled = new HashSet<AddOn>();

  public static AddOnDealer getInstance() {
    return INSTANCE;
  }

  /**
   * Starts a measuring stage: takes a system snapshot and resets the
   * server's monitoring MBeans
   */
  public void stageStart() {
    if (enabled.contains(AddOn.SAM)) {
      // Any failure, errors included, is logged and swallowed, so a monitoring problem never
      // reaches the caller.
      try {
        sampler = new Sampler(metricsHelper);
        oldState = new SysState(metricsHelper);

        jmxConn.callMethod("xtc.server.fileSvc:type=IOMgrMXImpl,*", "reset");
        jmxConn.callMethod("xtc.server.propCtrl.buffer.impl:type=BufferMXImpl,*", "reset");
        jmxConn.callMethod("xtc.server.taSvc.log.impl:type=LogMonitor,*", "reset");
      } catch (Throwable e) {
        Logger.getLogger(this.getClass()).warn(e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Ends the measuring stage and prints the differences to the snapshot
   * taken at its start
   */
  public void stageEnd() {
    if (enabled.contains(AddOn.SAM)) {
      try {
        new JmxHelper(jmxConn).listMBeans("xtc*:*", true);

        // Second snapshot. Each printed value is this state minus the one taken in stageStart, so
        // a preceding stageStart must have set oldState and sampler.
        SysState state = new SysState(metricsHelper);

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("CPU Usage (0, 1)",
            SysState.getCpuUsage(oldState, state)));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("Device Read Count",
            state.getDeviceReadCnt() - oldState.getDeviceReadCnt()));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("Device Write Count",
            state.getDeviceWriteCnt() - oldState.getDeviceWriteCnt()));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("GC MS Count",
            state.getGcMsCnt() - oldState.getGcMsCnt()));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("GC MS Time",
            state.getGcMsTime() - oldState.getGcMsTime()));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("GC SC Count",
            state.getGcScCnt() - oldState.getGcScCnt()));

        System.out.println(xtc.sam.clib.util.Util.formatKeyValue("GC SC Time",
            state.getGcScTime() - oldState.getGcScTime()));

        sampler.stop();
        sampler.output();
      } catch (Throwable e) {
        Logger.getLogger(this.getClass()).warn(e.getMessage());
      }
    }
  }

  public void initProperties(String[] propList) {
    for (String kvp : propList) {
      // check if the format is correct
      int equalIndex = kvp.indexOf("=");
      // Only a missing "=" is rejected. "a=" yields an empty value, and "a=b=c" splits at the
      // first "=" into key "a" and value "b=c".
      if (equalIndex < 0 || equalIndex > kvp.length() - 1) {
        Logger.getLogger(this.getClass()).warn("malformed key-value pair: " + kvp);
        continue;
      }

      // obtains the key and value
      String k = kvp.substring(0, kvp.indexOf("="));
      String v = kvp.substring(kvp.indexOf("=") + 1);
      // adds to the properties
      // if the key appears more than once, the previous value will just be
      // overwritten
      this.properties.put(k, v);
    }
  }

  /**
   * Must run after initProperties, because enabling SAM reads its host and port from the
   * properties. SAM is matched in any letter case, and other names are ignored.
   */
  public void initAddOns(String[] addOns) {

    for (String e : addOns) {

      if (e.equalsIgnoreCase(AddOn.SAM.toString())) {
        // enabling SAM call control
        this.enableSamCC();
      }

    }
  }

  void enableSamCC() {
    // check the properties
    String host = this.properties.getProperty("sam.host") == null ? "localhost" : this.properties
        .getProperty("sam.host");
    // Falls back to localhost and port 9999 when the keys are absent. A non-numeric sam.port
    // throws NumberFormatException out of initAddOns.
    int port = this.properties.getProperty("sam.port") == null ? 9999 : Integer
        .parseInt(this.properties.getProperty("sam.port"));

    this.jmxConn = new JmxConn(host, port);
    this.metricsHelper = new MetricsHelper(jmxConn);
    this.enabled.add(AddOn.SAM);
  }

  private AddOnDealer() {
  }
}
