/*
 * Orders patterns by ascending priority and puts unprioritized ones, marked -1, after every
 * prioritized one; for example, priorities 3, -1, 1 sort as 1, 3, -1.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.Comparator;

/**
 * Compares patterns by priority; patterns without priority (-1) come last.
 */
public class PatternComparator implements Comparator<Pattern> {

	public int compare(Pattern p1, Pattern p2) {
		int p1Prio = p1.getPriority();
		int p2Prio = p2.getPriority();
		
		if(p1Prio == -1 && p2Prio == -1) {
			return 0;
		} else if (p1Prio == -1) {
			return 1;
		} else if (p2Prio == -1) {
			return -1;
		} else {
			if (p1Prio < p2Prio) {
				return -1;
			} else if (p1Prio > p2Prio) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
