/*
 * Builds text from registered info contributors, either all of them or only those whose info id
 * equals a container number. Because it is a dynamic procedure, ProcedureUtil keeps one shared
 * instance and synchronizes prepare and execute on it. The contributor list therefore lasts across
 * runs, while each prepare overwrites containerNo.
 */
package xtc.server.xmlSvc.procedure.statistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc.procedure.DynamicProcedure;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Lists the state of the container buffers that registered with it.
 */
public class ListBuffer implements Procedure, DynamicProcedure {

	private static final String PARAMETER[] = { "[CONTAINERNO] - container whose buffer is listed; all if absent" };

	private static final String INFO = "Lists the pages of the container buffers";

	/**
	 * CopyOnWriteArrayList lets add and remove run while execute iterates over a snapshot of the
	 * list.
	 */
	private final List<InfoContributor> contributors = new CopyOnWriteArrayList<InfoContributor>();

	/** -1: all buffers. */
	private int containerNo;

	public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
		ProcedureUtil.checkParameterCount(parameter, 0, 1, PARAMETER);
		containerNo = ProcedureUtil.getInt(parameter, 0, "ContainerNo", -1, null, false);
	}

	public XQueryResult execute() throws XTCexception {
		StringBuilder sb = new StringBuilder();
		for (InfoContributor contributor : contributors) {
			// With containerNo 2 only contributors whose info id is 2 are listed, and with -1
			// every contributor is listed; each info is followed by a newline.
			if (containerNo < 0 || contributor.getInfoID() == containerNo) {
				sb.append(contributor.getInfo()).append('\n');
			}
		}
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
