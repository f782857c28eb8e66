/*
 * Answers a path query from a path index: the index is opened for a set of PCRs, and each entry is
 * returned as a node once it satisfies an optional predicate. open passes the pcrs to
 * openPathIndex, so the PCR choice is made inside the index lookup rather than in getNext. getNext
 * walks the stream, loading attribute nodes before the predicate sees them, and close releases the
 * stream. splidClustering is read only for the plan graph and by hasSplidClustering.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalPathIndexScan extends PalAbstractAccessOperator implements PalTupleGenerator {

	private int pathIdxID;
	private String path;
	
	private Set<Integer> pcrs;
	
	private boolean splidClustering;
	
	private PalExpression predicate;
	
	private Locator document;
	
	private Stream<XTCnode> stream;
	
	private long uniqueID = -1;
	
	/**
	 * Constructor for an instance of the path index scan.
	 * @param context The context.
	 * @param pathIdxID Id of the path index.
	 * @param pcrs Set of PCRs.
	 */
	public PalPathIndexScan(XTCxqueryContext context, Locator document, int pathIdxID, String path, Set<Integer> pcrs, PalExpression predicate, boolean splidClustering) throws XTCexception{
		super(context);
		this.document = document;
		this.path = path;
		this.pathIdxID = pathIdxID;
		this.splidClustering = splidClustering;
		this.predicate = predicate;
		this.pcrs = pcrs;
		// The construction time in nanoseconds is stored as this instance's uniqueID.
		this.uniqueID = System.nanoTime();
	}

	@Override
	public void open() throws XTCexception {
			try {
				
					// The key argument is null and the mode is FIRST, so the stream starts at the
					// first entry that matches the given pcrs.
					stream = idxMgr.getIndexController().openPathIndex(transaction, document, pathIdxID, pcrs, null, SearchMode.FIRST);
									
			} catch (DocumentException e) {
				throw new XTCexception(this.getClass(), e.getMessage(), "Path index open failed.");
			}
	}
	
	@Override
	public PalTuple getNext() throws XTCexception {

		XTCnode cnode = null;
		XTCnode node = null;
		
		//ToDo add context checks probably needed in many cases.
		
		try {
			// Each call resumes the stream and loops until an entry passes the predicate; it
			// returns null once no entries remain, including when the stream was empty from the
			// start.
			if(stream.hasNext()) {

				boolean hasNext = true;
				while(hasNext){
					hasNext = false;

					cnode = stream.next();


					//if necessary create the node
					if(cnode.deweyID.isAttribute()) {
						// Attribute entries are loaded as full nodes before the predicate sees
						// them; other entries are used as the stream returns them.
						node = nodeMgr.getNode(transaction, cnode.deweyID, document);
					}
					else node = cnode;


					// With no predicate, every entry is returned, so each call yields exactly one
					// entry while the stream lasts.
					if(predicate == null || predicate.evaluate(context, node).booleanValue()) {

	                    if(debug){
	                    	addTupleForDebugging(node);
	                    }
	                    return (PalTuple)node;
					}
					// The loop continues only while entries remain, so a failing last entry ends
					// the call with null.
					if(stream.hasNext()) hasNext = true;
				}
			}

			return null;
		} catch (DocumentException e) {
			throw new XTCexception(this.getClass(), e.getMessage(), "Path index iterator next failed.");
		}
	}

	@Override
	public void close() {
		// Closes the stream that open created, so close requires a prior open; debug tuples are
		// printed afterwards.
		stream.close();
		if(debug){
            printReturnedTuples();
        }
	}
	
	
        
        
        @Override
	public String toDotString() throws XTCexception {		
			
			String dotTitle = "Path Idx Scan (" + id + ")";
			String[] row1 = {dotTitle};
			String dotRow1 = getDotTableRow(2,row1);
                        String[] row3 = {"Document:",document.getName()};
                        String dotRow3 = getDotTableRow(row3);
                        String[] row2 = {"Path:",path};
			String dotRow2 = getDotTableRow(row2);
			// The Document row comes before the Path row; the Predicate row is added only when a
			// predicate exists, and the clustering row always follows.
			String result = getDotTableStart()+dotRow1+dotRow3+dotRow2;
                        if(predicate != null) {
                            String[] row4 = {"Predicate:", predicate.toString()};
                            result+=getDotTableRow(row4);
                        }
                        String[] row5 = {"Clustering:", splidClustering ? "splid":"pcr"};
                        result+=getDotTableRow(row5);
			result+=getDotTableEnd();

			result = "node"+id+" [shape=\"box\",label=<"+result+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
			
			return result;
	}

	/**
	 * Exposes the clustering flag given at construction, which otherwise affects only the plan
	 * label.
	 */
	public boolean hasSplidClustering() {
		return splidClustering;
	}
}
