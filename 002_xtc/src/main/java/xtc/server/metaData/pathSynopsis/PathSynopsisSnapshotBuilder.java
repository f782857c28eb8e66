/*
 * Receives synopsis nodes as startNode calls, which carry pcr, vocid, name, type and level, and as
 * endNode calls.
 */
package xtc.server.metaData.pathSynopsis;

public interface PathSynopsisSnapshotBuilder {

    void startNode(int pcr, int vocid, String name, byte type, int level);

    void endNode();

}
