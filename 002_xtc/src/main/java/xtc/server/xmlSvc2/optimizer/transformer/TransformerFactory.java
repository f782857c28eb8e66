/*
 * Builds the transformer that the optimizer configuration asks for and fills it with the rewrite
 * rules listed there. The transformer type is read first and picks one of three implementations;
 * only the bottom-up one is handed the shared qList stack. registerTransformations then walks the
 * rules in order and registers one new transformation instance per rule, choosing the bottom-up or
 * top-down variant only for structural join associativity. Errors in reading the type or a rule
 * are printed and do not stop the method.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.RewriteRuleConfig;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedTransformationTypeException;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedTransformerTypeException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinAssociativityBottomUp;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinAssociativityTopDown;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinCascadeToIndexAccess;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.JoinFusion;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.SimpleSelectAsociativityBottomUp;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.SimpleSelectCommutativityBottomUp;

/**
 * Transformer Factory
 */
public final class TransformerFactory
{	
	/**
	 * Creates new instance of the transformer defined in the configuration 
	 * file.
	 * 
	 * @param config OptimizerConfig
	 * @param qList Stack<ArrayList<Plan>>
	 * @return Transformer, or null if the transformer type is unknown
	 */
	public static Transformer newInstance(OptimizerConfig config, Stack<ArrayList<Plan>> qList)
	{
		// Stays null when the type cannot be read or matches no branch, so callers must handle a
		// null transformer.
		Transformer transformer = null;
		
		ArrayList<RewriteRuleConfig> rewriteRules = config.getRewriteRules();
		
		TransformerType transformerType = null;
		// The exception is printed and not rethrown; transformerType stays null, so no branch
		// below matches and null is returned.
		try
		{
			transformerType = config.getTransformerType();
		}
		catch (UnsupportedTransformerTypeException e)
		{
			e.printStackTrace();
		}
		
		// create the transformer according to type
		if (transformerType == TransformerType.BOTTOM_UP)
		{
			// Only this branch passes true, which selects JoinAssociativityBottomUp for the
			// associativity rule.
			transformer = new BottomUpTransformer(qList);
			registerTransformations(rewriteRules, transformer, true);
		}
		else
		{
			if (transformerType == TransformerType.RANDOM_TOP_DOWN)
			{
				transformer = new RandomTopDownTransformer();
				registerTransformations(rewriteRules, transformer, false);
			}
			else if (transformerType == TransformerType.LINEAR_TOP_DOWN)
			{
				transformer = new LinearTopDownTransformer();
				registerTransformations(rewriteRules, transformer, false);
			}	
		}
		
		return transformer;
	}


	/**
	 * Registers transformation in the transformer.
	 * 
	 * @param rewriteRules ArrayList<RewriteRuleConfig>
	 * @param transformer Transformer
	 * @param bottomUp whether the bottom-up variants of the transformations are registered
	 */
	private static void registerTransformations(
			ArrayList<RewriteRuleConfig> rewriteRules, Transformer transformer, boolean bottomUp)
	{
		// Rules are registered in configuration order, and each listed rule creates a new
		// instance, so a rule that appears twice is registered twice.
		for (RewriteRuleConfig rule : rewriteRules)
		{
			try
			{
				// If getType throws, only this rule is skipped; the catch sits inside the loop, so
				// the remaining rules are still registered.
				switch (rule.getType())
				{
					case SJOIN_ASSOCIATIVITY:
						// Only structural join associativity has direction variants; the cascade,
						// fusion and value join rules register the same class for every
						// transformer type.
						if (bottomUp)
						{
							transformer.register(new JoinAssociativityBottomUp());
						}
						else
						{
							transformer.register(new JoinAssociativityTopDown());
						}
						
						break;
					case SJOIN_CASCADE_TO_INDEX_ACCESS:
						transformer.register(new JoinCascadeToIndexAccess());
						break;
					case SJOIN_FUSION:
						transformer.register(new JoinFusion());
						break;
					case VJOIN_ASSOCIATIVITY:
						transformer.register(new SimpleSelectAsociativityBottomUp());
						break;
					case VJOIN_COMMUNITATIVITY:
						transformer.register(new SimpleSelectCommutativityBottomUp());
						break;
					// Any other rule type registers nothing.
					default:
						break;
				}
			}
			catch (UnsupportedTransformationTypeException e)
			{
				e.printStackTrace();
			}
			
		}
		
	}
}
