package xtc.server.propCtrl.trace;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.sam.clib.JmxConn;
import xtc.sam.clib.JmxHelper;
import xtc.sam.clib.util.MetricsHelper;
import xtc.sam.clib.util.Sampler;
import xtc.sam.clib.util.SysState;
import xtc.sam.clib.util.Util;
import xtc.server.util.Config;

/**
 * 1. adds various tools for newly configured tool<br>
 * 2. starts/ends tools
 */
public class AddOnDealer {

    /**
     * Note: stands for add-ons for the buffer trace facility.
     */
    public enum AddOn {
        SAM
    }

    /**
     * Eagerly created singleton; the private constructor means callers always share this one
     * instance and its enabled set.
     */
    private static final AddOnDealer INSTANCE = new AddOnDealer();

    /**
     * Add-ons switched on so far; stageStart and stageEnd do nothing unless SAM is in this set.
     */
    private Set<AddOn> enabled = new HashSet<AddOn>();

    private JmxConn jmxConn;
    private MetricsHelper metricsHelper;

    private Sampler sampler;
    private SysState oldState;

    private AddOnDealer(){

    }

    public static AddOnDealer getInstance(){
        return INSTANCE;
    }

    /**
     * called at the beginning of a stage<br>
     * initializes add-ons and their states
     */
    public void stageStart(){
        // The sampler and a baseline SysState are taken here so stageEnd can report differences
        // against them.
        if(enabled.contains(AddOn.SAM)){
            try{
                sampler = new Sampler(metricsHelper);
                oldState = new SysState(metricsHelper);
                // Resets the IO, buffer and log MBeans so their counters cover only this stage.
                jmxConn.callMethod("xtc.server.fileSvc:type=IOMgrMXImpl,*", "reset");

                jmxConn.callMethod("xtc.server.propCtrl.buffer.impl:type=BufferMXImpl,*", "reset");
                jmxConn.callMethod("xtc.server.taSvc.log.impl:type=LogMonitor,*", "reset");

            } catch (Throwable e) {
                Logger.getLogger(getClass()).warn(e.getMessage());
            }
        }
    }

    /**
     * called at the end of a stage<br>
     * ends the add-ons and print out statistics
     */
    public void stageEnd(){
        // Relies on oldState and sampler from stageStart; if stageStart failed, the null access
        // lands in the catch below and is only logged.
        if(enabled.contains(AddOn.SAM)){
            try {
                new JmxHelper(jmxConn).listMBeans("xtc*:*", true);

                SysState state = new SysState(metricsHelper);

                // Each figure is the current reading minus the stageStart baseline, e.g. 1200
                // reads now against 200 before prints 1000.
                System.out.println(Util.formatKeyValue("CPU Usage (0, 1)", SysState.getCpuUsage(oldState, state)));
                System.out.println(Util.formatKeyValue("Device Read Count", state.getDeviceReadCnt() - oldState.getDeviceReadCnt()));
                System.out.println(Util.formatKeyValue("Device Write Count", state.getDeviceWriteCnt() - oldState.getDeviceWriteCnt()));
                System.out.println(Util.formatKeyValue("GC MS Count", state.getGcMsCnt() - oldState.getGcMsCnt()));
                System.out.println(Util.formatKeyValue("GC MS Time", state.getGcMsTime() - oldState.getGcMsTime()));
                System.out.println(Util.formatKeyValue("GC SC Count", state.getGcScCnt() - oldState.getGcScCnt()));
                System.out.println(Util.formatKeyValue("GC SC Time", state.getGcScTime() - oldState.getGcScTime()));

                // The sampler is stopped before output so the printed samples end at this stage.
                sampler.stop();
                sampler.output();
            } catch (Throwable e) {
                Logger.getLogger(getClass()).warn(e.getMessage());
            }
        }
    }

    /**
     * initializes and sets the add-ons based on the given names
     *
     * dependencies: the supported add-on names are the same as those in the AddOn enumeration
     * @param names  the name of the add-ons. The names are not case-sensitive.
     */
    public void initAddOns(String[] names){
        // Names other than SAM (ignoring case) are skipped silently; a null array throws.
        for(String n:names){
            if(n.equalsIgnoreCase(AddOn.SAM.toString())){
                enableSamCC(Config.getString("xtc.server.sam.host"), Config.getInteger("xtc.server.sam.port"));
            }
        }
    }

    /**
     * Package-private so the replayers can enable SAM directly with their own host and port,
     * replacing any earlier connection.
     */
    void enableSamCC(String host, int port){

        jmxConn = new JmxConn(host, port);
        metricsHelper = new MetricsHelper(jmxConn);

        enabled.add(AddOn.SAM);
    }
}
