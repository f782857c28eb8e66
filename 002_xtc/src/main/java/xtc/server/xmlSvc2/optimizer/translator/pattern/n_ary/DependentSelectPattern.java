package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalInputBufferOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Matches any Select node. The n-ary, predicate and dependency conditions are checked inside
 * translate and isMatch, so a rejected plan simply returns without touching the translation stack.
 */
public final class DependentSelectPattern extends AbstractPattern {

	public DependentSelectPattern() {
		super.setParentNode(new PatternNode(Select.class));
	}

	@Override
	protected void translate(Plan plan, TranslationContext transCon,
			ArrayList<Plan> children) throws TranslationException {
		QgmExpression predicate;
		ArrayList rewriteTupleVariables;
		PalOperator[] mappingToRemap;
		Select tj;
		QgmProjectionSpecification proSpec;
		QgmSortingSpecification sortSpec;
		ArrayList tVars;

		try {

			if (!(plan instanceof Select)) {
				return; // not a Select
			}
			// Fewer than two tuple variables means there is no join, so this pattern leaves the
			// plan to other patterns.
			if (((Select) plan).getTupleVariables().size() <= 1) {
				return; // Select must be n-ary
			}
			if (((Select) plan).getPredicate() == null) {
				return; // predicate must exists
			}
			if (plan.isTranslated()) {
				return; // already translated
			}
			if (!isMatch((Select) plan)) {
				return;
			}

			// Determine which tuple variables in this tuple join can be
			// predefined.
			rewriteTupleVariables = TranslatorHelp
					.getRewriteableTupleVariables((Select) plan);
			predicate = ((Select) plan).getPredicate();

			// The rewriteable list is only a gate here. getPredefinedInputOperators computes its
			// own list later, from the TranslatorHelp variant.
			if ((rewriteTupleVariables == null) || (predicate == null)) {
				return;
			}

			tj = (Select) plan;

			// get the projection and sorting specifications
			sortSpec = null;
			proSpec = null;

			if (tj.getPredicate() != null) {
				predicate = tj.getPredicate();
			}

			if (tj.getSortingSpecification() != null) {
				sortSpec = tj.getSortingSpecification();
			}

			if (tj.getProjectionSpecification() != null) {
				proSpec = tj.getProjectionSpecification();
			}

			// get the list of tuple variables
			tVars = tj.getTupleVariables();

			PalAbstractOperator tupleSource = null;
			// sort-project
			boolean needGeneralIf = true;
			PalAbstractTupleGenerator eagerSelectTG = null;
			// The sort-project path is taken only when every tuple variable referenced by an
			// output expression also appears in the sorting specification. One missing reference
			// drops back to the later paths.
			if (sortSpec != null) {
				// proSpec is dereferenced without a null check, so this path assumes that every
				// Select with a sorting specification also has a projection specification.
				ArrayList<QgmExpression> outputExpressions = proSpec
						.getOutputExpressions();

				// make sure output operators include all necc tuple variable
				boolean isSortProject = true;
				ArrayList<QgmTupleVariable> outputTupleVariables = new ArrayList<QgmTupleVariable>();

				Iterator<QgmExpression> it = outputExpressions.iterator();

				while (it.hasNext()) {
					QgmExpression expr = it.next();

					ArrayList<QgmTupleVariableRef> tupleVariableRefs = expr
							.getTupleVariableRefs();

					// Iterate through tuple var refs
					for (QgmTupleVariableRef qgmTupleVariableRef : tupleVariableRefs) {
						if (sortSpec.containsTupVarRef(qgmTupleVariableRef) == false) {
							isSortProject = false;
							break;
						} else {
							QgmTupleVariable tempTupleVariable = qgmTupleVariableRef
									.getTupleVariable();

							outputTupleVariables.add(tempTupleVariable);
						}

					}
				}

				if (isSortProject) {
					needGeneralIf = false;

					// change quantifiers to "FOR" for all output tuples
					for (QgmTupleVariable tupVar : outputTupleVariables) {
						tupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
					}

					// transform the predicate and input operators
					PredefinedInputOperators predifinedInputOperators = getPredefinedInputOperators(
							transCon.getXQueryContext(), tj);

					eagerSelectTG = new PalEagerSelectTupleGenerator(transCon
							.getXQueryContext(), tVars,
							predifinedInputOperators.predefinedOperators,
							predifinedInputOperators.predefinedProjects);
					TranslatorHelp.hashTupleGenerator(transCon, tj,
							eagerSelectTG);
					tupleSource = eagerSelectTG;

					if ((predifinedInputOperators.modifiedPredicate != null)
							&& (tupleSource != null)) {
						// The modified predicate is the cloned predicate with its pushed-down
						// parts replaced by tuple variable references. It is evaluated above the
						// generator, not inside the inputs.
						tupleSource = new PalSelectOperator(transCon
								.getXQueryContext(),
								predifinedInputOperators.modifiedPredicate,
								tupleSource, eagerSelectTG, true, tVars);
					}

					tupleSource = new PalSortProjectOperator(transCon
							.getXQueryContext(), sortSpec, proSpec,
							tupleSource, eagerSelectTG, true);

				}
			}
			// if there is a for tuple, then you can make the tuple generator

			boolean flag = false;

			// skip first tuple
			for (int i = 1; i < tVars.size(); i++) {
				QgmTupleVariable tempTVar = (QgmTupleVariable) tVars.get(i);
				if (tempTVar.isFor()) {
					flag = true;
					break;
				}
			}

			// This path runs only when the sort-project path has not already built a tupleSource.
			if (flag && needGeneralIf) {

				needGeneralIf = false;
				eagerSelectTG = null;

				// transform the predicate and input operators
				PredefinedInputOperators predifinedInputOperators = getPredefinedInputOperators(
						transCon.getXQueryContext(), tj);

				eagerSelectTG = new PalEagerSelectTupleGenerator(transCon
						.getXQueryContext(), tVars,
						predifinedInputOperators.predefinedOperators,
						predifinedInputOperators.predefinedProjects);

				tupleSource = eagerSelectTG;

				TranslatorHelp.hashTupleGenerator(transCon, tj, eagerSelectTG);

				boolean isEager = true;

				if ((predifinedInputOperators.modifiedPredicate != null)
						&& (tupleSource != null)) {
					tupleSource = new PalSelectOperator(
							transCon.getXQueryContext(),
							predifinedInputOperators.modifiedPredicate,
							tupleSource, eagerSelectTG, isEager, tVars);
				}

				// projectOp
				if (proSpec != null) {
					tupleSource = new PalProjectOperator(transCon
							.getXQueryContext(), proSpec,	tupleSource, eagerSelectTG, isEager);
				}
			}// checking if the tuple here is FOR

			if (needGeneralIf) {
				PalAbstractTupleGenerator tupleGen = null;
				boolean isEager = false;
				PredefinedInputOperators predifinedInputOperators = null;

				// This branch is unreachable after the size check at the top of translate, which
				// rejects Selects with one or zero tuple variables.
				if (tVars.size() == 1) {
					// handle the select
					predifinedInputOperators = getPredefinedInputOperators(
							transCon.getXQueryContext(), tj);
					tupleGen = new PalEagerSelectTupleGenerator(transCon
							.getXQueryContext(), tVars,
							predifinedInputOperators.predefinedOperators,
							predifinedInputOperators.predefinedProjects);
					isEager = true;

					// register the tuple generator for this select
					TranslatorHelp.hashTupleGenerator(transCon, tj, tupleGen);

				} else {
					if (needGeneralIf && !tVars.isEmpty()) {
						// we have more than 1 tuple variable

						// transform the predicate and input operators
						predifinedInputOperators = getPredefinedInputOperators(
								transCon.getXQueryContext(), tj);

						tupleGen = new PalLazySelectTupleGenerator(transCon
								.getXQueryContext(), tVars,
								predifinedInputOperators.predefinedOperators,
								predifinedInputOperators.predefinedProjects);
						TranslatorHelp.hashTupleGenerator(transCon, tj,
								tupleGen);

					}
				}

				tupleSource = tupleGen;

				// predifinedInputOperators is null when tVars is empty. Reaching this point with
				// no tuple variables would throw a NullPointerException.
				if ((predifinedInputOperators.modifiedPredicate != null)
						&& (tupleSource != null)) {
					tupleSource = new PalSelectOperator(transCon
							.getXQueryContext(),
							predifinedInputOperators.modifiedPredicate,
							tupleSource, tupleGen, isEager, tVars);
				}

				if ((sortSpec != null) && (tupleSource != null)) {
					tupleSource = new PalSortProjectOperator(transCon
							.getXQueryContext(), sortSpec, proSpec,
							tupleSource, tupleGen, isEager);
				}

				else if (proSpec != null) {
					tupleSource = new PalProjectOperator(transCon
							.getXQueryContext(), proSpec, tupleSource,
							tupleGen, isEager);
				}

			}// end of general if
			/*== Projection and Sorting ===*/
			if (proSpec.getContextSize() || proSpec.getContextPosition()
					|| proSpec.getDistinctDocOrder()) {
				tupleSource = new PalDdoCpCsOperator(transCon
						.getXQueryContext(), proSpec, tupleSource);
			}
			if (proSpec.hasOutputOrdering()) {
				tupleSource = new PalTupleSortOperator(transCon
						.getXQueryContext(), tupleSource, proSpec
						.getOutputOrdering());
			}

			// add the input operators to the tuple generator
			if (tupleSource != null) {
				// One input operator is popped for each tuple variable. Because the loop fills the
				// array from the back, slot i holds the input of tuple variable i, since the last
				// input pushed is the first popped.
				mappingToRemap = new PalOperator[tVars.size()];

				// set the operator mappings from input to the tuple generator
				for (int i = mappingToRemap.length - 1; i >= 0; i--) {
					mappingToRemap[i] = transCon.pop();
				}

				// descend to the tuple generator
				PalAbstractOperator tupleSourceAbstractOp = tupleSource;

				// The chain of wrappers (project, select, sort and others) is followed down its
				// getInput links to the generator at the bottom. This cast assumes the innermost
				// operator is always a tuple generator.
				while (tupleSourceAbstractOp.getInput() != null) {
					tupleSourceAbstractOp = (PalAbstractOperator) tupleSourceAbstractOp
							.getInput();
				}
				((PalAbstractTupleGenerator) tupleSourceAbstractOp)
						.setInputOperators(mappingToRemap);

				// push the resulting operator onto the stack
				transCon.push(tupleSource);
				plan.setTranslated(true);
			}

			else {
				// Failing to build any tupleSource is reported as an XTCexception, which the catch
				// block below rewraps as a TranslationException.
				throw new XTCexception(
						"SelectTransformationPattern [transform] could not transform select");
			}

		} catch (XTCexception e) {
			throw new TranslationException(
					"Could not transform n-ary select operator", e);
		}

	}

	/**
	 * Check if this is an match
	 * 
	 * @param plan
	 *            select node
	 * @return true if this is a match, otherwise false
	 */
	private boolean isMatch(Select plan) {
		try {
			// we check:
			//  - there is at least one dependent tuple variable
			//  - the predicate is not null
			//  - the predicate references at least two tuple variables
			//  - there is at least one rewriteable tuple variable
			
			// (1) 
			boolean hasDependentTupleVariable = false;			
			// The loop does not stop early. The first dependent variable found already decides the
			// result.
			for (QgmTupleVariable tupleVariable : plan.getTupleVariables()) {
				if (tupleVariable.isDependent()) {
					hasDependentTupleVariable = true;
				}
			}			
			if (!hasDependentTupleVariable) {
				return false;
			}
				
			// (2)
			QgmExpression predicate = plan.getPredicate();
			if (predicate == null) {
				return false;
			}
			
			// (3)			
			ArrayList<QgmTupleVariableRef> refs = predicate.getTupleVariableRefs();
			// Distinct ids are counted rather than references, so two references to the same
			// variable count as one. For example, references to ids 3, 3 and 5 give a size of 2,
			// which passes.
			HashSet<Integer> refIds = new HashSet<Integer>();
			for (QgmTupleVariableRef ref : refs) {
				// Any XTCexception raised while checking is treated as "no match" instead of a
				// failure.
				refIds.add(ref.getTupleVariable().getId());
			}
			if (refIds.size() < 2) {
				return false;
			}
			
			// (4)
			ArrayList<QgmTupleVariable> refVariables = getRewriteableTupleVariables(plan);
			if (refVariables.size() == 0) {
				return false;
			}
			
		} catch (XTCexception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Generates predefined input operators. The input operators are generated
	 * using pushdown projects. Specifically, the select expression is pushed
	 * via a set of qgm projects into the input operators of the select.
	 * 
	 * @param xqueryCon
	 *            xquery context
	 * @param select
	 *            select whose predicate is pushed into the input operators
	 * @return predefined operators
	 * @throws XTCexception
	 *             translation failed
	 */
	public PredefinedInputOperators getPredefinedInputOperators(
			XTCxqueryContext xqueryCon, Select select) throws XTCexception {
		QgmExpression predicateClone;
		ArrayList<QgmTupleVariable> rewriteTupleVariables;
		QgmOperator lca;

		// clone predicate
		predicateClone = (QgmExpression) select.getPredicate().clone(
				new CloningContext(), true);
		
		// works on the clones
		PalOperator[] predefinedOperators = new PalOperator[select
				.getTupleVariables().size()];
		PalProjectOperator[] predefinedProjects = new PalProjectOperator[select
				.getTupleVariables().size()];

		// Determine which tuple variables in this tuple join can be predefined.
		rewriteTupleVariables = TranslatorHelp
				.getRewriteableTupleVariables(select);

		ArrayList<QgmTupleVariableRef> tupleVariableRefs = predicateClone
				.getTupleVariableRefs();

		ArrayList<HashSet<QgmOperator>> predicateAncestors = ExpressionPushDownPattern
				.getAncestorsAsHashSets(tupleVariableRefs);

		for (int k = 0; k < rewriteTupleVariables.size(); k++) {
			QgmTupleVariable tupVar = rewriteTupleVariables.get(k);

			// find the below lca operator
			lca = null;
			QgmTupleVariableRef tupVarRefToLca = null;
			// When several references point to the same variable, the last one found wins.
			// getRewriteableTupleVariables ensures there is exactly one such reference.
			for (int i = 0; i < tupleVariableRefs.size(); i++) {
				QgmTupleVariableRef qgmTupleVariableRef = tupleVariableRefs
						.get(i);

				if (qgmTupleVariableRef.getTupleVariable().getId() == tupVar
						.getId()) {

					// find the below lca qgm operator for the tuple variable
					QgmOperator qgmOperator = ExpressionPushDownPattern
							.findBelowLcaOperator(qgmTupleVariableRef, i,
									predicateAncestors, false);

					lca = qgmOperator;
					tupVarRefToLca = qgmTupleVariableRef;
				}

			}

			if (lca == null) {
				throw new XTCexception("No LCA operator found");
			}

			// The ancestor found below the lowest common ancestor must be a real subexpression. If
			// it were the reference itself, nothing would be pushed down.
			if (lca instanceof QgmTupleVariableRef) {
				throw new XTCexception(
						"LCA operator may not be a tuple variable reference");
			}

			// replace the lcaOp with a tuple var ref
			QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(
					(tupVarRefToLca).getTupleVariable(), tupVarRefToLca
							.getProjectionMask());
			// The subexpression is cut out of the predicate clone and replaced by a fresh
			// reference with the same projection mask. The predicate then reads the precomputed
			// value.
			lca.getParent().replaceChild(lca, tupVarRef);

			// instead of the predicate use a tuple access operator with
			// tupleAccessPosition 0 and the projectionMask using the
			// following call
			ArrayList<PalExpression> outputExpression = new ArrayList<PalExpression>();

			PalTupleAccessOperator palTAO = new PalTupleAccessOperator(
					xqueryCon, 0,
					(tupVarRefToLca)
							.getProjectionMask(), 0, null);

			tupVarRefToLca.getParent().replaceChild(
					(tupVarRefToLca), palTAO);

			int tupleSize = 1;

			QgmProjectionSpecification projectionSpec;
			projectionSpec = tupVar.getInput().getProjectionSpecification();
			if (projectionSpec != null) {
				// make the tuple size the "mask covering" tuple size, not the
				// "displayed" tuple size containing only the used parts
				tupleSize = projectionSpec.getTupleSize(true);
			}

			// construct the new output expressions
			for (int i = 0; i < tupleSize; i++) {
				if (i == (tupVarRefToLca)
						.getProjectionMask()) {
					outputExpression.add((PalExpression) lca);
				} else {
					outputExpression
							.add(new PalTupleAccessOperator(xqueryCon, 0, i, 0,
									null));
				}
			}

			// generate the project operator
			PalProjectOperator projectOp = new PalProjectOperator(xqueryCon,
					outputExpression, true);
			// Both arrays are indexed by input operator position. Variables that are not rewritten
			// leave null slots in them.
			predefinedProjects[tupVar.getInputOperatorPosition()] = projectOp;

			// generate the buffer operator
			PalInputBufferOperator bufferOp = new PalInputBufferOperator(
					xqueryCon, projectOp);

			predefinedOperators[tupVar.getInputOperatorPosition()] = bufferOp;
		}

		return new PredefinedInputOperators(predefinedOperators,
				predefinedProjects, predicateClone);
	}

	/**
	 * Returns a list of all tuple variables of this join operator, which can be
	 * safely rewritten.
	 * <p>
	 * Whereas a tuple variable does not need to be rewritten, if it is:
	 * <ul>
	 * <li>either use by the predicate and projspec or just by the predicate. In
	 * prior case, the tuple variable must be rewritten.
	 * <li>dependent on another tuple variable
	 * </ul>
	 * </p>
	 * 
	 * @return ArrayList<QgmTupleVariable> list of tuple variables that can be
	 *         safely rewritten
	 * @throws XTCexception
	 *             if the tuple variables could not be checked
	 */
	private ArrayList<QgmTupleVariable> getRewriteableTupleVariables(
			Select select) throws XTCexception {
		ArrayList<QgmTupleVariable> someTupleVariables = null;

		// create the return list
		someTupleVariables = new ArrayList<QgmTupleVariable>();

		// get the projection & sorting specifications
		QgmProjectionSpecification projectionSpecification = select
				.getProjectionSpecification();
		QgmSortingSpecification sortSpec = select.getSortingSpecification();

		// get the predicate
		QgmExpression predicate = select.getPredicate();

		// iterate through all tuple variables of this operator
		for (QgmTupleVariable tupVar : select.getTupleVariables()) {

			// check first if tuple variable is dependent
			if (!tupVar.isDependent() && tupVar.isFor()) {
				boolean canBeRewriten = true;

				// iterate through all tuple variable references of the
				// predicate
				for (QgmTupleVariableRef tupVarRef : predicate
						.getTupleVariableRefs()) {

					// check first if tuple variable is used in the projection
					// specification
					if (projectionSpecification.containsTupleVariable(
							tupVarRef.getTupleVariable().getId(), tupVarRef
									.getProjectionMask())) {
						canBeRewriten = false;
						break;
					}
					// check if a tuple variable is used in the sorting
					// specification

					if (sortSpec != null) {
						if (sortSpec.containsTupVarRef(tupVarRef)) {
							canBeRewriten = false;
							break;
						}
					}

					// check if tuple variable is dependent upon by another
					// tuple variable
					ArrayList<QgmOperator> correlationReferences = tupVar
							.getCorrelatedOperators();

					if (correlationReferences != null) {
						for (QgmOperator corrRef : correlationReferences) {

							if (corrRef instanceof QgmTupleVariableRef) {
								if (((QgmTupleVariableRef) corrRef).equals(
										tupVarRef.getTupleVariable().getId(),
										tupVarRef.getProjectionMask())) {
									canBeRewriten = false;
								}
							}
						}
					}
				}

				// check if the predicate contains exactly 1 tuple ref to this
				// tuple variable
				int tupleVariableRefs = 0;

				// iterate through all tuple variable references of the
				// predicate
				for (QgmTupleVariableRef tupVarRef : predicate
						.getTupleVariableRefs()) {
					// This compares object identity, unlike the id comparisons used elsewhere.
					if (tupVarRef.getTupleVariable() == tupVar) {
						tupleVariableRefs++;
					}
				}
				// Exactly one reference is required. With zero references there is nothing to
				// push, and with two or more the push-down could not pick a single subexpression.
				if (tupleVariableRefs != 1) {
					canBeRewriten = false;

				}

				if (canBeRewriten) {
					someTupleVariables.add(tupVar);
				}
			}

		} // parse each tupleVar to see if rewriteable

		return someTupleVariables;
	}

	/**
	 * This class is a data structure for the predefined input operators,
	 * containing the palOperators,the PalProjectOperators and the predicate
	 * executed on the predefined input operators
	 */
	private class PredefinedInputOperators {
		/**
		 * Predefined operators.
		 */
		PalOperator[] predefinedOperators;

		/**
		 * Predefined projects.
		 */
		PalProjectOperator[] predefinedProjects;

		/**
		 * Predicate which should be applied on the predefined operators.
		 */
		QgmExpression modifiedPredicate;

		/**
		 * Constructor.
		 * 
		 * @param predefinedOperators
		 *            predefined opeartors
		 * @param predefinedProjects
		 *            predefined projects
		 * @param modifiedPredicate
		 *            modified predicate
		 */
		public PredefinedInputOperators(PalOperator[] predefinedOperators,
				PalProjectOperator[] predefinedProjects,
				QgmExpression modifiedPredicate) {

			this.predefinedProjects = predefinedProjects;
			this.predefinedOperators = predefinedOperators;
			this.modifiedPredicate = modifiedPredicate;
		}

	}

}
