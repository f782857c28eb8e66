/*
 * Builds a Markov-model estimator from the path synopsis tree and answers path cardinality
 * estimates from it. The constructor reads maxpath, budget and method, then creates one tuple
 * table per path length. It fills those tables by walking every synopsis node, and only then
 * compresses each table, because compression needs the complete counts. estimate turns an XPath
 * expression into a path of vocabulary ids. It takes exact cardinalities for the leading prefixes
 * and then chains sliding windows, each looked up in the table matching its length.
 */
package xtc.server.docStatInfo.markov;

import java.io.PrintWriter;
import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.docStatInfo.AbstractEstimator;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.EstimationContext;
import xtc.server.docStatInfo.XTCestimatorParameters;
import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.xpath.XTCxpathExpressionEstimate;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class XTCmarkovTable extends AbstractEstimator {



	private static final long serialVersionUID = 1L;

	/**
	 * Index i holds the table for paths of length i+1, which getCardinality relies on.
	 */
	private ArrayList<XTCmarkovTupleTable> tables = null;

	public ArrayList<XTCmarkovTupleTable> getTables() {
		return tables;
	}

	public int getMaxPathSize() {
		return maxPathSize;
	}

	private int maxPathSize;
	
	private int budget;
	
	private MarkovCompressionMethod method = null;
	
	public XTCmarkovTable(BuildingHelper helper) throws XTCexception {
		super(helper);
		this.parameters = helper.descriptor.getParameters();
		//maxPathSize
		this.maxPathSize = parameters.getIntegerValue("maxpath");
		//budget
		this.budget = parameters.getIntegerValue("budget");
		//method
		this.method = MarkovCompressionMethod
				.valueOf(parameters.getParamValue("method").toLowerCase());
		this.tables = new ArrayList<XTCmarkovTupleTable>();
		int i;
		for (i=0; i<this.maxPathSize; i++) {
			this.tables.add(new XTCmarkovTupleTable(i + 1));
		}
		if (helper.psTree == null) {
			System.out.println("NULL PS!");
		}
		PSNode root = helper.psTree.getRoot();
		this.makeNode(root);
		int sle = 0;
		for (XTCmarkovTupleTable xmt : this.tables) {
			xmt.compress(this.method, this.budget);
			int ps = xmt.size();
			sle += ps * (4 + (xmt.level * 2));
		}
	}

	/**
	 * Records every upward path that ends at node pn, prepending ids while climbing. With nodes
	 * a/b/c, card 5 at c and maxPathSize 2, [c] and [b,c] each get 5 added. Children follow
	 * depth-first.
	 */
	public void makeNode(PSNode pn) {
		PSNode n = pn;
		XTCmarkovPath path = new XTCmarkovPath();
		do {
			path.add(0, new Short((short)n.getVocid()));
			XTCmarkovTupleTable table = this.tables.get(path.size()-1);
			// A copy is stored because path keeps growing, and a key changed later would be lost
			// in the hashtable.
			table.hit(path.clone(), (int)pn.getCardinality());
			n = n.getParentNode();
		} while (n != null && path.size() < this.maxPathSize);
		for (PSNode child : pn.getChildren()) {
			this.makeNode(child);
		}
	}
	
	public double getCardinality(XTCmarkovPath p) {
		XTCmarkovTupleTable l = this.tables.get(p.size()-1);
		return l.getCardinality(p);
	}
	
	/**
	 * maxPathSize follows the table count, so tables must be added in level order.
	 */
	public void add(XTCmarkovTupleTable xmt) {
		this.tables.add(xmt);
		this.maxPathSize = this.tables.size();
	}
	
	@Override
	public void view(XTCtransaction ctaSession, String docName, PrintWriter writer)
			throws XTCexception {
		int nEntries = 0;
		int sle = 0;
		for (XTCmarkovTupleTable xmt : this.tables) {
			int ps = xmt.size();
			nEntries += ps;
			// Each entry is sized as a 4-byte float plus 2 bytes per id; 10 entries of level 3
			// count as 100 bytes.
			sle += ps * (4 + (xmt.level * 2));
			xmt.view(
					writer, ctaSession,
					dbServices.getMetaDataMgr().getLocator(ctaSession, docName),
					dbServices
				);
			writer.println();
		}
		writer.printf("----\n");
		writer.printf("  %10d table\n", this.tables.size());
		writer.printf("* %4.5f bytes per table\n", (double)sle / (double)this.tables.size());
		writer.printf("= %10d bytes\n", sle);
		writer.printf("+ %10d index overhead\n", this.tables.size() * 2);
		writer.printf("= %10d bytes total\n", sle + (this.tables.size() * 2));
		// Compares the estimate with the real encoded size, where each table adds a 5-byte header
		// and leaves out the star entry.
		int serlen = 0;
		for (XTCmarkovTupleTable tbl : this.tables) {
			byte[] t = tbl.toByteArray();
			serlen += t.length; 
		}
		writer.println("Serialized length " + serlen);
	}

	public void serialize(XTCtransaction ctaSession,
			IndexIterator writer, int tapock, int maxmsg) throws XTCexception {
	}

	@Override
	public EstimatedResult estimate(XTCtransaction ctaSession, Locator lo, String expression) throws XTCexception {
		EstimatedResult er = new EstimatedResult(this, expression, false);
		double v = (double)0;
		XTCxpathExpressionEstimate xpe = new XTCxpathExpressionEstimate(dbServices, expression);
		XTCmarkovPath p = new XTCmarkovPath();
		while (xpe.hasMoreSteps()) {
			p.add(xpe.getFirstStep().getTargetVocid(ctaSession, lo.getID()));
			xpe.removeFirstStep();
		}
		// Restarting the timer after path building means only the lookups are measured.
		er.resetTimer();
		er.startTimer();
		int i;
		// Base steps use exact prefix cardinalities up to maxPathSize or the query's length,
		// whichever is shorter.
		for (i=0; i<Math.min(this.maxPathSize, p.size()); i++) {
			XTCmarkovPath b = p.subList(0, i+1);
			v = this.getCardinality(b);
			System.out.printf("extra base: %s = %f\n", b.toString(), v);
			er.addStep(v, 0, v, 0);
			System.out.printf("+step %s\n", er.getLastStep());
		}
		try {
			int j;
			// Markov chaining: each window of maxPathSize steps scales v by P(last step |
			// preceding steps), e.g. v * card(b/c/d) / card(b/c). With maxPathSize 1 there are no
			// preceding steps, and the step's own cardinality is taken.
			for (j=1; j<p.size() - this.maxPathSize + 1; j++) {
				// With maxPathSize 2 and path a/b/c, the base step gives v = card(a/b), say 20; j
				// then runs only at 1, giving 20 * card(b/c) 30 / card(b) 60 = 10. A path no
				// longer than maxPathSize skips this loop.
				XTCmarkovPath a = p.subList(j, j + maxPathSize);
				XTCmarkovPath b = p.subList(j, j + maxPathSize - 1);
				v = b.isEmpty() ? this.getCardinality(a) : v * this.getCardinality(a) / this.getCardinality(b);
				er.addStep(v);
			}
			er.stopTimer();
			return er;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new XTCexception("markov table estimate has issues :/\n");
		}
	}
	
	public void setParameters(XTCestimatorParameters p) {
		this.estimationParams = p;
	}

	@Override
	public EstimationContext estimateStep(
			XTCtransaction ctaSession, EstimationContext ctx)
			throws XTCexception {
		return null;
	}

}
