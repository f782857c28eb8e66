/*
 * Builds a synthetic page-reference trace and writes it to outputFilename as "op,page" lines; this
 * run neither reads nor replays a trace. Point references come from StaUtil.nextSelfSimilar, and
 * sequential scans cover scanLength consecutive pages. Each kind is split into reads and writes by
 * updateRatio, and the four lists are joined and shuffled with the same seeded Random, so a given
 * seed always yields the same file.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.apache.log4j.Logger;

import xtc.server.util.StaUtil;

public class TraceGen extends Replayer {
	/**
	 * getClass() makes each subclass default to its own name, e.g. TraceGen2P.txt.
	 */
	protected String outputFilename = this.getClass().getSimpleName() + ".txt";
	protected int rCnt = 10;
	protected int sCnt = 5;
	protected double updateRatio = 0.5;
	protected int scanLength = 16;
	protected int maxPageNo = 100;
	protected int seed = 13;
	protected double locality = 0.2;

	@Override
	public void run() {
		Random rand = new Random(seed);
		// Counts are truncated to int. With the defaults (rCnt 10, sCnt 5, ratio 0.5) this gives 5
		// point reads and 5 point writes plus 2 read scans and 2 write scans of 16 pages, 74 refs
		// in total.
		ArrayList<Ref> p1 = createRandRefs((int) (rCnt * (1 - updateRatio)),
				rand, maxPageNo, locality, Ref.READ);
		ArrayList<Ref> p2 = createRandRefs((int) (rCnt * updateRatio), rand,
				maxPageNo, locality, Ref.WRITE);
		ArrayList<Ref> p3 = createSeqRefs((int) (sCnt * (1 - updateRatio)),
				rand, maxPageNo, scanLength, Ref.READ);
		ArrayList<Ref> p4 = createSeqRefs((int) (sCnt * updateRatio), rand,
				maxPageNo, scanLength, Ref.WRITE);
		ArrayList<Ref> trace = new ArrayList<Ref>(p1.size() + p2.size()
				+ p3.size() + p4.size());
		trace.addAll(p1);
		trace.addAll(p2);
		trace.addAll(p3);
		trace.addAll(p4);
		Logger logger = Logger.getLogger(this.getClass());
		// Logging happens before the shuffle, so the debug output lists the refs grouped by kind.
		if (logger.isDebugEnabled())
			logDebugInfo(trace, logger);
		Collections.shuffle(trace, rand);
		output(trace, outputFilename);
		if (logger.isDebugEnabled())
			pltDebugInfo(trace);
	}

	protected void logDebugInfo(ArrayList<Ref> trace, Logger logger) {
		for (int i = 0; i < trace.size(); i++) {
			Ref r = trace.get(i);
			logger.debug(String.format("%s: %s, %s", i, r.op, r.pageNo));
		}
	}

	protected void pltDebugInfo(ArrayList<Ref> trace) {
		int[] freps = new int[trace.size()];
		for (int i = 0; i < trace.size(); i++) {
			freps[i] = trace.get(i).pageNo;
		}
		// Plots how often each page number occurs, so trace order does not affect the plot.
		StaUtil.plotHistogram(freps);
	}

	protected static void output(ArrayList<Ref> trace, String filename) {
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(
					new FileWriter(filename)));
			for (Ref r : trace) {
				pw.printf("%s,%s%n", r.op, r.pageNo);
			}
			pw.flush();
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static ArrayList<Ref> createRandRefs(int cnt, Random rand, int maxPageNo,
			double locality, int opType) {
		ArrayList<Ref> trace = new ArrayList<TraceGen.Ref>(cnt);
		for (int i = 0; i < cnt; i++) {
			int pageNo = StaUtil.nextSelfSimilar(rand, maxPageNo, locality);
			trace.add(new Ref(opType, pageNo));
		}
		return trace;
	}

	static ArrayList<Ref> createSeqRefs(int cnt, Random rand, int maxPageNo,
			int len, int opType) {
		ArrayList<Ref> trace = new ArrayList<TraceGen.Ref>(cnt);
		for (int i = 0; i < cnt; i++) {
			// Scans start somewhere in 1..maxPageNo and run len pages upward from there.
			int startNo = rand.nextInt(maxPageNo) + 1;
			for (int j = 0; j < len; j++) {
				trace.add(new Ref(opType, startNo + j));
			}
		}
		return trace;
	}

	protected static class Ref {
		/**
		 * These codes are what output writes: 0 for a read, 1 for a write.
		 */
		static int READ = 0, WRITE = 1;
		int op;
		int pageNo;

		public Ref(int op, int pageNo) {
			this.op = op;
			this.pageNo = pageNo;
		}
	}
}
