/*
 * Management interface that joins IO statistics, a unique name and a reset operation.
 */
package xtc.server.sam.fileSvc;

import xtc.server.sam.ResetableMXBean;
import xtc.server.sam.UniqueObject;

public interface IOMXBean extends 
ResetableMXBean,
UniqueObject, 
IOInformation {

}
