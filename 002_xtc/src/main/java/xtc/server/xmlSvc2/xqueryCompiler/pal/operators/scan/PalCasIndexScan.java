package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalCasIndexScan extends PalAbstractAccessOperator  implements PalTupleGenerator {

    private Locator document;
    private int casIdxID;
    private int docIdxID;
    private String path;
    private Set<Integer> pcrs;
    /**
     * Point key; when it is set, open uses it as both bounds and ignores the range fields.
     */
    private PalItem keyValue = null;
    /**
     * Range bounds; either may be null for an open-ended range.
     */
    private PalItem lowerKeyValue = null;
    private PalItem upperKeyValue = null;
    private boolean minInclusive = true;
    private boolean maxInclusive = true;
    private boolean splidClustering;
    private ArrayList<XTCnode> currentPartition;
    private int pos;
    private Stream<XTCnode> stream;
    private String upperKey = null;
    
    // currently hardcoded
    private static final SearchMode searchMode = SearchMode.GREATER_OR_EQUAL;
    
    public PalCasIndexScan(XTCxqueryContext context,
            Locator document,
            int casIdxID, int docIdxID,
            String path,
            Set<Integer> pcrs,
            PalItem keyValue,
            PalItem lowerKeyValue, PalItem upperKeyValue,
            boolean minimumInclusive, boolean maximumInclusive,
            boolean splidClustering) throws XTCexception {
        super(context);
        this.document = document;
        this.path = path;
        this.casIdxID = casIdxID;
        this.docIdxID = docIdxID;
        this.keyValue = keyValue;
        this.lowerKeyValue = lowerKeyValue;
        this.upperKeyValue = upperKeyValue;
        this.minInclusive = minimumInclusive;
        this.maxInclusive = maximumInclusive;
        this.splidClustering = splidClustering;
        this.pcrs = pcrs;
        
        // A scan with no key at all is rejected here, before any index is opened.
        if (this.keyValue==null && this.lowerKeyValue==null && this.upperKeyValue==null) {
            throw new XTCexception("Cas index scan requires at least one key.");
        }
        
        pos = 0;
        
    }

    @Override
    public void close() {
        if (stream!=null) stream.close();
        if (debug) printReturnedTuples();
    }

    @Override
    public PalTuple getNext() throws XTCexception {
        try {
            // Needs the stream created by open.
            if (!stream.hasNext()) return null;
            XTCnode node = stream.next();
            XTCdeweyID splid = node.deweyID;
            if (splid.isAttribute()) {
                // Attribute entries with values of 64 or more characters are reloaded by DeweyID
                // through the node manager; shorter ones are returned as read from the index.
                if (node.getValue().length() >= 64) {
                    // load attribute since its value is probably not in CAS
                    node = nodeMgr.getNode(transaction, splid, document);
                }
            } else {
                // Any other entry is taken as a child of an element. The element node is rebuilt
                // from the parent DeweyID, with its name and vocabulary id taken from the
                // document's path synopsis entry for that element's getPCR value.
                XTCdeweyID elementSplid = splid.getParentDeweyID();
                PsNode elementPsNode = document.getPathSynopsisMgr().get(transaction, document, elementSplid.getPCR());
                int vocid = elementPsNode.getVocID();
                String name = elementPsNode.getName();
                
                node = new XTCnode(elementSplid, document, (byte) 0, name, null, vocid);
            }
            if (debug) addTupleForDebugging(node);
            return node;
        } catch (DocumentException e) {
            // Document errors are rethrown as XTCexception with this class as source.
            throw new XTCexception(this.getClass(),e.getMessage(), "CAS index iterator next failed.");
        }
    }

    @Override
    public void open() throws XTCexception {
        String lowerKey = null;
        if (keyValue!=null) {
            // For a point key, the type decides the comparison: PalDouble and PalDecimal use
            // doubleValue, PalInteger uses intValue, and any other type uses its string value,
            // with the key as both inclusive bounds. Example: PalInteger 42 opens the index on
            // [42, 42].
            String key=((PalAtomic)keyValue).stringValue();
            try {
                if (keyValue instanceof PalDouble) {
                    double value = ((PalAtomic)keyValue).doubleValue();
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            value, value, true, true, searchMode);
                } else if (keyValue instanceof PalDecimal) {
                    double value = ((PalAtomic)keyValue).doubleValue();
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            value, value, true, true, searchMode);
                } else if (keyValue instanceof PalInteger) {
                    int value = ((PalAtomic)keyValue).intValue();
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            value, value, true, true, searchMode);
                } else {
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            key, key, true, true, searchMode);
                }
            } catch (DocumentException e) {
                throw new XTCexception(this.getClass(),e.getMessage(), "CAS index open failed.");
            }
        } else {
            if (lowerKeyValue != null) lowerKey = ((PalAtomic)lowerKeyValue).stringValue();
            if (upperKeyValue != null) upperKey = ((PalAtomic)upperKeyValue).stringValue();
            try {
                // The mode positions the scan on the lower bound only, or on the first entry
                // without one; the upper bound is checked while iterating.
                SearchMode mode = searchMode;
                // Example: a lower bound of 5, exclusive, gives GREATER; a missing lower bound
                // gives FIRST whatever minInclusive is, because that check runs last.
                if (!minInclusive) mode = SearchMode.GREATER;
                if (lowerKeyValue == null) mode = SearchMode.FIRST;
                // Double or decimal on either side takes precedence over integer. So a lower
                // PalInteger 3 with an upper PalDouble 7.5 scans doubles, reading the lower bound
                // through doubleValue.
                if (lowerKeyValue instanceof PalDouble || upperKeyValue instanceof PalDouble
                        || lowerKeyValue instanceof PalDecimal || upperKeyValue instanceof PalDecimal) {
                    // An absent bound is passed as an infinite one, since the iterator compares
                    // with both bounds.
                    double lowerKeyD = Double.NEGATIVE_INFINITY;
                    double upperKeyD = Double.POSITIVE_INFINITY;
                    if (lowerKeyValue!=null) lowerKeyD = ((PalAtomic)lowerKeyValue).doubleValue();
                    if (upperKeyValue!=null) upperKeyD = ((PalAtomic)upperKeyValue).doubleValue();
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            lowerKeyD, upperKeyD, minInclusive, maxInclusive, mode);
                } else if (lowerKeyValue instanceof PalInteger || upperKeyValue instanceof PalInteger) {
                    // A missing integer bound is widened to the int limit on that side, just as
                    // the double branch uses infinities.
                    int lowerKeyI = Integer.MIN_VALUE;
                    int upperKeyI = Integer.MAX_VALUE;
                    if (lowerKeyValue!=null) lowerKeyI = ((PalAtomic)lowerKeyValue).intValue();
                    if (upperKeyValue!=null) upperKeyI = ((PalAtomic)upperKeyValue).intValue();
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            lowerKeyI, upperKeyI, minInclusive, maxInclusive, mode);
                } else {
                    // String bounds stay null for a missing side and are passed as null.
                    stream = idxMgr.getIndexController().openCASIndex(transaction, document, casIdxID, pcrs,
                            lowerKey, upperKey, minInclusive, maxInclusive, mode);
                }
            } catch (DocumentException e) {
                throw new XTCexception(this.getClass(),e.getMessage(), "CAS index open failed.");
            }
        }
    }
    
    @Override
    public String toDotString() throws XTCexception {
        String dot = "";
        
        String[] row1 = new String[] {"CAS Idx Scan ("+id+")"};
        String[] row2 = new String[] {"Document:", document.getName()};
        String[] row3 = new String[] {"Path:", path};
        String[] row4 = new String[] {"Clustering:", splidClustering?"splid":"pcr"};
        
        dot = getDotTableStart();
        dot += getDotTableRow(2,row1);
        dot += getDotTableRow(row2);
        dot += getDotTableRow(row3);
        dot += getDotTableRow(row4);
        
        // Key and bound rows appear only for values that are set, and each bound is followed by
        // its inclusive flag.
        if (keyValue!=null) {
            String[] row5 = new String[] {"Key: ", keyValue.toString()};
            dot += getDotTableRow(row5);
        }
        if (lowerKeyValue!=null) {
            String[] row5 = new String[] {"Lower Key: ", lowerKeyValue.toString()};
            dot += getDotTableRow(row5);
            String[] row6 = new String[] {"Min Inclusive: ", String.valueOf(minInclusive)};
            dot += getDotTableRow(row6);
        }
        if (upperKeyValue!=null) {
            String[] row5 = new String[] {"Upper Key: ", upperKeyValue.toString()};
            dot += getDotTableRow(row5);
            String[] row6 = new String[] {"Max Inclusive: ", String.valueOf(maxInclusive)};
            dot += getDotTableRow(row6);
        }
        
        dot += getDotTableEnd();
        // No edges are emitted, since the scan draws no input operator.
        dot = "node"+id+" [shape=\"box\",label=<"+dot+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
        
        return dot;
    }
}
