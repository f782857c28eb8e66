package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Translates a fused twig to a twig optimal operator.
 */
public class FusedTwigToTwigOptimalPattern extends AbstractPattern {

	/**
	 * Constructor.
	 */
	public FusedTwigToTwigOptimalPattern() {
		PatternNode patternNode;

		patternNode = new PatternNode(TwigJoin.class);
		// The second pattern child is an Access node. This is why translate reads
		// getChildren().get(1) as an Access when the join is in child context.
		patternNode.addChild(new PatternNode(Access.class, patternNode));
		super.setParentNode(patternNode);
	}

	/**
	 * @see AbstractPattern#translate(Plan,TranslationContext, ArrayList)
	 */
	@Override
	protected void translate(Plan plan, TranslationContext transCon,
			ArrayList<Plan> children) throws TranslationException {
		TwigJoin twigJoin;
		Stack<PalOperator> stack;
		TwigOptOperator twigOptOperator;
		DocumentRootNodeCursor documentRootNodeCursor;
		NodeTest nodeTest;
		twigJoin = (TwigJoin) plan;

		// check matching pattern

		if (twigJoin.isTranslated()) {
			return; // already translated
		}

		// if this is a htj then move on
		if (twigJoin.getHtjSpec() != null) {
			return; // can not optimize against a twig
		}

		// the TwigJoin must be mappable to a TwigOptimal Operator
		if (twigJoin.getImplementation().getOperatorType() != PhysicalOperator.TwigOptimal) {
			return; // not the correct operator
		}

		// check if stack has all necessary operators, now they are all pushed
		// down
		// thats like a regular twig join
		if (transCon.getSize() < twigJoin.getChildren().size()) {
			return; // not enough operators on stack
		}

		// get operators for the regid mapping from the stack
		stack = new Stack<PalOperator>();

		// Reversing the operators through a local stack puts the first-pushed child on top. Each
		// tuple variable then receives its operator in push order.
		for (int i = 0; i < twigJoin.getChildren().size(); i++) {
			stack.push(transCon.pop());
		}

		try {

			ArrayList<QgmTupleVariable> tupleVariables2 = twigJoin
					.getTupleVariables();

			// create a twig optimalOperator
			twigOptOperator = new TwigOptOperator(transCon.getXQueryContext(),
					tupleVariables2, twigJoin.getTwigRoot());

			int i = 0;

			for (QgmTupleVariable tupleVariable : twigJoin.getTupleVariables()) {
				// same order of mapping as the pop order
				twigOptOperator.setInputOperator(tupleVariable, stack
						.pop());
				i++;
			}

			// construct a document root cursor and set it on the twig root
			if (twigJoin.isChildContext()) {
				nodeTest = ((Access) twigJoin.getChildren().get(1))
						.getNodeTest();
				documentRootNodeCursor = new DocumentRootNodeCursor(transCon
						.getXQueryContext(), twigJoin.getLocator(), nodeTest);

				twigOptOperator.getTwigRootNode().setCursor(
						documentRootNodeCursor);

			}

			QgmProjectionSpecification locProjSpec = twigJoin
					.getProjectionSpecification();

			PalProjectOperator proOp = new PalProjectOperator(transCon
					.getXQueryContext(), locProjSpec, twigOptOperator,
					twigOptOperator, true);

			// This cast assumes the first projected expression is a tuple access. With a single
			// projection, position 0 is read directly with no tuple table.
			PalTupleAccessOperator pTA = (PalTupleAccessOperator) proOp
					.getExpressions().get(0);

			// if there is only one projection, there is no need for a tuple
			// table
			if (proOp.getExpressions().size() == 1) {
				pTA.setTupleAccessPosition(0);
			}

			
			// use ids from the pal generator
			
			for(AbstractTwigOptNode tON: twigOptOperator.getPathTwigNodes()){
				// Twig nodes are renumbered from the query context's pal id sequence so that their
				// ids do not collide with other pal operators.
				tON.setId(transCon.getXQueryContext().getPalId());
			}

			// Context size or position requires the wrapper operator. Distinct document order
			// alone does not trigger it here, unlike in the Select translation.
			if (locProjSpec.getContextSize() || locProjSpec.getContextPosition()) {
				PalDdoCpCsOperator cp = new PalDdoCpCsOperator(transCon
						.getXQueryContext(), locProjSpec, proOp);
				transCon.push(cp);
			} else {
				transCon.push(proOp);
			}

		} catch (XTCexception e) {
			throw new TranslationException("Could not map a TwigJoin plan "
					+ "onto a TwigOptimal operator", e);
		}

	}

	/**
	 * Construct a pal twig from a htj node.
	 * 
	 * @param context
	 *            xquery context
	 * @param htjNode
	 *            htj node
	 * @param palParent
	 *            parent of this htj node
	 * @throws XTCexception
	 *             twig construction failed
	 */
	public void constructPalTwig(XTCxqueryContext context, QgmHtjNode htjNode,
			TwigOptNode palParent) throws XTCexception {

		TwigOptNode palOrNode = null;
		ArrayList<QgmHtjNode> children;
		TwigOptNode savedParent;
		TwigOptNode palNode;

		// get all children of this node
		children = htjNode.getHtjChildren();
		savedParent = palParent;

		// check if this node has more than one child and if all children are
		// required.
		// in this case create an implicit AND node that joins all nodes
		// together
		if (htjNode.isPathNode() && (children.size() > 1)
				&& !htjNode.allPathChildrenOptional()) {
			palParent = TwigOptNode.createAndNode(context, palParent);
		}

		for (QgmHtjNode htjChildNode : children) {
			palNode = null;

			if (htjChildNode.isPathNode()) {

				// check if this node is optional
				if (htjChildNode.isOptional()) {
					// if we have not created an outer or node for this child,
					// node, do so
					if (palOrNode == null) {
						palOrNode = TwigOptNode.createOuterOrNode(context,
								palParent);
					}

					// generate a twig node with the or node as the parent
					palNode = htjChildNode.generatePalNode(context, palOrNode);
				} else {
					// generate the twig node with the parent parameter as the
					// parent.
					palNode = htjChildNode.generatePalNode(context, palParent);
				}

				// now process the twig node
				constructPalTwig(context, htjChildNode, palNode);
			} else if (htjChildNode.isOrNode()) {
				// this is an "or" node, so generate an or node as the parent
				palNode = TwigOptNode.createOrNode(context, palParent);

				// process the or node
				constructPalTwig(context, htjChildNode, palNode);
			} else if (htjChildNode.isAndNode()) {
				// this is an "and" node, so generate an and node as the parent
				palNode = TwigOptNode.createAndNode(context, palParent);

				// process the and node
				constructPalTwig(context, htjChildNode, palNode);
			} else {
				throw new XTCexception("Unknown node type");
			}

		}

		// Output modifiers are applied to the original parent, not to an AND node that may have
		// replaced palParent above.
		integrateOutputModifiers(context, htjNode, savedParent);
	}

	/**
	 * Integrates output modifiers with a pal node. Sets all required settings
	 * of an pal twig node.
	 * 
	 * @param context
	 *            xquery context
	 * @param htjNode
	 *            htj node
	 * @param palNode
	 *            pal twig node
	 * @throws XTCexception
	 *             could not set settings
	 */
	private void integrateOutputModifiers(XTCxqueryContext context,
			QgmHtjNode htjNode, TwigOptNode palNode) throws XTCexception {
		PalExpression palExpression;
		PalTupleAccessOperator prjTupleAccess;

		// set output expressions
		if (htjNode.hasOutputExpression()) {
			palExpression = htjNode.getOutputExpression().transform(context,
					htjNode);
			palNode.setOutputExpression(palExpression);
		}

		// output filters
		if (htjNode.hasOutputFilter()) {

			// for all output filters
			for (QgmExpression filter : htjNode.getOutputFilters()) {

				// transform the filter and set the filter
				palExpression = filter.transform(context, htjNode);
				palNode.addOutputFilter(palExpression);

				// get the tuple position from the filter, to be able to project
				// on this output
				prjTupleAccess = ((filter
						.getTupleVariableRefs().get(0))).getTupleAccessOperator(
						context, htjNode);
				palNode.projectOn(prjTupleAccess
						.getTupleAccessPosition());

			}

		}

		// handle the getLast
		if (htjNode.hasLast()) {
			ArrayList<QgmTupleVariableRef> getLasts;
			ArrayList<PalTupleAccessOperator> getLastsAccesses;

			// get all getLasts
			getLasts = htjNode.getGetLastFrom();
			getLastsAccesses = new ArrayList<PalTupleAccessOperator>(getLasts
					.size());

			// transform them to pal tuple accesses and set them to the twig
			// input operator
			for (QgmTupleVariableRef varRef : getLasts) {
				prjTupleAccess = varRef.getTupleAccessOperator(context, htjNode);
				getLastsAccesses.add(prjTupleAccess);

				// add a projection for the getlast
				palNode.projectOn(prjTupleAccess.getTupleAccessPosition());

			}

			palNode.setGetLastFrom(getLastsAccesses);
		}
	}

}
