/*
 * Clears buffers when called through ProcedureUtil. prepare reads an optional container number and
 * takes the buffer manager from the context's node manager. execute then clears that one buffer or
 * every buffer and reports how many it cleared. The class is not a dynamic procedure, so
 * ProcedureUtil builds a new instance for each run and prepare always comes before execute.
 */
package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.XTCexception;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Writes back and empties the buffers, so that the next accesses start from
 * cold buffers.
 */
public class ClearBuffers implements Procedure {

	private static final String PARAMETER[] = { "[CONTAINERNO] - container whose buffer is cleared; all if absent" };

	private static final String INFO = "Flushes and empties the buffers";

	private BufferManager bufferManager;

	/** -1: all buffers. */
	private int containerNo;

	public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
		ProcedureUtil.checkParameterCount(parameter, 0, 1, PARAMETER);
		// A missing or blank parameter gives -1, which means all buffers; a value that is not a
		// number throws XTCexception.
		containerNo = ProcedureUtil.getInt(parameter, 0, "ContainerNo", -1, null, false);
		bufferManager = context.getNodeMgr().getBufferManager();
	}

	public XQueryResult execute() throws XTCexception {
		int cleared = 0;
		try {
			if (containerNo >= 0) {
				bufferManager.getBufferForContainer(containerNo).clear();
				cleared++;
			} else {
				// Loops over the array that toArray returns. Null slots are skipped and not
				// counted, so three slots with one null report 2.
				for (Buffer buffer : bufferManager.getBuffers().toArray(new Buffer[0])) {
					if (buffer != null) {
						buffer.clear();
						cleared++;
					}
				}
			}
		} catch (BufferException e) {
			// Buffers cleared before the failure stay cleared, but the count is lost.
			throw new XTCexception(e);
		}
		return new XQueryResult(cleared + " buffer(s) cleared.");
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String getInfo() {
		return INFO;
	}

	public String[] getParameter() {
		return PARAMETER;
	}
}
