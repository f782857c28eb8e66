/*
 * Holds buffer manager statistics that update refreshes from a BufferInformation, and pairs each
 * raw getter with a typed sensor. The sensors in this package read their values back through these
 * getters. The fix and unfix sensors take their upper bound from the buffer size sensor.
 */
package sensor.xtc.buffer;

import sensor.SensorSource;

import xtc.server.sam.propCtrl.BufferInformation;

public interface BufferManagerSensorSource extends SensorSource {
    long getHitCount();
    long getMissCount();
    long getFixCount();
    long getUnfixCount();

    int getPagesize();
    int getBuffersize();

    long getTotalPageCount();
    long getFreePageCount();
    long getUsedPageCount();

    long getAccessCount();

    void update(BufferInformation bufferInformation);

    HitCountSensor getHitCountSensor();
    MissCountSensor getMissCountSensor();

    FixCountSensor getFixCountSensor();
    UnfixCountSensor getUnfixCountSensor();

    PagesizeSensor getPageSizeSensor();
    BuffersizeSensor getBufferSizeSensor();

    TotalPageCountSensor getTotalPageCountSensor();
    UsedPageCountSensor getUsedPageCountSensor();
    FreePageCountSensor getFreePageCountSensor();

    AccessCountSensor getAccessCountSensor();
}
