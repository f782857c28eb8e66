/*
 * Read-only view of a synopsis node: its pcr, vocabulary id, name and level.
 */
package xtc.server.metaData.pathSynopsis;

public interface PsNode {

    public int getPCR();

    public int getVocID();

    String getName();

    int getLevel();

}
