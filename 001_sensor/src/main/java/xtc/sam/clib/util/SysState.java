/*
 * Captures, at construction, nine figures read one after another through MetricsHelper. They are
 * process CPU time, uptime, processor count, the summed device read and write counts, and
 * collection count and time summed over the non-young (Ms) and young (Sc) collectors. getCpuUsage
 * turns two snapshots into a CPU share.
 */
package xtc.sam.clib.util;

import java.io.IOException;

import javax.management.JMException;

/**
 * A snapshot of the server's CPU, device and garbage collector figures.
 */
public class SysState {

	private final long cpuTime;
	private final long uptime;
	private final int processors;
	private final long deviceReadCnt;
	private final long deviceWriteCnt;
	private final long gcMsCnt;
	private final long gcMsTime;
	private final long gcScCnt;
	private final long gcScTime;

	public SysState(MetricsHelper metrics) throws IOException, JMException {
		cpuTime = metrics.getProcessCpuTime();
		uptime = metrics.getUptime();
		processors = metrics.getProcessorCount();
		deviceReadCnt = metrics.getDeviceSum("DeviceReadCnt");
		deviceWriteCnt = metrics.getDeviceSum("DeviceWriteCnt");
		gcMsCnt = metrics.getGcSum(false, "CollectionCount");
		gcMsTime = metrics.getGcSum(false, "CollectionTime");
		gcScCnt = metrics.getGcSum(true, "CollectionCount");
		gcScTime = metrics.getGcSum(true, "CollectionTime");
	}

	/**
	 * The share (0 to 1) of all processors that the server process used between two snapshots.
	 */
	public static double getCpuUsage(SysState from, SysState to) {
		// Uptime is in ms and CPU time in ns, so the uptime difference times 1000000 times the
		// processor count gives the available processor-nanoseconds. For example, 1000 ms on 4
		// processors is 4e9, and 2e9 ns of CPU time then gives 0.5.
		long elapsed = (to.uptime - from.uptime) * 1000000L * to.processors;
		// An elapsed time of zero or less gives 0, and any larger share is capped at 1.0.
		return (elapsed <= 0) ? 0 : Math.min(1.0, (double) (to.cpuTime - from.cpuTime) / elapsed);
	}

	public long getDeviceReadCnt() {
		return deviceReadCnt;
	}

	public long getDeviceWriteCnt() {
		return deviceWriteCnt;
	}

	public long getGcMsCnt() {
		return gcMsCnt;
	}

	public long getGcMsTime() {
		return gcMsTime;
	}

	public long getGcScCnt() {
		return gcScCnt;
	}

	public long getGcScTime() {
		return gcScTime;
	}
}
