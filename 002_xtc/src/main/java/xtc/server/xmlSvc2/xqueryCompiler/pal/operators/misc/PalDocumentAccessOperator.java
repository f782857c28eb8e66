/*
 * Supplies a single document node for one named document. The name is evaluated once in the
 * constructor, or passed in already evaluated. open resolves it to a Locator through the metadata
 * manager within the current transaction. getNext then hands out one PalDbDocumentNode carrying
 * name and locator, and after that returns null. getNext relies on open having run first, because
 * the locator is only set there.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalDbDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalDocumentAccessOperator extends PalAbstractAccessOperator implements PalOperator {

	private PalExpression documentName;
	private PalString evaluatedName;
	private Locator locator;

	private boolean resultDelivered = false;
	
	public PalDocumentAccessOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XTCexception{
		super(context);
		try{
			// The name comes from the first output expression of the access op's projection
			// specification and is evaluated here with null as second argument; if the expression
			// or its value is of another class, the casts throw ClassCastException, which is
			// reported as XTCexception.
			this.documentName = (PalExpression) accessOp.getDocumentName().createAndGetProjectionSpecification().getOutputExpressions().get(0).getExpression();
			this.evaluatedName = (PalString) this.documentName.evaluate(context, null);
		}
		catch(ClassCastException ce){
			throw new XTCexception("PalDocumentAccessOperator [init] could not cast document name expression"); 
		}
	}
	
	/**
	 * Used when the name is already known; documentName stays null, and the rest of the class only
	 * reads evaluatedName.
	 */
	public PalDocumentAccessOperator(XTCxqueryContext context, PalString evaluatedName) {
		super(context);
		this.evaluatedName = evaluatedName;
	}

	@Override
	public void open() throws XTCexception {
		this.resultDelivered = false;
		// The lookup is repeated on every open, so each run uses the locator found in the current
		// transaction.
		this.locator = metaDataMgr.getLocator(transaction, evaluatedName.toString());
	}

	@Override
	public PalTuple getNext() throws XTCexception {
		// One-shot: the first call after open yields the node, and every later call yields null
		// until open or close clears the flag.
		if(this.resultDelivered){
			return null;
		}
		else{
			this.resultDelivered = true;
			return new PalDbDocumentNode(this.evaluatedName, this.locator);
		}
	}

	@Override
	public void close() {
		this.resultDelivered = false;

		if(debug){
			printReturnedTuples();
		}
	}

	@Override
	public String toDotString() throws XTCexception {
		String label = "Document Access (" + String.valueOf(this.id) + ")";
		String tableBegin = this.getDotTableStart()+this.getDotTableRow(2, new String[]{label});
		tableBegin+=this.getDotTableRow(new String[]{"Document:", "'"+this.evaluatedName+"'"});
		String tableEnd = tableBegin+this.getDotTableEnd();
		return "node"+this.id+" [shape=\"box\",label=<"+tableEnd+">,color=\""+DotColorManager.getColor(this)+"\"];\n";
	}
}
