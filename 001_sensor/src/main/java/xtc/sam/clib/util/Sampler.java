/*
 * A daemon thread started by the constructor takes a baseline SysState. Every INTERVAL
 * milliseconds it takes another and appends the CPU share between the two snapshots to cpuUsage.
 * stop() clears running and interrupts the sleep. output() prints the list; both output() and the
 * sampler touch the list only under its lock.
 */
package xtc.sam.clib.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Samples the server's CPU usage once a second from its creation until stop().
 */
public class Sampler implements Runnable {

	private static final long INTERVAL = 1000;

	private final MetricsHelper metrics;

	private final List<Double> cpuUsage = new ArrayList<Double>();

	private final Thread thread = new Thread(this, "Sampler");

	private volatile boolean running = true;

	public Sampler(MetricsHelper metrics) {
		this.metrics = metrics;
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try {
			SysState last = new SysState(metrics);
			while (running) {
				Thread.sleep(INTERVAL);
				SysState now = new SysState(metrics);
				synchronized (cpuUsage) {
					cpuUsage.add(SysState.getCpuUsage(last, now));
				}
				last = now;
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			Logger.getLogger(getClass()).warn(e.getMessage());
		}
	}

	public void stop() {
		running = false;
		// The interrupt wakes the thread from its sleep at once, so stopping does not wait out the
		// interval.
		thread.interrupt();
	}

	public void output() {
		synchronized (cpuUsage) {
			for (int i = 0; i < cpuUsage.size(); i++) {
				System.out.println(Util.formatKeyValue("CPU Usage " + (i + 1) + "s", cpuUsage.get(i)));
			}
		}
	}
}
