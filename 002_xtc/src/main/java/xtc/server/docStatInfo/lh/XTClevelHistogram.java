/*
 * Estimates the cardinality of XPath location paths from a summary of the path-synopsis tree that
 * keeps one entry per depth. The constructor walks the tree depth-first and builds one occurrence
 * map per depth. Each synopsis node becomes an occurrence that points to its parent by order and
 * occurrence index. The constructor then flattens the cardinalities of each vocid's occurrences
 * with an end-biased histogram. estimate passes each parsed step to estimateStep, which maps the
 * current LevelContext to the occurrences reachable along the step's axis, and records their
 * summed cardinality per step. The occurrence maps are written only during construction and are
 * shared by every estimate call.
 */
package xtc.server.docStatInfo.lh;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.AbstractEstimator;
import xtc.server.docStatInfo.Axis;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.EstimationContext;
import xtc.server.docStatInfo.ps.PSNode;
import xtc.server.docStatInfo.statistics.EndBiasedHistogramLH;
import xtc.server.docStatInfo.statistics.SingletonBucket;
import xtc.server.docStatInfo.xpath.XTCxpathExpressionEstimate;
import xtc.server.docStatInfo.xpath.XTCxpathStepEstimation;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * This version of the "Level Histogram" uses a "last-pass" algorithm, which means that the
 * resulting occurrences simply consists of all possible matching occurrences on the current step.
 */
public class XTClevelHistogram extends AbstractEstimator {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds one map per tree depth, indexed by level. buildNode appends a map exactly when the
	 * list size equals the depth being visited, so occurenceMaps.get(level) is always the map for
	 * that level.
	 */
	public ArrayList<XTCoccurenceMap> occurenceMaps = null;
	
	private Double targetSum = 0.0;
	
	public XTClevelHistogram(BuildingHelper bh) throws XTCexception {
		super(bh);
		
		occurenceMaps = new ArrayList<XTCoccurenceMap>();
		buildNode(bh.psTree.getRoot(), null, 0, 0, 0);
		
		generateHistograms();
	}
	
	/**
	 * Works in pre-order: a node is added to its level's map before its children, so each child
	 * receives the order and occurrence index its parent was just given. lastOrder and lastOccur
	 * locate the parent within parentMap; the root is called with 0, 0 and a null parent map. Each
	 * call goes only one level deeper, so the map for level is either the next one to append or
	 * one that already exists.
	 */
	private void buildNode(PSNode node, XTCoccurenceMap parentMap, int lastOrder, int lastOccur, int level) throws XTCexception {
		XTCoccurenceMap occurenceMap;
		if (occurenceMaps.size() == level) {
			occurenceMap = new XTCoccurenceMap(level, parentMap);
			occurenceMaps.add(occurenceMap);
		} else {
			occurenceMap = occurenceMaps.get(level);
		}
		
		// The synopsis cardinality is cast to int here, which drops any fraction, and is then
		// stored in the occurrence as a double.
		XTCoccurenceMap.Occurence n = occurenceMap.addOccurence(lastOrder, lastOccur, node.getVocid(), (int)node.getCardinality());
		
		
		/* iterate over the children and recurse. */
		for (PSNode child: node.getChildren()){
			buildNode(child, occurenceMap, n.order, n.occur, level + 1);
		}
	}
	
	/**
	 * For every vocid with more than two occurrences on a level, builds an end-biased histogram
	 * over their cardinalities. Occurrences that match a singleton bucket keep their card; every
	 * other occurrence's card is overwritten with the histogram's average bucket value. Lists of
	 * one or two occurrences keep their exact cardinalities.
	 */
	private void generateHistograms(){
		for (XTCoccurenceMap map: occurenceMaps){
			for (Integer vocid: map.vocids){
				ArrayList<XTCoccurenceMap.Occurence> occurList = map.occur.get(vocid);
				ArrayList<XTCoccurenceMap.Occurence> singletons = new ArrayList<XTCoccurenceMap.Occurence>();
				
				if (occurList.size() > 2){
					EndBiasedHistogramLH ebh = EndBiasedHistogramLH.createFromOccur(dbServices, occurList);
					
					ArrayList<SingletonBucket> autoSingletons = ebh.getSingletonBuckets();
					
					// Each singleton bucket claims the first occurrence in list order whose card
					// equals the bucket cardinality, using exact double comparison. The bucket is
					// then removed, so the loop makes one pass per bucket.
					while (!autoSingletons.isEmpty()){
						for (XTCoccurenceMap.Occurence o: occurList){
							if ((o.card) == autoSingletons.get(0).cardinality){
								singletons.add(o);
								break;
							}
						}
						autoSingletons.remove(0);
					}
					
					for (XTCoccurenceMap.Occurence o: occurList){
						if (!singletons.contains(o)){
							o.card = ebh.getAvgBucket() ;
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void view(XTCtransaction xtc, String str, PrintWriter writer) {
		// Sums the serialized size of every level; the overhead line counts two bytes per level.
		// The constructor always creates at least the root level, so the per-level average never
		// divides by zero.
		int totalBytes = 0;
		for (XTCoccurenceMap map: occurenceMaps){
			map.view(xtc, str, writer);
			totalBytes += map.serializedLength();
		}
		
		writer.printf("----\n");
		writer.printf("  %10d levels\n", occurenceMaps.size());
		writer.printf("* %4.5f bytes per levels\n", (double)totalBytes / occurenceMaps.size());
		writer.printf("= %10d bytes\n", totalBytes);
		writer.printf("+ %10d index overhead\n", occurenceMaps.size()*2);
		writer.printf("= %10d bytes total\n", totalBytes + occurenceMaps.size()*2);
	}
	
	/** 
	 * estimateStep serves as the Dispatcher for the case where the parameter 
	 * EstimationContext isn't the correct type.
	 */
	@Override
	public EstimationContext estimateStep(XTCtransaction xtc, EstimationContext context) throws XTCexception {
		if (context instanceof LevelContext) {
			return estimateStep(xtc, (LevelContext)context);
		}
		throw new XTCexception("LH step estimation requires LevelContext");
	}
	
	
	
	/**
	 * Applies one step to the context's occurrences. CHILD and DESCENDANT look one level below
	 * each context level, and PARENT and ANCESTOR follow the parentOrder/parentOccur links upward.
	 * The result is a new LevelContext with the same step count, axis and target vocid. Its step
	 * count is incremented before return, which tells the next call that it is no longer the first
	 * step.
	 */
	private LevelContext estimateStep(XTCtransaction xtc, LevelContext context) throws XTCexception {
		ArrayList<Integer> levels;
		
		levels = context.getLevels();
		int stepCount = context.getStepCount();
		Axis currentAxis = context.getAxis();
		short vocid = (short)context.getTargetVocID();
		
		LevelContext returnContext = new LevelContext(stepCount, currentAxis, vocid);
		// The start context has no occurrences; on the first step it stands at level -1, above the
		// root, so the step looks at the root level and (descendant) every level below it.
		if ((stepCount == 0) && levels.isEmpty()) {
			levels.add(-1);
		}
		
		LevelContext descOcc = null;
		
		switch(currentAxis){
		case CHILD:
		case DESCENDANT:
		
			for (Integer currentLevel: levels){
				XTCoccurenceMap currentMap;
				
				if (currentLevel >= 0){
					currentMap = occurenceMaps.get(currentLevel);
				}
				
				// Skips context levels that sit on the deepest map, because no level lies below
				// them; with three maps, for example, a context at level 2 contributes nothing.
				if (currentLevel + 1 >= occurenceMaps.size()) {
					continue;
				}
				
				
				XTCoccurenceMap lookIn = occurenceMaps.get(currentLevel+1);
				
				Iterator<Integer> vocidIter = lookIn.occur.keySet().iterator();
				
				switch (currentAxis){
				case CHILD:
					while (vocidIter.hasNext()){
						int nextVocid = vocidIter.next();
						//we only care about "matches" in the next level...
						if (vocid == nextVocid){
							//if this is the first step, add all occurrences with a matching vocid
							if (currentLevel == -1){
								// On the first step, every root-level occurrence of the target
								// vocid matches, because there is no context to restrict parents.
								returnContext.occurences = lookIn.occur.get(nextVocid);
							} else {
								//using a null context means we only care about projected values, not use to restrict anything
								//subsequent.  This has the effect of using a "last-pass" technique, which does not give any real
								//ability to restrict occurrences deep in the stack for later accuracy.
								ArrayList<XTCoccurenceMap.Occurence> vocidOccurs = lookIn.occur.get(nextVocid);
								// Otherwise an occurrence is kept only when some context
								// occurrence is its direct parent, as judged by level, order and
								// occurrence index.
								for (XTCoccurenceMap.Occurence vocidOccur: vocidOccurs){
									if (context == null || XTCoccurenceMap.listContainsParent(context.occurences, vocidOccur)){
										returnContext.occurences.add(vocidOccur);
									}
								}
								
							}
						}
					}
					break;
				
				case DESCENDANT: 
					// Collects into descOcc every occurrence one level down whose parent is in the
					// context, whatever its vocid, and keeps only the target matches in the
					// result. It then recurses with descOcc as context, so each recursive call
					// looks one level deeper than the last.
					descOcc = new LevelContext(stepCount, currentAxis, vocid);
					
					while (vocidIter.hasNext()){
						int nextVocid = vocidIter.next();
						
						ArrayList<XTCoccurenceMap.Occurence> vocidOccurs = lookIn.occur.get(nextVocid);
						for (XTCoccurenceMap.Occurence vocidOccur: vocidOccurs){
							// currentLevel == -1 admits every root-level occurrence on the first
							// step, because the empty start context has no parents to match.
							if (context == null || XTCoccurenceMap.listContainsParent(context.occurences, vocidOccur) || currentLevel == -1){
								// Occurence does not override equals, so contains tests identity;
								// this stops one occurrence from being added twice when several
								// context levels or the recursion reach it.
								if (nextVocid == vocid && !returnContext.occurences.contains(vocidOccur)){
									returnContext.occurences.add(vocidOccur);
								}
								descOcc.occurences.add(vocidOccur);
							}
						}
						
					}
					
					// Merges the deeper matches returned by the recursive step, skipping any that
					// are already present.
					for (XTCoccurenceMap.Occurence d: estimateStep(xtc, descOcc).occurences){
						if (!returnContext.occurences.contains(d)){
							returnContext.occurences.add(d);
						}
					}
					break;
				
				default:
					throw new XTCexception("Axis " + currentAxis + " is not supported by LH");
				}
			}
			break;
		
		case PARENT:
			HashSet<XTCoccurenceMap.Occurence> parOccurs = new HashSet<XTCoccurenceMap.Occurence>();
			
			// Maps each context occurrence to its parent occurrence. The parent is kept only if
			// its vocid, looked up by its order in its level's vocid list, equals the target. The
			// set keeps a parent shared by several children only once.
			for (XTCoccurenceMap.Occurence o: context.occurences){
				// Occurrences at level 0 have no parent map and are skipped.
				if (o.map.parentMap == null){
					continue;
				}
				XTCoccurenceMap.Occurence next = o.map.parentMap.getOccurence(o.parentOrder, o.parentOccur);
				
				if (next.map.vocids.get(next.order) == vocid){
					parOccurs.add(next);
				}
			}

			returnContext.occurences.addAll(parOccurs);
			break;

		case ANCESTOR:
			HashSet<XTCoccurenceMap.Occurence> ancOccurs = new HashSet<XTCoccurenceMap.Occurence>();
			
			// Walks up from each context occurrence one parent link at a time and collects every
			// ancestor up to level 0; the occurrence itself is not added. The target-vocid filter
			// runs afterwards over the collected set.
			for (XTCoccurenceMap.Occurence o: context.occurences){
				XTCoccurenceMap.Occurence next = o;
				while (next.map.level > 0) {
					next = next.map.parentMap.getOccurence(next.parentOrder, next.parentOccur);
					ancOccurs.add(next);
					//walk up until the root level is reached
				}
			}
			
			for (XTCoccurenceMap.Occurence o: ancOccurs){
				if (o.map.vocids.get(o.order) == vocid){
					returnContext.occurences.add(o);
				}
			}
			break;
			
		default:
			throw new XTCexception("Axis " + currentAxis + " is not supported by LH");		
		}
		
		returnContext.incStepCount();
		
		return returnContext;
	}

	/**
	 * Starts from an empty LevelContext and applies the parsed steps in order, setting each step's
	 * axis and target vocid on the context before estimateStep replaces it. A step with zero
	 * cardinality records a zero step and ends the estimate at once. A step that carries a
	 * predicate is the last step evaluated: the predicate's tokens are estimated, their
	 * cardinalities are summed into one extra step, and the method returns.
	 */
	@Override
	public EstimatedResult estimate(XTCtransaction xtc, Locator locator, String xpstr) throws XTCexception {
		EstimatedResult result = new EstimatedResult(this, xpstr, false);
		int vocid = -1;
	    XTCxpathExpressionEstimate xp = new XTCxpathExpressionEstimate(dbServices, xpstr);
	    LevelContext context = new LevelContext();
	    Double cardForStep = 0d;
	    result.resetTimer();
	    result.startTimer();

	    while (xp.hasMoreSteps()) {
	      XTCxpathStepEstimation xes = xp.getFirstStep();
	      xp.removeFirstStep();
	      vocid = xes.getTargetVocid(xtc, locator);
	      
	      //check context for step: axis, vocid
	      //calculate next step
	      
	      context.setAxis(Axis.match(xes.getAxisStr()));
	      context.setTargetVocID(vocid);
	      
	      context = estimateStep(xtc, context);			      
	      
	      cardForStep = context.getCardinality();
	      
	      if ((0.0 == cardForStep)) {
	        result.addStep(0d, 0d, 0d, 0d);
	        result.stopTimer();
	        return result;
	      } else {
	        result.addStep(cardForStep);
	      }
	      
	      if (null != xes.getPredicate()) {
	    	  String pred = xes.getPredicate().getXPathXObject1().toString();
	    	  Pattern p = Pattern.compile(" (and|or) ");
	    	  Matcher m = p.matcher(pred);
	    	  String[] split = p.split(pred);
	    	  // Only the first connective found sets the mode. Splitting with the same pattern
	    	  // yields the operand tokens; for example, "a and b" gives mode "and" and the tokens
	    	  // "a" and "b".
	    	  String mode = (m.find()? m.group(1): "and");
	    	  
	    	  double inc = 0.0;
	    	  for (String s: split) {
	    		//Do handling of predicates here...
	    		System.out.println("[LH] Predicate token: " + s);  
	    	    System.out.println("[LH] Forcing stepCount = " + result.getNumberOfSteps());
	    	    
	    	    XTCxpathExpressionEstimate xpp = new XTCxpathExpressionEstimate(dbServices, s);
	    	    // The first step of the token's path is discarded, and the following step supplies
	    	    // the axis and target vocid.
	    	    xpp.removeFirstStep();
	    	    context.setAxis(Axis.match(xpp.getFirstStep().getAxisStr()));
	    	    context.setTargetVocID(xpp.getFirstStep().getTargetVocid(xtc, locator));
	    	    
	    	    // Every token is applied to the same context, so the tokens are estimated
	    	    // independently, not chained.
	    	    LevelContext lc = estimateStep(xtc, context);
	    	    inc+=lc.getCardinality();
	    	    
	    	    if (0.0 == lc.getCardinality()) {
	    	      result.addStep(0d);
	    	      result.stopTimer();
	    	      return result;
	    	    }
	    	  }
	    	  result.addStep(inc);
	    	  result.stopTimer();
	    	  return result;
	      }
	    }
	    result.stopTimer();
	    return result;  
	}
	
}
