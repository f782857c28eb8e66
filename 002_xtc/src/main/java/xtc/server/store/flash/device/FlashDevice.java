/*
 * Marker interface that declares no methods.
 */
package xtc.server.store.flash.device;

public interface FlashDevice
{  
}
