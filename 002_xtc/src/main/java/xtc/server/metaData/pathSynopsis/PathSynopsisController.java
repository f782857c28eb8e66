/*
 * Declares lookups over a document's path synopsis, each given a transaction and a Locator: the
 * ancestor and children of a pcr, the pcrs matching a Path, the Path and vocabulary id of a pcr,
 * levels for a vocabulary id, and the whole synopsis as a PSNode.
 */
package xtc.server.metaData.pathSynopsis;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.external.PSNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Path;

public interface PathSynopsisController {

    public int getAncestor(XTCtransaction ta, Locator loc, int pcr, int lastLevels) throws XTCexception;

    public Collection<Integer> getChildren(XTCtransaction ta, Locator loc, int pcr) throws DocumentException;

    public Set<Integer> match(XTCtransaction trans, Locator loc, Path<Integer> path) throws DocumentException;

    public Path<Integer> getPath(XTCtransaction trans, Locator loc, int pcr) throws DocumentException;

    public int getVocID(XTCtransaction trans, Locator loc, int pcr) throws DocumentException;

    public List<Integer> getLevels(XTCtransaction trans, Locator loc, int vocId, int wrongLevel) throws DocumentException;

    public PSNode getPathSynopsis(XTCtransaction trans, Locator loc) throws DocumentException;

}
