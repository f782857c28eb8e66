package xtc.server.docStatInfo.lh;

import java.util.ArrayList;

import xtc.server.docStatInfo.AbstractEstimationContext;
import xtc.server.docStatInfo.Axis;
import xtc.server.docStatInfo.EstimationContext;

/**
 * Holds the occurrences reached by the current path step; cardinality and level set are both
 * derived from this list.
 */
public class LevelContext extends AbstractEstimationContext implements EstimationContext {
	public ArrayList<XTCoccurenceMap.Occurence> occurences = new ArrayList<XTCoccurenceMap.Occurence>();
	
	public Integer level = new Integer(0);
	
	public LevelContext(){
	}
	
	public LevelContext(int i, Axis axis, int targetVocID){
		super(i, axis, targetVocID);
	}
	
	public Double getCardinality(){
		Double card = 0.0;
		for (XTCoccurenceMap.Occurence o: occurences){
			card += o.card;
		}
		return card;
	}
	
	/**
	 * Returns each distinct level once, in first-seen order; an empty list makes the next child or
	 * descendant step yield nothing, except on the first step, which starts above the root.
	 */
	public ArrayList<Integer> getLevels(){
		ArrayList<Integer> levels = new ArrayList<Integer>();
		for (XTCoccurenceMap.Occurence o: occurences){
			if (!levels.contains(o.map.level)){
				levels.add(o.map.level);
			}
		}
		return levels;
	}
}
