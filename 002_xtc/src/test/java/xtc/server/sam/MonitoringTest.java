/*
 * Checks the server's monitoring beans in three ways. A started TestServer is read remotely by
 * XtcSensorSourceImpl, which must deliver two update events before its system and container
 * figures are checked. SuperMXBeanImpl must replace a container registered again with the same
 * number. A buffer created directly must report one fix and one unfix through its MXBean on the
 * platform MBean server. Each test uses its own TemporaryFolder root.
 */
package xtc.server.sam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sensor.xtc.XtcSensorSourceImpl;
import streaming.events.UpdateEvent;
import streaming.events.UpdateListener;
import xtc.server.TestServer;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.sam.fileSvc.IOInformation;
import xtc.server.sam.propCtrl.BufferInformation;
import xtc.server.sam.propCtrl.BufferInformationImpl;
import xtc.server.sam.propCtrl.BufferMXBean;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;

/**
 * The server's MXBeans, published on its remote JMX endpoint, read by the sensor library.
 */
public class MonitoringTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The timeout bounds server start-up, the connection and the wait for updates.
	 */
	@Test(timeout = 120000)
	public void sensorSourceReadsSystemAndContainers() throws Throwable {
		TestServer server = new TestServer(folder.getRoot());
		server.start(true);
		try {
			// The RMI registry port comes from the running server. The object name selects the
			// super bean, which gives access to system and container data.
			final XtcSensorSourceImpl source = new XtcSensorSourceImpl(
					new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + server.samPort + "/jmxrmi"),
					new ObjectName("xtc.server.sam:type=SuperMXBeanImpl"));
			// Counted down once per update event; the await below succeeds only after two events
			// have arrived.
			final CountDownLatch updates = new CountDownLatch(2);
			source.addUpdateListener(new UpdateListener() {
				public void update(UpdateEvent e) {
					updates.countDown();
				}
			});
			source.startStreaming();
			// await returns false after 30 s without two updates, and the assertion then fails.
			assertTrue(updates.await(30, TimeUnit.SECONDS));
			source.stopStreaming();

			assertTrue(source.getSystem().getTotalMemory() > 0);
			assertTrue(source.getContainerCount() > 0);
			assertTrue(source.getContainer(0).getBufferManager().getFixCount() > 0);
			assertTrue(source.getContainer(0).getIOManager().getTotalBlockCount() > 0);
		} finally {
			// In finally, so the server is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void containerRegisteredAgainReplacesItsEntry() {
		SuperMXBeanImpl superBean = new SuperMXBeanImpl(null);
		superBean.add(container(0));
		superBean.add(container(1));
		// This is a new object with the same number as the first container, so only its identity
		// tells it apart from the first.
		ContainerInformation restarted = container(0);
		superBean.add(restarted);
		// The count stays at 2, so the third add replaced the entry for number 0 instead of
		// appending one; assertSame checks that the new object is the one kept.
		assertEquals(2, superBean.getContainerCount());
		assertSame(restarted, superBean.getContainer(0));
	}

	@Test
	public void bufferCountsTheFixOfANewPage() throws Throwable {
		File dir = folder.getRoot();
		Log log = new DefaultLog(dir.getPath(), "log", 0);
		log.open();
		BufferManagerImpl bufferManager = new BufferManagerImpl(log);
		// Container number 7 must match name=7 in the ObjectName queried below.
		bufferManager.createBuffer(8, 1024, 7, new File(dir, "c7.cnt").getPath(), 4, 4);
		try {
			Buffer buffer = bufferManager.getBufferForContainer(7);
			// The test releases the latch and then unfixes the page, so allocating the page counts
			// as exactly one fix and one unfix.
			PageHandle page = buffer.allocatePage(null, null, false, -1);
			page.latch.unlatch();
			buffer.unfixPage(page);
			BufferMXBean bean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
					new ObjectName("xtc.server.propCtrl.buffer.impl:type=BufferMXImpl,name=7"), BufferMXBean.class);
			assertEquals(1, bean.getUnfixCnt());
			assertEquals(1, bean.getFixCnt());
		} finally {
			// Shutdown and log close run in finally, so the buffer's file and the log are closed
			// even when an assertion fails.
			bufferManager.shutdown();
			log.close();
		}
	}

	/**
	 * Only containerNo varies between the objects; the replacement test relies on entries with
	 * equal containerNo being treated as the same container.
	 */
	private static ContainerInformation container(final int containerNo) {
		return new ContainerInformation() {
			public BufferInformation getBuffer() {
				return new BufferInformationImpl(0, 0, 0, 0, containerNo, 0, 0, 0, 0, 0, 0);
			}

			public IOInformation getIO() {
				return null;
			}
		};
	}
}
