/*
 * Joins the info text of every registered contributor in registration order and takes no
 * parameters. As a dynamic procedure it is one instance shared by ProcedureUtil, so the
 * contributor list persists between runs.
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
 * Lists the buffers of the buffer managers that registered with it.
 */
public class ListBuffers implements Procedure, DynamicProcedure {

	private static final String PARAMETER[] = {};

	private static final String INFO = "Lists the container buffers with size and hit/fault counts";

	private final List<InfoContributor> contributors = new CopyOnWriteArrayList<InfoContributor>();

	public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
		// Any parameter at all throws, and because PARAMETER is empty the usage text lists no
		// parameters.
		ProcedureUtil.checkParameterCount(parameter, 0, 0, PARAMETER);
	}

	public XQueryResult execute() throws XTCexception {
		StringBuilder sb = new StringBuilder();
		for (InfoContributor contributor : contributors) {
			// Unlike ListBuffer, no separator is added here, so line breaks come only from the
			// contributors' own texts.
			sb.append(contributor.getInfo());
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
