/*
 * Answers a path query from an element index: it reads every entry for one element name and keeps
 * those whose PCR is in a given set and that satisfy an optional predicate. open translates the
 * element name to its vocabulary id and opens the index from its first entry. getNext walks the
 * stream until an entry passes both tests, and close releases the stream. The path string and the
 * clustering flag appear only in the plan graph.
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

public class PalPathIndexInElementIndexScan extends PalAbstractAccessOperator implements PalTupleGenerator {

	private int elementIndexID;
	
	private String elementName;
	
	private String path;
	
	/**
	 * Must not be null, because getNext calls contains on it for every entry; an empty set makes
	 * every call read the rest of the stream and then return null.
	 */
	private Set<Integer> pcrs;
	
	private boolean splidClustering;
	
	private PalExpression predicate;
	
	private Locator document;
	
	private Stream<XTCnode> stream;
	
	/**
	 * Constructor for an instance of the path index scan on an element index.
	 * @param context The context.
	 * @param elementIndexID Id of the element index.
	 * @param pcrs Set of PCRs.
	 */
	public PalPathIndexInElementIndexScan(XTCxqueryContext context, Locator document, int elementIndexID, String path, Set<Integer> pcrs, String elementName, PalExpression predicate, boolean splidClustering) throws XTCexception{
		super(context);
		this.document = document;
		this.path = path;
		this.elementIndexID = elementIndexID;		
		this.splidClustering = splidClustering;
		this.pcrs = pcrs;
		this.elementName = elementName;
		this.predicate = predicate;
		
		
	}

	@Override
	public void open() throws XTCexception {
			try {
				
					// The key argument is null and the mode is FIRST, so the stream covers every
					// entry for the element name, whatever its PCR.
					stream = idxMgr.getIndexController().openElementIndex(transaction, document, elementIndexID, document.getDictionary().getVocabularyController().translate(transaction, elementName), null, SearchMode.FIRST);
												

			} catch (DocumentException e) {
				throw new XTCexception(this.getClass(), e.getMessage(), "Element index open failed.");
			}
	}
	
	@Override
	public PalTuple getNext() throws XTCexception {
		
		XTCnode cnode = null;
		XTCnode node = null;
		
		//ToDo add context checks probably needed in many cases.
		
		try {
				// Each call resumes the stream. hasNext is cleared at the top of each pass and set
				// again only while entries remain, so the call ends with null when the last entry
				// fails a test.
				if(stream.hasNext()) {

					boolean hasNext = true;
					while(hasNext){
						hasNext = false;
					
						cnode = stream.next();	
								
						// The predicate is checked on the node after the PCR test and after any
						// attribute is loaded.
						// The PCR filter is applied here, one entry at a time, rather than
						// inside the index lookup.
						if(pcrs.contains(cnode.getDeweyID().getPCR())){
							
							//if necessary create the node
							if(cnode.deweyID.isAttribute()) {
								node = nodeMgr.getNode(transaction, cnode.deweyID, document);
							}
							else node = cnode;
						
							// The predicate is evaluated against the operator's context with the
							// node as its argument, and only a true result returns the node.
							if(predicate == null || predicate.evaluate(context, node).booleanValue()) {
								if(debug){
			                        addTupleForDebugging(node);
			                    }
								return (PalTuple)node;
							}
						}
						
						if(stream.hasNext()) {
		                    hasNext = true;
		                }
					}
				}

				return null;
			} catch (DocumentException e) {
				throw new XTCexception(this.getClass(), e.getMessage(), "Path in element index iterator next failed.");
			}
		
	}

	@Override
	public void close() {
		if(debug){
            printReturnedTuples();
        }
		stream.close();
	}
	
	
        
        
        @Override
	public String toDotString() throws XTCexception {		
			
			String dotTitle = "Path Idx From Element Idx Scan (" + id + ")";
			String[] row1 = {dotTitle};
			String dotRow1 = getDotTableRow(2,row1); 
			String[] row2 = {"Path:",path};
			String dotRow2 = getDotTableRow(row2);
                        String[] row3 = {"Document:",document.getName()};
                        String dotRow3 = getDotTableRow(row3);
			// The Document row comes before the Path row; the Predicate row is added only when a
			// predicate exists.
			String result = getDotTableStart()+dotRow1+dotRow3+dotRow2;
			if(predicate != null) {
                        String[] row4 = {"Predicate:",predicate.toString()};
                        String dotRow4 = getDotTableRow(row4);
                        result+=dotRow4;
                    }
                        // The clustering flag is shown as either "splid" or "pcr".
                        String[] row5 = {"Clustering:", splidClustering ? "splid":"pcr"};
                        result+=getDotTableRow(row5);
			result+=getDotTableEnd();
			
			result = "node"+id+" [shape=\"box\",label=<"+result+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
			
			return result;
	}
}
