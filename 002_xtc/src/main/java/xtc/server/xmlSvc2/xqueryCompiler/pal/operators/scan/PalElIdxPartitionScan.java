/*
 * Reads every entry of one document's element index for a single element name and returns each
 * entry as a tuple. open first settles which index to use: the definition given to the constructor
 * or, failing that, the first element index in the context's list that contains the name's
 * vocabulary id. It then opens that index from its first entry. getNext hands out the entries one
 * per call without filtering them, and close releases the stream.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalElIdxPartitionScan extends PalAbstractAccessOperator implements PalTupleGenerator{


	private String elementName;
	private Locator document;
	
	private Stream<XTCnode> stream;
	
	private SingleIdxDefinition indexDefinition = null;
	
	
	public PalElIdxPartitionScan(XTCxqueryContext context, Locator document, String elementName, SingleIdxDefinition indexDefinition) {
		super(context);
		this.document = document;
		this.elementName = elementName;
		this.indexDefinition = indexDefinition;
	}
		

	
	@Override
	public void open() throws XTCexception {
		
		// The rule-based plans (SequenceAccess*ElIdxScanTransformation, PalElIdxScanFilter) pass
		// no definition: they scan the document's first element index holding the name, as
		// IndexMatchingUtil.findElementIndex found one when the plan was chosen.
		if(indexDefinition == null && context.getIndexes(document) != null) {
			// The element name is translated to its vocabulary id here for matching, and again
			// later when the index is opened.
			int vocID = document.getDictionary().getVocabularyController().translate(transaction, elementName);
			for (SingleIdxDefinition def : context.getIndexes(document)) {
				// break keeps the first match, so the order of the context's list decides between
				// several indexes that hold the name.
				if (def.getType() == IndexBuilder.TYPE.ELEMENT && def.elementIndexContainsVocID(vocID)) {
					indexDefinition = def;
					break;
				}
			}
		}
		// Throws both when no definition was given and the context lists no indexes for the
		// document, and when none of the listed indexes is an element index holding the name.
		if(indexDefinition == null) {
			throw new XTCexception(this.getClass().getName() +" No index definition set.");
		}
		
		try {
			
			// The key argument is null and the mode is FIRST, so the stream starts at the first
			// entry for the name's vocabulary id.
			stream = idxMgr.getIndexController().openElementIndex(transaction, document, indexDefinition.getIDasInt(), document.getDictionary().getVocabularyController().translate(transaction, elementName), null, SearchMode.FIRST);
												

		} catch (DocumentException e) {
			throw new XTCexception(this.getClass(), e.getMessage(), "Element index open failed.");
		}


	}
	
	
	@Override
	public PalTuple getNext() throws XTCexception {
				
		XTCnode cnode = null;
		
		//ToDo add context checks probably needed in many cases.
		
		
		try {
				// The loop body runs at most once and returns the first entry it takes, so each
				// call yields exactly one entry, or null once the stream is empty.
				if(stream.hasNext()) {

					boolean hasNext = true;
					while(hasNext){
						hasNext = false;
						
							cnode = stream.next();

							if(debug){
		                        addTupleForDebugging(cnode);
		                    }
							// The entry is handed out as a PalTuple by cast, so the stream's
							// XTCnode objects must also be tuples.
							return (PalTuple)cnode;
		                    
						}
					}

				return null;
			} catch (DocumentException e) {
				throw new XTCexception(this.getClass(), e.getMessage(), "Path in element index iterator next failed.");
			}
		
	}

	@Override
	public void close() {
		// Debug tuples are printed before the stream is closed; closing also requires that open
		// ran.
		if(debug){
            printReturnedTuples();
        }
		stream.close();
	}
        
        
        @Override
	public String toDotString() throws XTCexception {		
			
			// The label lists the title, the element name in quotes, and the document, with no
			// index id.
			String dotTitle = "Element Index Scan (" + id + ")";
			String[] row1 = {dotTitle};
			String dotRow1 = getDotTableRow(2,row1); 
			String elementText = "'"+elementName+"'"; 
			String[] row2 = {"Element:", elementText};
			String dotRow2 = getDotTableRow(row2);
                        String[] row3 = {"Document:",document.getName()};
                        String dotRow3 = getDotTableRow(row3);
			String result = getDotTableStart()+dotRow1+dotRow2+dotRow3+getDotTableEnd();
			
			result = "node"+id+" [shape=\"box\",label=<"+result+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
			
			return result;
	}
}
