package xtc.sam.clib.util;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import xtc.sam.clib.JmxConn;

/**
 * Reads the figures of a stage report from the server's platform and device MXBeans.
 */
public class MetricsHelper {

	private final JmxConn conn;

	public MetricsHelper(JmxConn conn) {
		this.conn = conn;
	}

	private long getLong(String name, String attribute) throws IOException, JMException {
		// Values are read as Number and widened, so both int and long attributes work; a
		// non-numeric attribute throws ClassCastException.
		return ((Number) conn.getConnection().getAttribute(new ObjectName(name), attribute)).longValue();
	}

	/** CPU time of the server process in nanoseconds. */
	public long getProcessCpuTime() throws IOException, JMException {
		return getLong("java.lang:type=OperatingSystem", "ProcessCpuTime");
	}

	public int getProcessorCount() throws IOException, JMException {
		// AvailableProcessors is an int attribute, so narrowing back loses nothing.
		return (int) getLong("java.lang:type=OperatingSystem", "AvailableProcessors");
	}

	/** Uptime of the server process in milliseconds. */
	public long getUptime() throws IOException, JMException {
		return getLong("java.lang:type=Runtime", "Uptime");
	}

	/**
	 * Sums an attribute of the collectors of the young generation (scavenge) or of the others
	 * (mark-sweep).
	 */
	public long getGcSum(boolean scavenge, String attribute) throws IOException, JMException {
		long sum = 0;
		for (ObjectName name : conn.queryNames("java.lang:type=GarbageCollector,*")) {
			String gc = name.getKeyProperty("name");
			// A collector's kind is decided only by substrings of its name; a name with none of
			// these counts as mark-sweep.
			boolean young = gc.contains("Young") || gc.contains("Scavenge") || gc.contains("Copy") || gc.contains("ParNew");
			if (young == scavenge) {
				sum += getLong(name.toString(), attribute);
			}
		}
		return sum;
	}

	/** Sums an attribute over the server's device beans; 0 where none is registered. */
	public long getDeviceSum(String attribute) throws IOException, JMException {
		long sum = 0;
		// The trailing ",*" matches device beans that have any further key properties.
		for (ObjectName name : conn.queryNames("xtc.server.sam.misc:type=LinuxDeviceMXImpl,*")) {
			sum += getLong(name.toString(), attribute);
		}
		return sum;
	}
}
