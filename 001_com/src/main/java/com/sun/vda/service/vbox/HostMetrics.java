package com.sun.vda.service.vbox;

/**
 * Contains information about metrics gathered
 * from a host such as CPU utilization, memory utilization, etc.
 *
 */
public class HostMetrics {

	/**
	 * CPU values are in megahertz and memory values in megabytes, per the getters.
	 */
	private long mCpuTotal;
	private long mCpuUsed;
	private long mMemTotal;
	private long mMemFree;
	private long mMemUsed;
	
	/**
	 * Values are stored as given; nothing checks that used plus free equals total.
	 */
	public HostMetrics(final long cpuTotal, final long cpuUsed,
			final long memTotal, final long memFree, final long memUsed) {
		this.mCpuTotal = cpuTotal;
		this.mCpuUsed = cpuUsed;
		this.mMemTotal = memTotal;
		this.mMemFree = memFree;
		this.mMemUsed = memUsed;
	}
	
	/**
	 * Return total CPU megahertz
	 * @return total CPU megahertz
	 */
	public long getCpuTotal() {
		return this.mCpuTotal;
	}
	
	/**
	 * Return megahertz of CPU resource used at time of
	 * metric transcription.
	 * @return
	 */
	public long getCpuUsed() {
		return this.mCpuUsed;
	}
	
	/**
	 * Return total memory megabytes
	 * @return
	 */
	public long getMemoryTotal() {
		return this.mMemTotal;
	}
	
	/**
	 * Return megabytes of free memory at time
	 * of metric transcription
	 * @return
	 */
	public long getMemoryFree() {
		return this.mMemFree;
	}
	
	/**
	 * Return megabytes of memory used at time of
	 * metric transcription
	 * @return
	 */
	public long getMemoryUsed() {
		return this.mMemUsed;
	}
}
