/*
 * Registers the server's monitoring beans with the agent service and pairs buffer and I/O beans
 * per container. Class initialization registers a system bean and a super bean that wraps it, so
 * the first call to any method here triggers that setup. Buffer and I/O beans wait in two pending
 * maps keyed by name. Whichever half arrives second finds its partner; the pair is then added to
 * the super bean as one container record, and both entries are dropped.
 */
package xtc.server.sam.misc;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.sam.AgentSvc;
import xtc.server.sam.ContainerInformationImpl;
import xtc.server.sam.SuperMXBeanImpl;
import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.propCtrl.BufferMXBean;

public class SamBootLoader
{
    private static boolean loaded;
    private static SuperMXBeanImpl superMXBean;
    private static Map<String, BufferMXBean> bufferMXBeans;
    private static Map<String, IOMXBean> ioMXBeans;

    static
    {
        loaded = false;
        bufferMXBeans = new HashMap<String, BufferMXBean> ();
        ioMXBeans = new HashMap<String, IOMXBean> ();

        if (loaded)
        {
            Logger.getLogger(SamBootLoader.class).warn("already loaded, request ignored.");
        }
        else
        {
            loadSystemMXBean();

            loaded = true;
        }
    }
    
    // Load SystemMXBeas
    private static void loadSystemMXBean()
    {
        SystemMXImpl system;
        system = new SystemMXImpl();
        AgentSvc.getInstance().register(system);
        
        superMXBean = new SuperMXBeanImpl(system);
        AgentSvc.getInstance().register(superMXBean);
    }

    /**
     * Registers a device bean only when os.name equals linux, ignoring case; on any other platform
     * nothing happens.
     */
    public static void loadDeviceMXBean(String fileName)
    {
        LinuxDeviceMXImpl device;
        if (System.getProperty("os.name").equalsIgnoreCase("linux"))
        {
            device = new LinuxDeviceMXImpl(fileName);
            
            AgentSvc.getInstance().register(device);
            return;
        }
    }

    /**
     * Each bean is registered with the agent at once, even if its partner never arrives. A second
     * buffer bean with the same name replaces the earlier pending one.
     */
    public static void registerBufferManager(BufferMXBean b)
    {
        String name = b.getUniqueName();
        bufferMXBeans.put(name, b);
        AgentSvc.getInstance().register(b);
        if (ioMXBeans.containsKey(name))
        {
            IOMXBean ioBean = ioMXBeans.get(name);
            superMXBean.add(new ContainerInformationImpl(b, ioBean));
            ioMXBeans.remove(name);
            bufferMXBeans.remove(name);
        }
    }

    public static void registerIOManager(IOMXBean io)
    {
        String name = io.getUniqueName();
        ioMXBeans.put(name, io);
        AgentSvc.getInstance().register(io);
        if (bufferMXBeans.containsKey(name))
        {
            BufferMXBean bBean = bufferMXBeans.get(name);
            superMXBean.add(new ContainerInformationImpl(bBean, io));
            bufferMXBeans.remove(name);
            ioMXBeans.remove(name);
        }
    }

    /**
     * Keys the I/O bean by the page size written in decimal instead of by the bean's own name. A
     * size of 4096 therefore pairs with a buffer bean whose unique name is 4096.
     */
    public static void registerIOManager(IOMXBean io, int pgSize)
    {
        String name = Integer.toString(pgSize);
        ioMXBeans.put(name, io);
        AgentSvc.getInstance().register(io);
        if (bufferMXBeans.containsKey(name))
        {
            BufferMXBean bBean = bufferMXBeans.get(name);
            superMXBean.add(new ContainerInformationImpl(bBean, io));
            bufferMXBeans.remove(name);
            ioMXBeans.remove(name);
        }
    }
}
