/*
 * MXBean-named view of SystemInformation that adds no members.
 */
package xtc.server.sam.misc;

public interface SystemMXBean extends SystemInformation {

}
