/*
 * Generates a two-pool trace in which refSize references alternate between a small pool of pages 0
 * to p1Size-1 and a large pool just above it. Each reference is a write with probability
 * updateRatio.
 */
package xtc.server.propCtrl.trace;

import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

public class TraceGen2P extends TraceGen {
	private int p1Size = 100;
	private int p2Size = 10000;
	/**
	 * Computed once from p1Size at construction, 1000 by default; later changes to p1Size do not
	 * update it.
	 */
	private int refSize = p1Size * 10;

	@Override
	public void run() {
		Random rand = new Random(seed);
		ArrayList<Ref> trace = generateRefs(refSize, p1Size, p2Size,
				updateRatio, rand);
		Logger logger = Logger.getLogger(this.getClass());
		if (logger.isDebugEnabled())
			logDebugInfo(trace, logger);
		// There is no shuffle here, so the even/odd alternation stays in the file.
		output(trace, outputFilename);
		if (logger.isDebugEnabled())
			pltDebugInfo(trace);
	}

	static ArrayList<Ref> generateRefs(int refSize, int p1Size, int p2Size,
			double writePt, Random rand) {
		ArrayList<Ref> trace = new ArrayList<Ref>();
		for (int i = 0; i < refSize; i++) {
			// The write draw comes before the page draw, so swapping them would change every trace
			// for a seed.
			int op = rand.nextDouble() < writePt ? Ref.WRITE : Ref.READ;
			// even refs go to pool 1, odd refs to pool 2
			int pageNo = (i % 2 == 0) ? rand.nextInt(p1Size) : p1Size
					+ rand.nextInt(p2Size);
			trace.add(new Ref(op, pageNo));
		}
		return trace;
	}
}
