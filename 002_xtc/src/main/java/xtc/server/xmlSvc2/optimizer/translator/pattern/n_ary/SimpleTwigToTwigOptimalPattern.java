/*
 * Translates a TwigJoin plan whose implementation is TwigOptimal into a TwigOptOperator over a
 * tree of TwigOptNode objects built from the plan's HTJ specification. translate builds the root
 * node and hands it to constructPalTwig, which walks the QGM twig nodes recursively and attaches
 * path, AND, OR and outer-OR nodes. integrateOutputModifiers copies output expressions, filters
 * and last references onto each built node. The child operators already on the translation context
 * become the twig operator's inputs, and the result is wrapped in a projection, plus a DdoCpCs
 * step when context size or position is needed, before being pushed back.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SimpleTwigToTwigOptimalPattern extends AbstractPattern {
	
	/**
	 * Pattern is
	 * TwigJoin(optimal)(Access (for each child))
	 */
	public SimpleTwigToTwigOptimalPattern()
	{
		PatternNode twig = new PatternNode(TwigJoin.class);
		// Matches a TwigJoin with an Access child.
		twig.addChild(new PatternNode(Access.class, twig));
		super.setParentNode(twig);
	}
	
	protected void translate(Plan plan, TranslationContext translationContext, ArrayList<Plan> targets) throws TranslationException
	{
		TwigJoin twigJoin = (TwigJoin) plan;
		
		//check if twig was already translated
		if (twigJoin.isTranslated() 
				|| twigJoin.getHtjSpec() == null ){
			return;
		}
		//else translate to TwigOptOperator

		//check if twig is applicable
		if(twigJoin.getImplementation().getOperatorType() != PhysicalOperator.TwigOptimal 
				||  translationContext.getSize() < twigJoin.getChildren().size()) {
			return;
		}
		
		try 
		{
			
			QgmProjectionSpecification projection = twigJoin.getProjectionSpecification();
			QgmExpression predicates = twigJoin.getPredicate();
			
			//-----------------------------------------------------
			//retrieve the information from the plan
			
			QgmHtjSpecification htjSpec = twigJoin.getHtjSpec();
			ArrayList<QgmTupleVariable> tupleVariables = twigJoin.getTupleVariables();

			
			//get documentroot to datalocator
			QgmHtjNode qgmHtjRoot = htjSpec.getRootNode();
			DocumentRootNodeCursor p_rootNodeCursor = null;
			Stack<PalOperator> lastLocators = new Stack<PalOperator>();
			QgmOperator operator = qgmHtjRoot.getInput();
			
			// When the root reads a whole document, that root is dropped and its first HTJ child
			// becomes the root. A document-root cursor is built only when that child is reached by
			// a child step; otherwise the cursor stays null.
			if ((operator instanceof QgmAccessOp) && 
					   	((QgmAccessOp) operator).isDocumentAccess()){
				// skip the document access node and start at its first child
				qgmHtjRoot = qgmHtjRoot.getHtjChildren().get(0);
				Locator locator = ((QgmAccessOp)qgmHtjRoot.getInput()).getLocator();
				if (qgmHtjRoot.getAxis() == XTCxqueryAxisStep.CHILD_STEP){
					final NodeTest nodeTest = ((QgmAccessOp)qgmHtjRoot.getInput()).getNodeTest();
					p_rootNodeCursor = new DocumentRootNodeCursor(translationContext.getXQueryContext(), locator, nodeTest);
				}
			}
			
			// The root path node always uses the descendant axis, with the id, nesting, tuple size
			// and output priority of the root, which may be the replaced one.
			TwigOptNode twigOptNode = TwigOptNode.createPathNode(translationContext.getXQueryContext(), 
					qgmHtjRoot.getTupleVariable().getId(), XTCxqueryAxisStep.DESCENDANT_STEP, qgmHtjRoot.isNested(),
					qgmHtjRoot.getTupleSize(), qgmHtjRoot.getOutputPriority(), null, p_rootNodeCursor);
			
			//apply the output modifiers to the root node
			integrateOutputModifiers(translationContext.getXQueryContext(), qgmHtjRoot, twigOptNode);
			
			//recursively create the tree
			constructPalTwig(translationContext.getXQueryContext(), qgmHtjRoot, twigOptNode);

			//-----------------------------------------------------
			// Create the TwigOperator
			TwigOptOperator twigOpt;
			
			twigOpt = new TwigOptOperator(translationContext.getXQueryContext(), tupleVariables, twigOptNode);

			

			// Setting inputs to the TwigOperator
			for (int i = 0; i < twigJoin.getChildren().size(); i++)
			{
				lastLocators.push(translationContext.pop());
			}
 			int j = 0;
			for (QgmTupleVariable var : twigJoin.getTupleVariables())
			{
				twigOpt.setInputOperator(var, lastLocators.pop());
				j++;
			}
			

				// The projection resolves tuple access against the root HTJ node, which may be the
				// replaced one.
				PalAbstractOperator currOperator = new PalProjectOperator(translationContext.getXQueryContext(), projection, twigOpt, qgmHtjRoot);
				
				if (projection.getContextSize() || projection.getContextPosition()) {
					currOperator = new PalDdoCpCsOperator(translationContext.getXQueryContext(), projection, currOperator);
				}


				translationContext.push(currOperator);

		} catch (XTCexception e) {
			throw new TranslationException("Could not translate simple twig operator");
		}	
	}
	
	/**
	 * Creates the PAL Tree for QGM HTJ
	 * @param context
	 * @param qgmRoot
	 * @param palRoot
	 * @throws XTCexception
	 */
	public void constructPalTwig(XTCxqueryContext context,
			QgmHtjNode qgmRoot,
			TwigOptNode palRoot)
	throws XTCexception{
		
		ArrayList<QgmHtjNode> children = qgmRoot.getHtjChildren();
		TwigOptNode palNode = palRoot;
		TwigOptNode p_orNode = null;
		
		// An AND node is inserted below palRoot only for a path node with more than one child when
		// at least one path child is required; the children then attach to that AND node.
		if (qgmRoot.isPathNode() && children.size() > 1 && !qgmRoot.allPathChildrenOptional()){
			palNode = TwigOptNode.createAndNode(context, palRoot);
		}
		TwigOptNode p_node;
		// For children [x required, y optional, z optional], x attaches to the AND node, and y and
		// z share one outer-OR node created on the first optional child. With only y and z, no AND
		// node is made and the outer-OR sits directly under palRoot.
		for (QgmHtjNode child : children) {
			p_node = null;
			
			// A path child gets its node from generatePalNode and is expanded below it. OR and AND
			// children instead create a matching node under palNode and recurse into it, and any
			// other kind fails.
			if (child.isPathNode()) {
				if (child.isOptional()){
					if (p_orNode == null){
						p_orNode = TwigOptNode.createOuterOrNode(context, palNode);
					}
					p_node = child.generatePalNode(context, p_orNode);
				}
				else {
					p_node = child.generatePalNode(context, palNode);
				}
				//recursive call the child Path Nodes
				constructPalTwig(context, child, p_node);
			}
			else if (child.isOrNode()){
				//recursive call
			 	constructPalTwig(context, child, TwigOptNode.createOrNode(context, palNode));
			}
			else if (child.isAndNode()){
				//recursive call
			 	constructPalTwig(context, child, TwigOptNode.createAndNode(context, palNode));
			}
			else {
				throw new XTCexception("Unknown node type");
			}
		}
		// Modifiers are applied to palRoot only after all of its children are attached.
		integrateOutputModifiers(context, qgmRoot, palRoot);
	}
	
	private void integrateOutputModifiers(XTCxqueryContext context,
			QgmHtjNode qgmRoot,
			TwigOptNode palRoot)
	throws XTCexception {


		//any output modifiers
		if (qgmRoot.hasOutputExpression()) {
			palRoot.setOutputExpression(qgmRoot.getOutputExpression().transform(context, qgmRoot));
		}
		
		if (qgmRoot.hasOutputFilter()) {
			PalTupleAccessOperator accessOp;
			// Each filter is added in transformed form, and the node also projects on the tuple
			// position of the filter's first tuple variable reference, so every filter needs at
			// least one reference.
			for (QgmExpression expression: qgmRoot.getOutputFilters()) {
				palRoot.addOutputFilter(expression.transform(context, qgmRoot));
				QgmTupleVariableRef ref = expression.getTupleVariableRefs().get(0);
				accessOp = ref.getTupleAccessOperator(context, qgmRoot);
				palRoot.projectOn(accessOp.getTupleAccessPosition());
			}
		}
		
		//last
		if (qgmRoot.hasLast()) {
			// One access operator is collected per listed reference, in order, and each one's
			// position is added to the node's projection before the list is installed.
			ArrayList p_opList = new ArrayList<PalTupleAccessOperator>(qgmRoot.getGetLastFrom().size());
			PalTupleAccessOperator accessOp;
			for (QgmTupleVariableRef ref : qgmRoot.getGetLastFrom()) {
				accessOp = ref.getTupleAccessOperator(context, qgmRoot);
				p_opList.add(accessOp);
				palRoot.projectOn(accessOp.getTupleAccessPosition());
			}
			palRoot.setGetLastFrom(p_opList);
		}		
	}
}
