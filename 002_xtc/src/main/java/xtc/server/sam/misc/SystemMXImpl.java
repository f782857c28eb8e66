/*
 * Serves live CPU and memory figures for the host through the Sigar library. Each getter first
 * calls an update method, which refreshes its group from Sigar at most once every 500 ms, and then
 * returns the cached value. CPU and memory are sampled independently of each other. Sigar failures
 * are printed and leave the previous values in place; those values start at zero.
 */
package xtc.server.sam.misc;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

import xtc.server.sam.UniqueObject;

public class SystemMXImpl implements SystemMXBean, UniqueObject
{	
	/**
	 * Minimum gap between Sigar samples for each group; calls inside this window reuse the cached
	 * values.
	 */
	private static final int MAX_UPDATE_TIME_IN_MS = 500;
	private Sigar sigar;

	private double totalCpu;
        private double sysCpu;
	private double userCpu;

	private long totalMem;
	private long freeMem;
	private long usedMem;
	
	/**
	 * Millisecond timestamps of the last CPU and memory samples; starting at 0 means the first
	 * getter call always samples.
	 */
	private long lastCpuUpdate;
	private long lastMemUpdate;

	public SystemMXImpl()
	{
		// initialize zero state
		this.sigar = new Sigar();

		this.totalCpu = 0;
                this.sysCpu = 0;
		this.userCpu = 0;

		this.totalMem = 0;
		this.freeMem = 0;
		this.usedMem = 0;

		this.lastCpuUpdate = 0;
		this.lastMemUpdate = 0;
	}

	private void updateCpuStatistics()
	{
		// limit system call
		try
		{
			// Refreshes only when the last sample is older than the window. With the window at
			// 500, a sample taken at 1000 ms is reused by calls up to 1500 ms and replaced after
			// that.
			if (this.lastCpuUpdate < System.currentTimeMillis() - SystemMXImpl.MAX_UPDATE_TIME_IN_MS)
			{
				// The timestamp is stored before the Sigar call, so a failing call still waits a
				// full window before retrying.
				this.lastCpuUpdate = System.currentTimeMillis();

				CpuPerc cpuStats = this.sigar.getCpuPerc();
                this.sysCpu = cpuStats.getSys() * 100;
				this.userCpu = cpuStats.getUser() * 100;
				// Sigar's fractions are scaled to percentages, and the total also counts I/O wait.
				// For example, sys 0.10, user 0.25 and wait 0.05 give about 10, 25 and a total of
				// 40.
				this.totalCpu = this.sysCpu + this.userCpu + cpuStats.getWait() * 100;

				// filter NaN
				if (Double.isNaN(this.totalCpu)) this.totalCpu = 0;
                if (Double.isNaN(this.sysCpu)) this.sysCpu = 0;
				if (Double.isNaN(this.userCpu)) this.userCpu = 0;
			}
		}
		catch (SigarException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateMemStatistics()
	{
		// limit system call
		try
		{
			if (this.lastMemUpdate < System.currentTimeMillis() - SystemMXImpl.MAX_UPDATE_TIME_IN_MS)
			{
				this.lastMemUpdate = System.currentTimeMillis();
			
				Mem memStats = this.sigar.getMem();
				this.totalMem = memStats.getTotal();
				this.freeMem = memStats.getFree();
				this.usedMem = memStats.getUsed();

				// filter NaN
				if (Double.isNaN(this.totalCpu)) this.totalCpu = 0;
                                if (Double.isNaN(this.sysCpu)) this.sysCpu = 0;
				if (Double.isNaN(this.userCpu)) this.userCpu = 0;
			}
		}
		catch (SigarException ex)
		{
			ex.printStackTrace();
		}
	}
    
    /**
     * Returns the current System.nanoTime on every call, rather than a stored value as the
     * snapshot class does.
     */
    public long getSystemNanoTime()
    {
        return System.nanoTime();
    }
    
    public String getUniqueName()
    {
        return "";
    }

	public double getSystemCpuUsage()
	{
		SystemMXImpl.this.updateCpuStatistics();
		return this.sysCpu;
	}

	public double getTotalCpuUsage()
	{
		SystemMXImpl.this.updateCpuStatistics();
		return this.totalCpu;
	}
	
    public double getUserCpuUsage()
    {
        SystemMXImpl.this.updateCpuStatistics();
        return this.userCpu;
    }

	public long getTotalMemory()
	{
		SystemMXImpl.this.updateMemStatistics();
		return this.totalMem;
	}

	public long getFreeMemory()
	{
		SystemMXImpl.this.updateMemStatistics();
		return this.freeMem;
	}

	public long getUsedMemory()
	{
		SystemMXImpl.this.updateMemStatistics();
		return this.usedMem;
	}
}
