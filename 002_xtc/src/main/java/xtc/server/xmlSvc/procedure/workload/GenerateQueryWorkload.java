/*
 * Exposes the statistics manager's query-workload generator as a procedure. prepare keeps the
 * context and a copy of the arguments. execute treats the first argument as the document name,
 * passes the rest to the generator and returns its text as a string result; without arguments it
 * returns the generator's usage text.
 */
package xtc.server.xmlSvc.procedure.workload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.XTCworkloadGenerator;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Generates a workload of queries.
 */
public class GenerateQueryWorkload implements Procedure {
  private XTCxqueryContext context;
  private List<String> params;

  @Override
  public XQueryResult execute() throws XTCexception {
    if (this.params.size() == 0) {
      return new XQueryResult(this.getInfo());
    } else {
      String docName = this.params.remove(0);
      String result = this.context.getMetaDataMgr().getXtcStatInfo()
        .generateQueryWorkload(this.context.getTransaction(), docName, this.params); 
      XQueryResult queryResult = new XQueryResult(result);
      queryResult.setResultType(XQueryResult.ResultType.STRING);
      return queryResult;      
    }
  }

  @Override
  public String getInfo() {
    return XTCworkloadGenerator.usage();
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String[] getParameter() {
    return null;
  }

  @Override
  public void prepare(XTCxqueryContext ctx, String... parms) throws XTCexception {
    this.context = ctx;
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and execute's
    // remove(0) on it would throw UnsupportedOperationException.
    this.params = new ArrayList<String>(Arrays.asList(parms));
  }
}
