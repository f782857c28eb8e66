/*
 * Packs a synopsis node into a key/value record and reads the packed fields back. The key is the
 * node's pcr bytes. The value starts with one info byte that holds the node type and the byte
 * lengths of the variable-size vocId, parent pcr and count fields, and two fixed-width tails
 * follow those fields.
 */
package xtc.server.metaData.pathSynopsis.converter;

import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.util.XTCcalc;

public class PathSynopsisNodeRecordAccess {

    public byte[] encodeKey(PathSynopsisNode node) {
        return XTCcalc.getBytes(node.getPCR());
    }

    // Layout: info byte, vocId, parent pcr (optional), count, avg content length (8 bytes), update count (4 bytes)
    public byte[] encodeValue(PathSynopsisNode node) {
        byte[] vocId = XTCcalc.getBytes(node.getVocID());
        byte[] parent = node.getParent() != null ? XTCcalc.getBytes(node.getParent().getPCR()) : null;
        byte[] count = XTCcalc.getBytes(node.getCount());
        int vocIDLength = vocId.length;
        int parentLength = parent != null ? parent.length : 0;
        int countLength = count.length;
        // The 12 extra bytes are the 8-byte average content length and the 4-byte update count.
        // For example, vocId 2, parent 1 and count 1 bytes give 1+2+1+1+12 = 17 bytes.
        byte[] value = new byte[1 + vocIDLength + parentLength + countLength
                + 12];
        int NEXT_POS = 1;
        System.arraycopy(vocId, 0, value, NEXT_POS, vocIDLength);
        NEXT_POS += vocIDLength;
        if (parent != null) {
            System.arraycopy(parent, 0, value, NEXT_POS, parentLength);
            NEXT_POS += parentLength;
        }
        System.arraycopy(count, 0, value, NEXT_POS, countLength);
        value[0] = encodeInfoByte(node.getNodeType(), vocIDLength, parentLength, countLength);
        System.arraycopy(XTCcalc.getBytes(node.getAvgCntLength()), 0, value,
                1 + vocIDLength + parentLength + countLength, 8);
        // The update count is forced to 4 bytes so that readers find it at value.length - 4,
        // whatever the sizes of the variable fields.
        System.arraycopy(XTCcalc.getBytes(4, node.getUpdateCount()), 0, value, value.length
                - 4, 4);
        return value;
    }

    // Bits: count length - 1 (7-6), node type (5-4), vocId length - 1 (3-2), parent length (1-0)
    protected byte encodeInfoByte(byte nodeType, int vocIDLength, int parentLength, int countLength) {
        // Lengths are stored minus one so that 1 to 4 bytes fit in two bits, while the parent
        // length is stored as is, with 0 meaning no parent. For example, type 1, vocId 2, parent 1
        // and count 1 give 0x15.
        vocIDLength--;
        countLength--;
        return (byte) ((countLength << 6) | (nodeType << 4) | (vocIDLength << 2) | parentLength);
    }

    // Returns {node type, vocId length, parent length, count length}
    protected int[] decodeInfoByte(byte info) {
        int[] infos = new int[4];
        // Each shift is masked with 0x3 because the byte is sign-extended when shifted. For
        // example, 0x15 decodes back to {1, 2, 1, 1}.
        infos[3] = (info >> 6) & 0x3;
        infos[0] = (info >> 4) & 0x3;
        infos[1] = (info >> 2) & 0x3;
        infos[2] = info & 0x3;
        infos[3]++;
        infos[1]++;
        return infos;
    }

    public String valueToString(byte[] value) {
        int nodeType, PAC, VOCID, count;
        int[] infos = decodeInfoByte(value[0]);
        nodeType = infos[0];
        VOCID = XTCcalc.getInt(value, 1, infos[1]);
        // -1 marks a record without a parent pcr.
        PAC = -1;
        if (infos[2] != 0) {
            PAC = XTCcalc.getInt(value, 1 + infos[1], infos[2]);
        }
        count = XTCcalc.getInt(value, 1 + infos[1] + infos[2],
                infos[3]);
        // node type 1 is an element, anything else is written as an attribute
        if (nodeType == 1) {
            return String.format("%s(Parent:%s, count:%s)", VOCID, PAC, count);
        }
        return String.format("@%s(Parent:%s, count:%s)", VOCID, PAC, count);
    }

}
