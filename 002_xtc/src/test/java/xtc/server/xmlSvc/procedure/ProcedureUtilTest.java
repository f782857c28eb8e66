/*
 * Runs the procedure dispatcher with a null context. LIST must name each listed procedure, and an
 * unknown name must throw XTCexception.
 */
package xtc.server.xmlSvc.procedure;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.XTCexception;

public class ProcedureUtilTest {

	/** EXECUTE LIST names every procedure of the package. */
	@Test
	public void testList() throws Throwable {
		String list = ProcedureUtil.executeProcedure(null, "LIST").getStringResult();
		for (String name : new String[] { "AI", "GenerateXQuery", "GetFragmentRecordsTest", "GetScanPartitionTest",
				"IdxDefinitionsReadTest", "Workload", "BufferUtil", "ClearBuffers", "GenerateQueryWorkload",
				"InternalDomWalker", "XPathScan", "ListBuffer", "ListBuffers", "ListMem" }) {
			// Matching the name followed by " - " keeps ListBuffer from being satisfied by the
			// ListBuffers entry.
			Assert.assertTrue(name, list.contains(name + " - "));
		}
	}

	@Test(expected = XTCexception.class)
	public void testUnknownProcedure() throws Throwable {
		ProcedureUtil.executeProcedure(null, "nosuchprocedure");
	}
}
