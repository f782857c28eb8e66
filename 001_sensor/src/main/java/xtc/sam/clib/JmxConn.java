package xtc.sam.clib;

import java.io.IOException;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A connection to the remote JMX endpoint of a server (the JVM's own RMI connector, reached as
 * host:port).
 */
public class JmxConn {

	private final String host;

	private final int port;

	/**
	 * Set once by getConnection() and reused afterwards; guarded by this object's monitor.
	 */
	private MBeanServerConnection connection;

	public JmxConn(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Connects on first use, so a connection may be set up before the server runs.
	 */
	public synchronized MBeanServerConnection getConnection() throws IOException {
		if (connection == null) {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
			// If connect throws, the field stays null and the next call tries again.
			connection = JMXConnectorFactory.connect(url).getMBeanServerConnection();
		}
		return connection;
	}

	/**
	 * The pattern must be a valid ObjectName pattern; a malformed one throws
	 * MalformedObjectNameException, which is a JMException.
	 */
	public Set<ObjectName> queryNames(String pattern) throws IOException, JMException {
		return getConnection().queryNames(new ObjectName(pattern), null);
	}

	/**
	 * Invokes the operation without arguments on every MBean whose name matches the pattern.
	 */
	public void callMethod(String pattern, String operation) throws IOException, JMException {
		// Beans are invoked one by one; an exception on one ends the loop, so the later ones are
		// not invoked.
		for (ObjectName name : queryNames(pattern)) {
			getConnection().invoke(name, operation, new Object[0], new String[0]);
		}
	}
}
