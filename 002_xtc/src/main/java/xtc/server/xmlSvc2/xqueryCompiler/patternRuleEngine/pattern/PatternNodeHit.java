/*
 * Holds one pattern hit: a found matchable together with its id. Hits are ordered by id alone, so
 * a TreeSet of hits, as PatternNode keeps, iterates in id order and holds only one hit per id.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

public class PatternNodeHit  implements Comparable {
	private Matchable hitMatchable;
	private LightID  hitDeweyId;
		
	public PatternNodeHit( Matchable hitMatchable, LightID hitDeweyId) {
		this.hitMatchable = hitMatchable;
		this.hitDeweyId = hitDeweyId ;
	}

	/**
	 * A non-hit argument is printed to standard output and this hit ranks before it, instead of an
	 * exception being thrown.
	 */
	public int compareTo(Object o) {
		try {
			PatternNodeHit otherHit = (PatternNodeHit)o;
			return hitDeweyId.compareTo(otherHit.getHitDeweyId());
		} catch (ClassCastException e) {
			System.out.println("got wrong type " + o.getClass().getSimpleName());
			return -1;
		}
	}

	public LightID getHitDeweyId() {
		return hitDeweyId;
	}

	public int getHitLevel() {
		return hitDeweyId.getLevel();
	}

	public Matchable getHitMatchable() {
		return hitMatchable;
	}
	
	public String toString() {
		return hitMatchable.getClass().getSimpleName() + " " + hitDeweyId;
	}

}
