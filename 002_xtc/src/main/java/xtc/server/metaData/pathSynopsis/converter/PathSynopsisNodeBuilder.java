/*
 * Rebuilds a PathSynopsisNode from a stored key/value record. It uses the inherited info-byte
 * decoding to locate each field and the DictionaryMgr to turn the vocId back into a name.
 */
package xtc.server.metaData.pathSynopsis.converter;

import xtc.server.XTCexception;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

public class PathSynopsisNodeBuilder extends PathSynopsisNodeRecordAccess {

    private final DictionaryMgr dictionaryMgr;

    public PathSynopsisNodeBuilder(DictionaryMgr dictionaryMgr) {
        this.dictionaryMgr = dictionaryMgr;
    }

    public PathSynopsisNode decode(XTCtransaction trans, PathSynopsis synopsis, byte[] key, byte[] value) throws XTCexception
    {
        PathSynopsisNode parent = null;
        int[] infos = decodeInfoByte(value[0]);
        int pcr = XTCcalc.getInt(key);
        int nodeType = infos[0];
        int vocid = XTCcalc.getInt(value, 1, infos[1]);
        // Fields follow the info byte in the order vocId, parent, count, so each offset is 1 plus
        // the lengths of the fields before it.
        int count = XTCcalc.getInt(value, 1 + infos[1] + infos[2],
                infos[3]);
        // A parent length of 0 means the record has no parent; otherwise the parent is looked up
        // in the synopsis by its pcr instead of being rebuilt from this record.
        if (infos[2] != 0) {
            parent = synopsis.getNodeByPcr(XTCcalc.getInt(value, 1 + infos[1],
                    infos[2]));
        }
        PathSynopsisNode newNode = synopsis.getNewNode(pcr, dictionaryMgr.resolveVocabularyName(trans, vocid), vocid,
                (byte) nodeType, parent, count);
        newNode.setAvgCntLength(XTCcalc.getDouble(value, 1 + infos[1]
                + infos[2] + infos[3]));
        // The update count is read from the fixed last 4 bytes of the value and added to the new
        // node.
        newNode.increaseUpdateCount(XTCcalc.getInt(value, value.length - 4, 4));
        // A record without a parent becomes the synopsis root.
        if (parent == null) {
            synopsis.setRoot(newNode);
        }
        return newNode;
    }

}
