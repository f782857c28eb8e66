/*
 * Management interface that joins buffer statistics, a unique name and a reset operation.
 */
package xtc.server.sam.propCtrl;

import xtc.server.sam.ResetableMXBean;
import xtc.server.sam.UniqueObject;

public interface BufferMXBean extends 
ResetableMXBean,
UniqueObject,
BufferInformation
{

}
