/*
 * Scans a whole document from its root node with a FilteredSubtreeScanner, optionally keeping only
 * the nodes that pass a node test. open finds the root and builds the scanner, getNext passes on
 * the scanner's results one per call, and close releases the scanner. open must come first,
 * because getNext uses the scanner it creates.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalDocumentPartitionScan extends PalAbstractAccessOperator implements PalTupleGenerator {

	private NodeTest nodeTest;
	private XTCdeweyID rootId;
	private FilteredSubtreeScanner scanner = null;
	private Locator document;
	
	/**
	 * Without a node test, the scanner is built with null and applies no filter.
	 */
	public PalDocumentPartitionScan(XTCxqueryContext context, Locator document) {
		super(context);
		this.document = document;
		this.nodeTest = null;
	}
	
	public PalDocumentPartitionScan(XTCxqueryContext context, Locator document, NodeTest nodeTest) {
		super(context);
		this.document = document;
		this.nodeTest = nodeTest;
	}
	
	@Override
	public void open() throws XTCexception {
		// The root's deweyID marks the start of the subtree scan, which covers the whole document.
		rootId = nodeMgr.getRootNode(transaction, document).deweyID;
		scanner = new FilteredSubtreeScanner(transaction, nodeMgr, document, rootId, nodeTest);
	}
	
	@Override
	public PalTuple getNext() throws XTCexception {
		if(scanner.hasNext()) {
			return scanner.next();
		}
		// The scanner is closed as soon as it runs dry; close closes it once more and only prints
		// any XTCexception that second close raises.
		scanner.close();
		return null;
	}

	@Override
	public void close() {
		// Clearing rootId and checking scanner for null let close run even when open never did.
		rootId = null;
		try {
			if(scanner != null) {
				scanner.close();
			}
		} catch (XTCexception e) {
			e.printStackTrace();
		}
		
		if(debug) {
			printReturnedTuples();
		}
	}
        
        @Override
	public String toDotString() throws XTCexception {
		String dotTitle = "Document Scan (" + id + ")";
		String[] row1 = {dotTitle};
                
		String dotRow1 = getDotTableRow(2,row1);
		String result = getDotTableStart()+dotRow1;
                // The NodeTest row appears only when a test was given; the Document row always
                // follows the title or that row.
                if(nodeTest != null) {
                    String[] row2 = {"NodeTest:","'"+nodeTest.toString()+"'"};
                    String dotRow2 = getDotTableRow(row2);
                    result+=dotRow2;
                }
                String[] row3 = {"Document:",document.getName()};
                String dotRow3 = getDotTableRow(row3);
                result+=dotRow3;
		result+=getDotTableEnd();
		
		result = "node"+id+" [shape=\"box\",label=<"+result+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
		
		return result;
	}
}
