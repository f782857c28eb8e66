package xtc.sam.clib;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import xtc.sam.clib.util.Util;

/**
 * Prints the MBeans of a connection.
 */
public class JmxHelper {

	private final JmxConn conn;

	public JmxHelper(JmxConn conn) {
		this.conn = conn;
	}

	/**
	 * Prints the names of the MBeans that match the pattern and, if asked, their readable
	 * attributes.
	 */
	public void listMBeans(String pattern, boolean withAttributes) throws IOException, JMException {
		MBeanServerConnection server = conn.getConnection();
		for (ObjectName name : conn.queryNames(pattern)) {
			System.out.println(name);
			if (withAttributes) {
				// Each attribute is fetched with its own remote call; one getter that throws ends
				// the whole listing.
				for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
					// Write-only attributes are skipped because they cannot be read with
					// getAttribute.
					if (info.isReadable()) {
						System.out.println("  " + Util.formatKeyValue(info.getName(), server.getAttribute(name, info.getName())));
					}
				}
			}
		}
	}
}
