/*
 * Gathers the system MXBean and the per-container information objects under one bean, which
 * AgentSvc can register. Containers are reached by index through getContainerCount and
 * getContainer. getSystemMXBean reads the system bean's figures into a new SystemInformationImpl
 * on each call.
 */
package xtc.server.sam;

import java.util.ArrayList;
import java.util.List;

import xtc.server.sam.misc.SystemInformation;
import xtc.server.sam.misc.SystemInformationImpl;
import xtc.server.sam.misc.SystemMXBean;

public class SuperMXBeanImpl implements SuperMXBean, UniqueObject{
	private SystemMXBean systemMxBean;
	private List<ContainerInformation> containerMXBeans;
	
	
	
	public void add(ContainerInformation information){
		// A container registered again (the server started after its install in one process)
		// replaces its earlier entry, as AgentSvc replaces a bean registered under the same name.
		int containerNo = information.getBuffer().getMContainerNo();
		// Linear scan keyed on the buffer's container number; an unseen number is appended at the
		// end, keeping insertion order.
		for (int i = 0; i < containerMXBeans.size(); i++) {
			if (containerMXBeans.get(i).getBuffer().getMContainerNo() == containerNo) {
				containerMXBeans.set(i, information);
				return;
			}
		}
		containerMXBeans.add(information);
	}
	
	public int getContainerCount() {
		return containerMXBeans.size();
	}
	
	public ContainerInformation getContainer(int i) {
		// Valid indices run from 0 to getContainerCount() - 1; List.get throws
		// IndexOutOfBoundsException outside that range.
		return containerMXBeans.get(i);
	}

	public SystemInformation getSystemMXBean() {
		return new SystemInformationImpl(systemMxBean.getSystemNanoTime(), 
				systemMxBean.getTotalCpuUsage(), 
				systemMxBean.getSystemCpuUsage(), 
				systemMxBean.getUserCpuUsage(), 
				systemMxBean.getTotalMemory(), 
				systemMxBean.getFreeMemory(), 
				systemMxBean.getUsedMemory());
	}

	public String getUniqueName() {
		// With an empty unique name, AgentSvc registers this bean under its package and type only,
		// with no name key.
		return "";
	}
	
	public SuperMXBeanImpl(SystemMXBean systemMxBean){
		this.systemMxBean = systemMxBean;
		containerMXBeans = new ArrayList<ContainerInformation>();
	}
}
