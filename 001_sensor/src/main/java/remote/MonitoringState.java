/*
 * Monitoring lifecycle states, each carrying a fixed integer code returned by Value().
 */
package remote;

public enum MonitoringState {

	NOT_STARTED(0), RUNNING(3), PAUSED(4), STOPPED(5);

	private final int value;

	MonitoringState(int newValue) {
		this.value = newValue;
	}

	public int Value() {
		return this.value;
	}
}
