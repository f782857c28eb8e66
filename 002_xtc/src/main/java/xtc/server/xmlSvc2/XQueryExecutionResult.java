/*
 * Pairs a PAL tuple sequence with an external sequence from one query execution; the constructor
 * replaces both field initializers with its arguments, and the getters return them unchanged.
 */
package xtc.server.xmlSvc2;

import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;

public class XQueryExecutionResult {

	private PalTupleSequence resultSequence = new PalTupleSequence();
	private ExternalSequence seq = new ExternalSequence();
	

	public XQueryExecutionResult(PalTupleSequence resultSequence, ExternalSequence seq) {
		super();
		this.resultSequence = resultSequence;
		this.seq = seq;
	}

	public PalTupleSequence getResultSequence() {
		return resultSequence;
	}

	public ExternalSequence getSeq() {
		return seq;
	}

}
