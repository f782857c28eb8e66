/*
 * Lets an input be consumed several times while reading it only once. During the first run, open
 * opens the input, next forwards each tuple and stores it in buffer, and close closes the input
 * and sets firstRun to false. From then on, open starts an iterator over the buffer and next
 * replays the stored tuples in order. A first run that stops early leaves only the tuples read so
 * far to be replayed.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class PalInputBufferOperator extends PalAbstractOperator implements
		PalOperator {

	private Iterator<PalTuple> iterator;
	private Queue<PalTuple> buffer;
	private boolean firstRun = true;

	public PalInputBufferOperator(XTCxqueryContext globalContext,
			PalOperator operator) throws XTCexception {
		super(globalContext, operator);
	}

	@Override
	public void open() throws XTCexception {
		// Later runs never reopen the input; an empty buffer is created if the first run never
		// called next.
		if (this.firstRun) {
			this.input.open();
		} else {
			if (this.buffer == null) {
				this.buffer = new LinkedList<PalTuple>();
			}
			this.iterator = this.buffer.iterator();
		}
	}

	@Override
	public PalTuple next() throws XTCexception {
		PalTuple result = null;
		if (this.firstRun) {
			if (this.buffer == null) {
				this.buffer = new LinkedList<PalTuple>();
			}

			result = this.input.next();
			if (result == null) {
				return result;
			}
			this.inputCount++;

			// Every forwarded tuple is kept, so the buffer grows with the whole input.
			buffer.add(result);
		} else {
			// Replay ends when the iterator created in open runs out.
			if (!this.iterator.hasNext()) {
				return null;
			}

			result = iterator.next();
		}

		if (debug)
			addTupleForDebugging(result);

		return result;
	}

	@Override
	public void close() {
		if (debug)
			printReturnedTuples();

		// Only closing the first run switches the operator to replay mode.
		if (this.firstRun) {
			this.input.close();
			this.firstRun = false;
		} else {
			this.iterator = null;
		}
	}

	@Override
	public String toDotString() throws XTCexception {
		String label = "Input Buffer (" + String.valueOf(this.id) + ")";
		String tableBegin = this.getDotTableStart()
				+ this.getDotTableRow(2, new String[] { label });

		String tableEnd = tableBegin + this.getDotTableEnd();

		String rootNode = "node"
				+ this.id
				+ " [shape=\"box\",label=<"
				+ tableEnd
				+ ">,color=\""
				+ DotColorManager.getColor("PalAbstractAxisOperator")
				+ "\"];\n";
		String childString = this.input.toDotString();
		rootNode += childString;
		String label1 = "";
		if (this.inputCount != 0) {
			label1 = "[label=\" #Input: " + this.inputCount + "\"]";
		}
		rootNode += "node" + this.id + " -> node" + this.input.getId() + label1
				+ ";\n";

		return rootNode;
	}

	public boolean isFirstRun() {
		return this.firstRun;
	}

	/**
	 * Setting this back to true makes the next run read from the input again; the buffer is not
	 * cleared, so the new tuples are appended after the stored ones.
	 */
	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}
}
