/*
 * Runs MonitorExample in a child JVM with this test's class path against a local port that nothing
 * listens on. The child's combined output goes to a temporary file, and the test checks that it
 * printed streaming FAILED and exited with status 1.
 */
package sensor.xtc.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonitorExampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** On a port where nothing listens the example prints the source's states and ends on FAILED. */
	@Test
	public void endsWhenTheSourceFailsOnAClosedPort() throws Exception {
		// Binding port 0 yields a free port, and closing the socket right away leaves that port
		// with no listener.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		File out = tmp.newFile();
		Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MonitorExample.class.getName(), "localhost", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			assertTrue("the example does not end", example.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// destroyForcibly in the finally block keeps a hung child from outliving the test.
			example.destroyForcibly();
		}
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, text.contains("streaming FAILED"));
		assertEquals(1, example.exitValue());
	}
}
