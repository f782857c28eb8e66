package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalElIdxScanFilter extends PalAbstractTupleGenerator implements
		PalEagerTupleGenerator {

	private boolean activated;
	private Locator document;
	private String elementName;
	private PalOperator inputOperator;

	public PalElIdxScanFilter(XTCxqueryContext globalContext,
			String elementName, Locator document,
			PalOperator inputOperator) {
		// No tuple variables are given to the superclass; the single input is held in
		// inputOperator instead.
		super(globalContext, null);

		this.elementName = elementName;
		this.inputOperator = inputOperator;
		this.document = document;
		this.activated = false;
	}

	/**
	 * Key of the form name@id: element "item" in a document whose ID is 7 gives "item@7".
	 */
	public String getSignature() {
		return this.elementName + "@" + this.document.getID();
	}

	@Override
	public void setInputOperator(QgmTupleVariable var, PalOperator input)
			throws XTCexception {

		// Binding an input through a QGM tuple variable is rejected; the input can only be set
		// through the constructor or setInputOperator(PalOperator).
		throw new XTCexception("May not be called on a node test filter");
	}

	public void activate() {
		this.activated = true;
	}

	@Override
	public void open() throws XTCexception {
		// In scan mode each open builds a fresh scan, replacing any operator passed to the
		// constructor or set earlier.
		if (!this.activated) {
			this.inputOperator = new PalElIdxPartitionScan(this.context,
					this.document, this.elementName, null);
		}

		this.inputOperator.open();
	}

	@Override
	public PalTuple next() throws XTCexception {
		PalTuple result = inputOperator.next();

		// Only delivered tuples are counted; in adapter mode the count labels the edge to the
		// input.
		if (result != null) {
			this.inputCount++;
		}

		return result;
	}

	@Override
	public void close() {
		this.inputOperator.close();
	}

	@Override
	public String toDotString() throws XTCexception {
		// Adapter mode draws this node, then the input's subgraph, then an edge to it labelled
		// with the input count when that count is not zero.
		if (this.activated) {
			String label = "Adapter  (" + String.valueOf(this.id) + ")";
			String tableBegin = this.getDotTableStart()
					+ this.getDotTableRow(2, new String[] { label });

			String tableEnd = tableBegin + this.getDotTableEnd();

			String childString = "node"
					+ this.id
					+ " [shape=\"box\",label=<"
					+ tableEnd
					+ ">,color=\""
					+ DotColorManager.getColor(this)
					+ "\"];\n"
					+ this.inputOperator.toDotString()
					+ "node"
					+ this.id
					+ " -> node"
					+ this.inputOperator.getId()
					+ ((this.inputCount != 0) ? ("[label=\" #Input: "
							+ this.inputCount + "\"]") : "") + ";\n";
			return childString;

		} else {
			// Scan mode draws a leaf showing element and document name; the scan built in open is
			// not drawn as a child.
			String label = "Element Index Scan (" + String.valueOf(this.id)
					+ ")";
			String tableBegin = this.getDotTableStart()
					+ this.getDotTableRow(2, new String[] { label });
			tableBegin += this.getDotTableRow(new String[] { "Element:",
					"'" + this.elementName + "'" });

			tableBegin += this.getDotTableRow(new String[] { "Document:",
					this.document.getName() });
			String tableEnd = tableBegin + this.getDotTableEnd();
			return "node" + this.id + " [shape=\"box\",label=<" + tableEnd
					+ ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
		}

	}

	public boolean isActivated() {
		return activated;
	}

	public Locator getDocument() {
		return document;
	}

	public String getElementName() {
		return elementName;
	}

	public PalOperator getInputOperator() {
		return inputOperator;
	}

	/**
	 * Unlike activate, this can also clear the flag, which sends open back to building its own
	 * scan.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setDocument(Locator document) {
		this.document = document;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public void setInputOperator(PalOperator inputOperator) {
		this.inputOperator = inputOperator;
	}
}
