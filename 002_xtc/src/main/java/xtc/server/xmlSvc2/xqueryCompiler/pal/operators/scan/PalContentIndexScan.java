/*
 * Looks up one document's content index and returns the nodes whose indexed value equals a single
 * key or lies between a lower and an upper key. open chooses how to compare the key: as a double
 * for PalDouble or PalDecimal, as an int for PalInteger, and as a string otherwise. It then asks
 * the index controller for a stream of matching entries. getNext pulls entries from that stream,
 * maps each one to a node, and returns the first node that passes the optional node test. open
 * must run before getNext and close, because both use the stream that open sets.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalContentIndexScan extends PalAbstractAccessOperator implements PalTupleGenerator {
    
    private int indexId;
    private NodeTest nodeTest;
    
    /**
     * keyValue asks for an exact match and wins in open: lowerKeyValue and upperKeyValue are read
     * only when it is null, and either of those two may be null on its own to leave that side of
     * the range open.
     */
    private PalItem keyValue;
    private PalItem lowerKeyValue;
    private PalItem upperKeyValue;
    /**
     * minInclusive and maxInclusive affect only the range lookup; the exact-match lookup always
     * passes true for both ends.
     */
    private boolean minInclusive;
    private boolean maxInclusive;
    
    /**
     * When true, the entry's own deweyID is loaded, otherwise its parent's, so the scan yields
     * either the attributes or the elements that hold the indexed content.
     */
    private boolean returnsAttributes;
    private ArrayList<XTCnode> currentPartition;
    private int pos;
    private Locator document;

    private Stream<XTCnode> stream;
    
    private String upperKey = null;
    

    /**
     * Exact-match lookups always position with this mode; for range lookups, open starts from it
     * and may change it.
     */
    private static final SearchMode searchMode = SearchMode.GREATER_OR_EQUAL;
    
    
    
    /**
     * Constructor for an instance of the content index scan.
     * @param context The context.
     * @param keyValue The key value.
     * @param nodeTest NodeTest to filter nodes the lockkey would return.
     */
    public PalContentIndexScan(XTCxqueryContext context, Locator document, int indexId, NodeTest nodeTest, PalItem keyValue, PalItem lowerKeyValue, PalItem upperKeyValue, boolean minInclusive, boolean maxInclusive, boolean returnsAttributes) throws XTCexception{
        super(context);
        this.document = document;
        this.indexId = indexId;
        this.nodeTest = nodeTest;
        
        this.keyValue = keyValue;
        this.lowerKeyValue = lowerKeyValue;
        this.upperKeyValue = upperKeyValue;
        
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.returnsAttributes = returnsAttributes;
        
        // A range with only one bound is accepted (for example, lowerKeyValue 5 with both others
        // null). A scan with nothing to look up is refused here, at construction, so it never
        // reaches open.
        if(keyValue == null && lowerKeyValue == null && upperKeyValue == null) {
        	throw new XTCexception("Content index scan requires at least one key.");
        }
        
        this.pos = 0;
    }

    @Override
    public void open() throws XTCexception {
    	
    	String lowerKey = null;  
    	if (keyValue != null) {
            // Every branch casts keyValue to PalAtomic, so the key must be atomic. The string form
            // is taken first but is passed only for keys that are none of the three numeric
            // classes.
            String keyString = ((PalAtomic) keyValue).stringValue();
            
            try {
            
	            // The key is passed as both bounds with both ends inclusive, so only entries equal
	            // to it come back; for example, PalInteger 7 opens the range [7, 7].
	            if(keyValue instanceof PalDouble) { 
	            	double doubleValue = ((PalAtomic)keyValue).doubleValue();	            	
	            	stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, doubleValue, doubleValue, true, true, searchMode);
	            }
	            else if(keyValue instanceof PalDecimal) {
	            	// A PalDecimal is searched through its doubleValue, exactly like a PalDouble,
	            	// so the match is only as precise as the double.
	            	double doubleValue = ((PalAtomic)keyValue).doubleValue();
	            	stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, doubleValue, doubleValue, true, true, searchMode);	            	
	            }
	            else if(keyValue instanceof PalInteger) {
	            	int intValue = ((PalAtomic)keyValue).intValue();
	            	stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, intValue, intValue, true, true, searchMode);	            	
	            }
	            else {
	            	stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, keyString, keyString, true, true, searchMode);
	            }
            	
            }
            catch (DocumentException e) {
                // Index errors are wrapped in an XTCexception so that callers handle a single
                // exception type.
                throw new XTCexception(this.getClass(), e.getMessage(),"Content index open failed.");
            }

        }
    	else {
    		
    		if(lowerKeyValue != null) {    			
    			lowerKey = ((PalAtomic)lowerKeyValue).stringValue();
    		}
    		if(upperKeyValue != null) {
    			upperKey = ((PalAtomic)upperKeyValue).stringValue();
    		}
                
                try{
                    // The search mode positions the scan on the lower bound only, or on the first
                    // entry without one; the upper bound is checked while iterating.
                    SearchMode sm = searchMode;
                    // Order matters because FIRST overrides GREATER. Lower 10 exclusive gives
                    // GREATER, lower 10 inclusive keeps GREATER_OR_EQUAL, and no lower bound gives
                    // FIRST even when minInclusive is false.
                    if(!minInclusive) sm = SearchMode.GREATER;
                    if(lowerKeyValue == null) sm = SearchMode.FIRST;

                    // A double or decimal on either side makes the whole range a double range; for
                    // example, lower PalInteger 3 and upper PalDouble 7.5 are searched as 3.0 to
                    // 7.5.
                    if(lowerKeyValue instanceof PalDouble || upperKeyValue instanceof PalDouble
                            || lowerKeyValue instanceof PalDecimal || upperKeyValue instanceof PalDecimal) {
                        // A missing bound is passed as an infinite one, since the iterator
                        // compares with both bounds.
                        double lowerDouble = lowerKeyValue != null ? ((PalAtomic)lowerKeyValue).doubleValue() :  Double.NEGATIVE_INFINITY;
                        double upperDouble = upperKeyValue != null ? ((PalAtomic)upperKeyValue).doubleValue() : Double.POSITIVE_INFINITY;
                        stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, lowerDouble, upperDouble, minInclusive, maxInclusive, sm);
                    }
                    else if(lowerKeyValue instanceof PalInteger || upperKeyValue instanceof PalInteger) {
                        // A missing side is widened to the end of the int range; for example, an
                        // upper bound of 20 alone searches from Integer.MIN_VALUE to 20.
                        int lowerInt = lowerKeyValue != null ? ((PalAtomic)lowerKeyValue).intValue() : Integer.MIN_VALUE;
                        int upperInt = upperKeyValue != null ? ((PalAtomic)upperKeyValue).intValue() : Integer.MAX_VALUE;
                        stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, lowerInt, upperInt, minInclusive, maxInclusive, sm);
                    }
                    else {
                        // Unlike the numeric branches, string bounds pass null for a missing side.
                        // lowerKey is a local variable here, while upperKey is kept in the field.
                        stream = idxMgr.getIndexController().openContentIndex(transaction, document, indexId, lowerKey, upperKey, minInclusive, maxInclusive, sm);
                    }

                    
                }
                catch (DocumentException e) {
                        throw new XTCexception(this.getClass(), e.getMessage(),"Content index open failed.");
                }

    	} 	
    	
    }

    
    
    
    
    @Override
    public PalTuple getNext() throws XTCexception {
    	XTCnode cnode = null;
        XTCnode node = null;
        
    	//ToDo add context checks probably needed in many cases.
        try {        	
            // Each call resumes from the stream's current position, which is the operator's only
            // cursor. An empty stream gives null at once.
            if (stream.hasNext()) {
                
            	boolean hasNext = true;
            	while(hasNext) {
            		
            		// fetch the attribute itself or the parent of the indexed content node
                    cnode = stream.next();
                    if(returnsAttributes) {
                    	node = nodeMgr.getNode(transaction, cnode.deweyID, document);
                    }
                    else {
                    	node = nodeMgr.getNode(transaction, cnode.deweyID.getParentDeweyID(), document);
                    }                    
                    // filtered according to the nodetest
                    if((nodeTest == null || nodeTest.evaluate(node)) ) {
                        // In debug mode each returned node is recorded so that close can print it.
                        if(debug){
                            addTupleForDebugging(node);
                        }                    
                        return node;
                    }
                    
                    // The loop flag is never cleared, so this check is what ends the call with
                    // null when every remaining entry fails the node test.
                    if(!stream.hasNext()) {
                    	return null;
                    }
            	}
            }
            else {
                return null;
            }
        } catch (DocumentException e) {
            throw new XTCexception(this.getClass(), e.getMessage(), "Content index iterator next failed.");
        }
        return null;
    }

    @Override
    public void close() {
        // Closes the stream that open created, so close requires a prior open.
        stream.close();
        if(debug){
            printReturnedTuples();
        }        
    }
    

    @Override
    public String toDotString() throws XTCexception {
            // Builds one Graphviz node whose label is an HTML-like table with a title, the node
            // test, the document, and a row for each key that is set. For example, a scan with
            // only an upper bound shows an Upper Key row and no Key or Lower Key row.
            String dotTitle = "Content Idx Scan (" + id + ")";
            String[] row1 = {dotTitle};
            String dotRow1 = getDotTableRow(2,row1); 
            String dotNodeTest = "'"+nodeTest+"'";
            String[] row2 = {"NodeTest:", dotNodeTest};
            String dotRow2 = getDotTableRow(row2); 
            String[] row3 = {"Document:",document.getName()};
            String dotRow3 = getDotTableRow(row3);
            String result = getDotTableStart()+dotRow1+dotRow2+dotRow3;
            if(keyValue != null) {
                    String[] row4 = {"Key: ",keyValue.toString()};
                    String dotRow4 = getDotTableRow(row4);
                    result+=dotRow4;
                    
            }
            if(lowerKeyValue != null) {
                    String[] row5 = {"Lower Key: ",lowerKeyValue.toString()};
                    String dotRow5 = getDotTableRow(row5);
                    result+=dotRow5;
            }
            if(upperKeyValue != null) {
                    String[] row6 = {"Upper Key: ",upperKeyValue.toString()};
                    String dotRow6 = getDotTableRow(row6);
                    result+=dotRow6;
            }
            result+=getDotTableEnd();

            // Wraps the table as a box-shaped node named after the operator id and colored by
            // DotColorManager.
            result = "node"+id+" [shape=\"box\",label=<"+result+">,color=\""+DotColorManager.getColor(this)+"\"];\n";

            return result;
    }
}
