/*
 * Reports memory use as one line for each registered contributor that implements
 * InfoContributorMemory, followed by one line for the JVM. ProcedureUtil keeps a single instance
 * because the class is dynamic, so registrations persist across runs. Contributors of any other
 * kind may be registered, but they add nothing to the output.
 */
package xtc.server.xmlSvc.procedure.statistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc.procedure.DynamicProcedure;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.InfoContributorMemory;
import xtc.server.xmlSvc.procedure.MemInfoObject;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Lists the memory use of the components that registered with it, and of
 * the JVM.
 */
public class ListMem implements Procedure, DynamicProcedure {

	private static final String PARAMETER[] = {};

	private static final String INFO = "Lists the memory use of server components";

	/**
	 * A copy-on-write list keeps registrations made during execute from disturbing the running
	 * loop.
	 */
	private final List<InfoContributor> contributors = new CopyOnWriteArrayList<InfoContributor>();

	public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
		ProcedureUtil.checkParameterCount(parameter, 0, 0, PARAMETER);
	}

	public XQueryResult execute() throws XTCexception {
		StringBuilder sb = new StringBuilder();
		for (InfoContributor contributor : contributors) {
			// Contributors that cannot report memory are skipped without any message.
			if (contributor instanceof InfoContributorMemory) {
				MemInfoObject info = ((InfoContributorMemory) contributor).getMemoryInfo();
				sb.append(String.format("%s: load %s bytes, max %s bytes%n", info.getSourceName(),
						info.getCurrentLoad(), info.getMaxSize()));
			}
		}
		Runtime rt = Runtime.getRuntime();
		// Used memory is total minus free heap, so a total of 256 MB with 56 MB free gives 200 MB.
		// The max figure is the limit the heap may grow to.
		sb.append(String.format("JVM: used %s bytes, total %s bytes, max %s bytes%n", rt.totalMemory()
				- rt.freeMemory(), rt.totalMemory(), rt.maxMemory()));
		return new XQueryResult(sb.toString());
	}

	public void addInfoContributor(InfoContributor contributor) {
		contributors.add(contributor);
	}

	public void removeInfoContributor(InfoContributor contributor) {
		contributors.remove(contributor);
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
