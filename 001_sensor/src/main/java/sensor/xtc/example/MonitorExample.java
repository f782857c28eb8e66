/*
 * Builds a sensor source for the server's JMX RMI endpoint at host:port and the SuperMXBean name,
 * registers two listeners, and then starts streaming. On every update, the update listener reads
 * the source's current system figures and walks the containers, printing one line with CPU, used
 * memory and each container's buffer and block counters. The state listener prints each streaming
 * state and exits the JVM with status 1 on FAILED, which is how the program ends.
 */
package sensor.xtc.example;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import sensor.xtc.XtcSensorSourceImpl;
import sensor.xtc.buffer.BufferManagerSensorSource;
import sensor.xtc.io.IOManagerSensorSource;
import sensor.xtc.system.SystemSensorSource;
import streaming.events.UpdateEvent;
import streaming.events.UpdateListener;
import streaming.state.StreamingState;
import streaming.state.StreamingStateChangeEvent;
import streaming.state.StreamingStateChangeListener;

/**
 * Example: connects to a running server's SuperMXBean over remote JMX and prints the system and
 * container values of each update and the changes of its streaming state; ends when the source
 * has FAILED. Arguments: [host [port]], default localhost 9999.
 */
public class MonitorExample {

	public static void main(String[] args) throws Throwable {
		String host = (args.length > 0) ? args[0] : "localhost";
		String port = (args.length > 1) ? args[1] : "9999";
		final XtcSensorSourceImpl source = new XtcSensorSourceImpl(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"),
				new ObjectName("xtc.server.sam:type=SuperMXBeanImpl"));
		source.addUpdateListener(new UpdateListener() {
			public void update(UpdateEvent e) {
				SystemSensorSource system = source.getSystem();
				StringBuilder line = new StringBuilder(String.format("cpu %.2f used memory %d",
						system.getTotalCpuUsagePercent(), system.getUsedMemory()));
				// getContainerCount() is evaluated on each loop pass and not cached, so the line
				// covers as many containers as the source reports while the line is built.
				for (int i = 0; i < source.getContainerCount(); i++) {
					BufferManagerSensorSource buffer = source.getContainer(i).getBufferManager();
					IOManagerSensorSource io = source.getContainer(i).getIOManager();
					line.append(String.format(" | container %d: fixes %d hits %d misses %d, blocks read %d written %d used %d",
							i, buffer.getFixCount(), buffer.getHitCount(), buffer.getMissCount(),
							io.getBlockRead(), io.getBlockWrite(), io.getUsedBlockCount()));
				}
				System.out.println(line);
			}
		});
		source.addStreamingStateChangeListener(new StreamingStateChangeListener() {
			public void streamingStateChange(StreamingStateChangeEvent e) {
				System.out.println("streaming " + e.getStreamingState());
				if (e.getStreamingState() == StreamingState.FAILED) System.exit(1);
			}
		});
		// Both listeners are registered before this call, so they are in place once streaming
		// begins.
		source.startStreaming();
	}
}
