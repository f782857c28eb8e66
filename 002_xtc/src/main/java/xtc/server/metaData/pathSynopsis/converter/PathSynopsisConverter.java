/*
 * Declares how a PathSynopsis is created, loaded and stored for a document id inside a
 * transaction. It also declares how nodes are appended to an existing synopsis, either one at a
 * time, as a collection, or by pcr. Every operation can fail with XTCexception.
 */
package xtc.server.metaData.pathSynopsis.converter;

import java.util.Collection;

import xtc.server.XTCexception;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.taSvc.XTCtransaction;

public interface PathSynopsisConverter {

    public PathSynopsis createPathSynopsis(XTCtransaction trans, int docid) throws XTCexception;

    public PathSynopsis loadPathSynopsis(XTCtransaction trans, int docid) throws XTCexception;

    public void storePathSynopsis(XTCtransaction trans, PathSynopsis synopsis) throws XTCexception;

    public void appendNode(XTCtransaction trans, PathSynopsis synopsis, PathSynopsisNode node) throws XTCexception;

    public void appendNodes(XTCtransaction trans, PathSynopsis synopsis, Collection<PathSynopsisNode> nodes)
            throws XTCexception;

    public void appendNodes(XTCtransaction trans, PathSynopsis synopsis, int pcr) throws XTCexception;

}
