/*
 * Folds automatically generated PATH and CAS index definitions into other generated definitions of
 * the same type and ID whose first path matches theirs, then drops the definitions that no longer
 * have query usage. The caller passes in a definition list, which the class holds and edits in
 * place. calculate() runs generalizePathExpressions(), then calcBenefit() and calcCost().
 * generalizePathExpressions() compares each pair of definitions step by step through contains()
 * and matches(). matches() checks axis compatibility against the static AXIS_WITH_MATCH_AXES
 * table. Afterwards getIndexDefinitions() hands back the same, now reduced, list.
 */
package xtc.server.autoIndex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

public class AutoIndexCostBenefitCalc
{	
	/**
	 * Strength stored with a same-axis match in the match table; matches() only checks whether an
	 * entry exists and does not read this value.
	 */
	public static final int SAME_2_SAME_STRENGTH = 100;
	public static final int CHILD_2_DESCENDANT = 20;
	public static final int ATTRIBUTE_2_DESCENDANT = 20;
	
	//////////////////////////////////////////////////////////////////////
	// The Indexable Pattern List(IPL)
	//////////////////////////////////////////////////////////////////////
	private List<SingleIdxDefinition> idxDefs;
	
	//////////////////////////////////////////////////////////////////////
	// Normalization parameters
	//////////////////////////////////////////////////////////////////////
	private static final Map<SpeAxes, List<MatchedAxis>> AXIS_WITH_MATCH_AXES;
	
	//////////////////////////////////////////////////////////////////////
	// Static initialization
	//////////////////////////////////////////////////////////////////////
	
	static
	{
		// Each key axis lists the axes it matches. CHILD matches CHILD and DESCENDANT, DESCENDANT
		// matches only DESCENDANT, and ATTRIBUTE matches only DESCENDANT. Any axis missing as a
		// key matches only itself.
		Map<SpeAxes, List<MatchedAxis>> aAxisWithMatchAxes = new HashMap<SpeAxes, List<MatchedAxis>>();
		
		aAxisWithMatchAxes.put
		(
			SpeAxes.CHILD,
			Arrays.asList
			(
				new MatchedAxis(SAME_2_SAME_STRENGTH, SpeAxes.CHILD),
				new MatchedAxis(CHILD_2_DESCENDANT, SpeAxes.DESCENDANT)
			) 
		);
		
		aAxisWithMatchAxes.put
		(
			SpeAxes.DESCENDANT,
			Arrays.asList
			(
				new MatchedAxis(SAME_2_SAME_STRENGTH, SpeAxes.DESCENDANT)
			) 
		);
		
		aAxisWithMatchAxes.put
		(
			SpeAxes.ATTRIBUTE,
			Arrays.asList
			(
				new MatchedAxis(ATTRIBUTE_2_DESCENDANT, SpeAxes.DESCENDANT)
			) 
		);
		
		AXIS_WITH_MATCH_AXES = aAxisWithMatchAxes;
	}
	
	/**
	 * Keeps the caller's list by reference, so calculate() changes that same list, and the list
	 * must support element removal.
	 */
	public AutoIndexCostBenefitCalc(List<SingleIdxDefinition> theIdxDefs) throws XTCexception
	{
		this.idxDefs = theIdxDefs;
	}
	
	/**
	 * The order matters: definitions must be merged and pruned before benefit and cost are worked
	 * out for what remains.
	 */
	public void calculate()
	{
		generalizePathExpressions();
		calcBenefit();
		calcCost();
	}
	
	private void calcBenefit()
	{
	}
	
	private void calcCost()
	{
	}
	
	public List<SingleIdxDefinition> getIndexDefinitions()
	{
		return this.idxDefs;
	}
	
	// removes auto generated indexes whose usage was moved to a containing index
	private static void removeContained(List<SingleIdxDefinition> theIdxDefs)
	{
		// Uses Iterator.remove so elements can be dropped while walking the list without skipping
		// any entries.
		for (Iterator<SingleIdxDefinition> iterator = theIdxDefs.iterator(); iterator.hasNext(); )
		{			
			SingleIdxDefinition idxDefinition = iterator.next();
			
			// Removes every generated definition whose QGM usage is zero, including one that was
			// already zero before merging, not only the ones absorbed in this pass. Manually
			// created definitions are never removed here.
			if (idxDefinition.isAutoGen() && idxDefinition.getAutoStat().getQgmUsage() == 0)
			{
				iterator.remove();
			}
		}
	}
	
	/**
	 * Only PATH and CAS definitions take part in path generalization; every other index type
	 * returns false.
	 */
	private static boolean indexTypetoCheck(IndexBuilder.TYPE theType)
	{
		if (theType == IndexBuilder.TYPE.PATH)
		{
			return true;
		}
		
		if (theType == IndexBuilder.TYPE.CAS)
		{
			return true;
		}
		
		return false;
	}
	
	private void generalizePathExpressions()
	{
		
		// @todo we have to care about the path statistics 
		// remove contained indexes
		for (int i = 0; i < this.idxDefs.size(); ++i)
		{
			SingleIdxDefinition idxDefintion = this.idxDefs.get(i);
			
			// The outer definition i is the candidate container, and each other generated
			// definition j is tested against it.
			if (idxDefintion.isAutoGen() && indexTypetoCheck(idxDefintion.getType()))
			{
				for (int j = 0; j < this.idxDefs.size(); ++j)
				{
					SingleIdxDefinition idxDefintion2 = this.idxDefs.get(j);
					
					if (i != j && idxDefintion2.isAutoGen())
					{
						// A pair qualifies only if both have the same integer ID and the same
						// type, and that type is PATH or CAS.
						if 
						(
							idxDefintion.getIDasInt() == idxDefintion2.getIDasInt() &&
							indexTypetoCheck(idxDefintion2.getType()) &&
							idxDefintion.getType() == idxDefintion2.getType()
						)
						{
							// Only the first path of each definition is compared. An empty path
							// list would throw IndexOutOfBoundsException here.
							List<Step> aSteps = idxDefintion.getPaths().get(0).getSteps();
							
							List<Step> aSteps2 = idxDefintion2.getPaths().get(0).getSteps();
							
							Iterator<Step> iterator2 = aSteps2.iterator();

							// The loop has no exit condition, so it ends only through one of the
							// two breaks. Each contains() call moves both iterators forward.
							for (Iterator<Step> iterator = aSteps.iterator(); ; iterator.hasNext())
							{
								// Example: i has steps [CHILD a] and j has [CHILD a, CHILD b]. The
								// first pair matches and i's iterator runs out, so contains
								// returns true. i then gains j's usage, and j drops to zero.
								if (contains(iterator, iterator2))
								{
									// add the values to the new one 
									idxDefintion.getAutoStat().
										setQgmUsage 
										(
											idxDefintion.getAutoStat().getQgmUsage() + 
											idxDefintion2.getAutoStat().getQgmUsage()
										);
									
									// we don't have to keep this index
									idxDefintion2.getAutoStat().setQgmUsage(0);
									
									// Setting j's usage to zero marks it for removeContained() at
									// the end of this method.
									break;
								}
								
								// Stops once either path has no steps left to compare.
								if (!iterator.hasNext() || !iterator2.hasNext())
								{
									break;
								}
								
							}
						}
					}
				}
			}
		}
		
		removeContained(this.idxDefs);
	}
	
	/**
	 * Returns true when the axes are identical, or when both are table keys and theAxis2 appears
	 * in theAxis1's list. For example, (CHILD, DESCENDANT) is true but (DESCENDANT, CHILD) is
	 * false.
	 */
	private static boolean matches(SpeAxes theAxis1, SpeAxes theAxis2)
	{
		if (theAxis1 == theAxis2)
		{
			return true;
		}
		
		if (AXIS_WITH_MATCH_AXES.containsKey(theAxis1) && AXIS_WITH_MATCH_AXES.containsKey(theAxis2))
		{
			for (MatchedAxis matchedAxis : AXIS_WITH_MATCH_AXES.get(theAxis1))
			{
				if (matchedAxis.getAxis() == theAxis2)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static boolean contains(Iterator<Step> iterator1, Iterator<Step> iterator2)
	{				
		// When the first path's steps run out, every one of them has matched a leading step of the
		// second path, so the first contains the second.
		if (!iterator1.hasNext())
		{
			return true;
		}
		
		// The second path is shorter than the first, so it cannot be covered.
		if (!iterator2.hasNext())
		{
			return false;
		}

		Step step1 = iterator1.next();
		Step step2 = iterator2.next();
		
		if (!matches(step1.getAxis(), step2.getAxis()))
		{
			return false;
		}
		
		// Names are compared only when step2 is on the CHILD or ATTRIBUTE axis. In that case the
		// names must be equal, or step1 must be the wildcard "*". On any other axis of step2, the
		// match moves on to the remaining steps.
		if ((step2.getAxis() != SpeAxes.CHILD && step2.getAxis() != SpeAxes.ATTRIBUTE)
			|| step1.getElementName().equals("*")
			|| step2.getElementName().equals(step1.getElementName()))
		{
			// the remaining steps decide
			return contains(iterator1, iterator2);
		}

		return false;
	}
}
