/*
 * Applies at most one dynamically confirmed match per immediate call. After applying it, the match
 * and pattern are logged, and the whole plan, rendered as DOT text, is written to a numbered file
 * under the configured output path. The plan root is found by climbing parent links from the hit.
 * The nearest tuple variable above the hit is packed into a `SubtreeRoot` for the log entry.
 * Deferred mode only prints and applies, with no file output and no limit on matches.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import xtc.server.XTCexception;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class PrintTransformer extends AbstractTransformer implements Transformer
  {
	/**
	 * Read once, when the class is loaded; files become `<outputPath>/query_NNN.dot`.
	 */
	private static final String PATH = Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath") + "/query_";
	/**
	 * Per-instance counter, increased before each file name is built, so the first file is
	 * numbered 001.
	 */
	private int fileNo = 0;
		
	public PrintTransformer(boolean collectMatchedPatterns, boolean transformImmediately) throws XTCexception
	  { 
		super(collectMatchedPatterns, transformImmediately);
	  }

	protected void transformImmediately() throws XTCexception
	  {
		boolean cont = false; 
		for (Match match : matches)
  	      {
			// `cont` becomes true after the first confirmed match, so any later entry in the set,
			// confirmed or not, triggers the warning and the exception. The first match has
			// already been transformed and written by then.
			if (cont) {
				System.out.println("PrintTransformer [transformImmediately] ### WARNING: more than one match: " + matches.size());
				for (Match m : matches)
					System.out.println("PrintTransformer [transformImmediately] ### " + m.getPattern().getClass().getSimpleName());
				
				throw new XTCexception("PrintTransformer [transformImmediately] too many matches found");
			}
		    if (match.getPattern().matchDynamically(match))
		      {
			    cont = true;
				System.out.println("PrintTransformer [transformImmediately] " + match.toString());

				Matchable myTmp;
				// Climbs parent links to the topmost node; this happens before the transform, and
				// that node is cast to `QgmOperator` as the plan root.
				for(myTmp=match.getMatchNode().getHit().getHitMatchable();myTmp.getParent() != null;myTmp = myTmp.getParent());
				QgmOperator rhsAsQgm = (QgmOperator)myTmp;

				
				Pattern thePattern = match.getPattern();
				Matchable iter = match.getMatchNode().getHit().getHitMatchable();
				LightID subtreeRootCandidate = match.getMatchNode().getHit().getHitDeweyId();
				// Walks the node and its id upward in step until a `QgmTupleVariable` is reached.
				// The hit itself counts if it is one. If no such node exists, `iter` ends as null.
				while (iter != null && !(iter instanceof QgmTupleVariable))
				  { iter = iter.getParent(); subtreeRootCandidate = subtreeRootCandidate.getParent(); }
				SubtreeRoot subtreeRoot = new SubtreeRoot((QgmTupleVariable)iter, subtreeRootCandidate);
  		  	    thePattern.transform(match);
  		  	    // `SubtreeRoot.toString` returns an empty string, so the entry ends with
  		  	    // "@subtreeRoot ".
  		  	    matchedPatternsAsStrings.add(match.getPattern().getClass().getSimpleName() + "@subtreeRoot " + subtreeRoot.toString());
				
				try
				  {
					// create output
					BufferedWriter fw;
					fileNo++;
					// Left-pads to three digits: 7 becomes "007"; 1234 is left as it is.
					String tmp = String.valueOf(fileNo);
					while (tmp.length() < 3) tmp = "0" + tmp;

					fw = new BufferedWriter(new FileWriter(new File(PATH + tmp + ".dot")));
					TreeWalker tw = new TreeWalker();
					tw.register(new PrintInitializerObserver());
					tw.traverseTopDown(rhsAsQgm);
					fw.write(rhsAsQgm.toDotString("", new DotTranslationContext()));
					fw.flush();
					fw.close();
				  }
				catch (IOException ioe)
				  {
					// An IO failure is only printed. The transform has been applied and the file
					// counter has advanced.
					System.out.println("PrintTransformer [transformImmediately] ### ERRROR: caught IO exception: " + ioe.toString());
				  }
		      }
  	      }
	  }
	
	/**
	 * Prints every match, including ones that fail the dynamic check, and applies the ones that
	 * pass.
	 */
	public void transformDeferred() throws XTCexception
	  {
		for (Match m : matches)
	      {
			System.out.println("PrintTransformer [transformDeferred] " + m.toString());
	    	if (m.getPattern().matchDynamically(m))
	    	  {
    	  	    m.getPattern().transform(m);
	    	  }
	      }
	  }
	
	public boolean requiresRetraversal() { return true; }
  }
