/*
 * Registers monitoring objects as MBeans with the JVM's platform MBean server through one shared
 * instance. The sam enable setting, read once when that instance is built, decides whether
 * register does anything at all. A bean already registered under the same name is replaced.
 * Registration errors are logged instead of thrown.
 */
package xtc.server.sam;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import xtc.server.util.Config;

public class AgentSvc {
	private static final Logger log = Logger.getLogger(AgentSvc.class);

	private static final AgentSvc INSTANCE = new AgentSvc();

	private volatile boolean enabled = true;

	private MBeanServer mbeanServer = null;  

	private AgentSvc() {
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
		enabled = Config.getBoolean(SamProperties.ENABLE);
	}

	public static AgentSvc getInstance() {
		return INSTANCE;
	}
	
	public void register(UniqueObject object){
		if(enabled)
		{
			ObjectName name = createObjectName(object);
			try {
				mbeanServer.registerMBean(object, name);
			} catch (InstanceAlreadyExistsException e) {
				// Unregisters the earlier bean first so the newest object becomes the one exposed
				// under that name.
				try {
					log.info(e);
					mbeanServer.unregisterMBean(name);
					mbeanServer.registerMBean(object, name);
				} catch (Exception ex) {
					log.error(ex);
				}
			} catch (MBeanRegistrationException e) {
				log.error(e);
			} catch (NotCompliantMBeanException e) {
				log.error(e);
			}
		}
	}

	private ObjectName createObjectName(UniqueObject object) {
		String name = object.getClass().getPackage().getName();
		String simpleName = object.getClass().getSimpleName();
		String uniqueName = object.getUniqueName();
		String objectNameString = "";

		// For example, package a.b, class Foo and unique name c give a.b:type=Foo,name=c. A null
		// or empty unique name gives a.b:type=Foo.
		if (uniqueName != null && !uniqueName.equals("")) {
			objectNameString = name + ":type=" + simpleName + ",name="+ uniqueName;
		} else {
			objectNameString = name + ":type=" + simpleName;
		}

		ObjectName objectName = null;
		try {
			objectName = new ObjectName(objectNameString);
		} catch (MalformedObjectNameException e) {
			// Name construction failures are printed and null is returned.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return objectName;
	}
	
}
