/*
 * MXBean-named view of DeviceInformation that adds no members.
 */
package xtc.server.sam.misc;

public interface DeviceMXBean extends DeviceInformation {

}
