package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmTupleBuilderExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmReverseOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

/**
 * Discovery Pattern for the HTJ operator. This Pattern is responsible for the
 * discovery and construction of HTJ operators, including optional edges, on a
 * QGM plan.
 */
public class HtjDiscoveryPatternOptEdges extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}

	public HtjDiscoveryPatternOptEdges(QgmTranslationContext translationContext) {
		super(translationContext);

		// specify patternroot node
		ProgrammedMatcher matcher = new ProgrammedMatcher() {

			@Override
			public boolean match(PatternNodeHit nodeHit) throws XTCexception {
				// The pattern root is declared as a QgmStructuralJoinOp with one to one hit, so
				// this cast holds.
				QgmStructuralJoinOp node = (QgmStructuralJoinOp) nodeHit.getHitMatchable();

				if (node.isHtjConsumed()) {
					return false;
				}

				if (!checkStructuralJoinOp(node)) {
					return false;
				}

				// check inputs
				QgmTupleVariable inputRight = node.getTupleVariables().get(1);
				QgmTupleVariable inputLeft = node.getTupleVariables().get(0);
				if (!checkInput(inputRight) || !checkInput(inputLeft)) {
					return false;
				}

				// check the containing tuple variable
				QgmTupleVariable containingTupleVariable = node.getContainingTupleVariable();
				if (containingTupleVariable == null) {
					return false;
				}

				QgmOperator housingOperatorPar = containingTupleVariable.getHousingOperator();
				if (housingOperatorPar instanceof QgmMergeOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmUnnestOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmGroupByOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmSetOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmHtjOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmReverseOp) {
					return false;
				} else if (housingOperatorPar instanceof QgmStructuralJoinOp) {
					if (!checkStructuralJoinOp((QgmStructuralJoinOp) housingOperatorPar)) {
						return false;
					}
				} else if (housingOperatorPar instanceof QgmSelectOp) {
					// Always true here, since structural joins were handled in the branch above,
					// so any other select op rejects the match.
					if (!(housingOperatorPar instanceof QgmStructuralJoinOp)) {
						return false;
					}
				} else if (housingOperatorPar instanceof QgmSplitOp) {
					// disallow let and proj split operators
					QgmSplitOp.SplitMode splitMode = ((QgmSplitOp) housingOperatorPar).getSplitMode();
					if (splitMode == QgmSplitOp.SplitMode.LET || splitMode == QgmSplitOp.SplitMode.PROJ) {
						return false;
					}
				}

				return true;
			}

			/**
			 * Checks input tuple variables of HTJ candidate nodes and returns
			 * true if its eligable as an hTJ leaf node. All combinations of
			 * access operators are allowed as HTJ leafes.
			 * 
			 * @param inputRight
			 * @return
			 * @throws XTCexception
			 */
			private boolean checkInput(QgmTupleVariable inputRight) throws XTCexception {
				QgmOperator input = inputRight.getInput();
				return (input instanceof QgmAccessOp) ? true : false;
			}
		};

		// Root pattern node matching exactly one structural join operator.
		patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);

		patternNodes = exposePatternNodes();
	}

	/**
	 * Recursively descends the given expressions and returns the node test when
	 * it encounters an access tuplevariable
	 * 
	 * @param inputLeft
	 * @return
	 * @throws XTCexception
	 */
	private static NodeTest findNodeTest(QgmTupleVariable inputLeft) throws XTCexception {
		QgmOperator input = inputLeft.getInput();
		if (input instanceof QgmAccessOp) {
			return ((QgmAccessOp) input).getNodeTest();
		}

		QgmProjectionSpecification projectionSpecification = input.getProjectionSpecification();
		if (projectionSpecification == null) {
			if (input.getTupleVariables().size() != 1) {
				throw new XTCexception("Could not find node test");
			}
			return findNodeTest(input.getTupleVariables().get(0));
		} else {
			if (projectionSpecification.getOutputExpressions().size() != 1) {
				throw new XTCexception("Could not find node test");
			}
			QgmExpression qgmExpression = projectionSpecification.getOutputExpressions().get(0);
			if (qgmExpression.getTupleVariableRefs().size() != 1) {
				throw new XTCexception("Could not find node test");
			}
			return findNodeTest(qgmExpression.getTupleVariableRefs().get(0).getTupleVariable());
		}
	}

	@Override
	public void transform(Match mesh) throws XTCexception {
		// get hook and matchable node
		QgmStructuralJoinOp hitMatchable = (QgmStructuralJoinOp) mesh.getMatchNode().getHit().getHitMatchable();

		// discover and construct HTJ operator
		DiscoveredHtjOperator discoveredTwigOperator = discoverTwigOperator(translationContext, hitMatchable, false);
		QgmHtjOp htjOp = discoveredTwigOperator.getHtjOp();

		// integrate HTJ operator with remainder of QGM plan
		QgmTupleVariable tupleVariable = discoveredTwigOperator.getContext().getActiveInputTupVar();
		// The active input tuple variable is where the walk stopped; its old input subtree is cut
		// off and the HTJ op put in its place.
		QgmOperator input = tupleVariable.getInput();
		input.detachFrom(tupleVariable, false);
		tupleVariable.replaceChild(input, htjOp);

		// integrate select operator
		integrateSelectOp(tupleVariable);

		// set output priority
		Iterator<QgmExpression> iterator = htjOp.getProjectionSpecification().getOutputExpressions().iterator();
		while (iterator.hasNext()) {
			QgmExpression next = iterator.next();
			ArrayList<QgmTupleVariableRef> tupleVariableRefs = next.getTupleVariableRefs();

			for (QgmTupleVariableRef tupleVariableRef : tupleVariableRefs) {
				QgmTupleVariable tupVar = tupleVariableRef.getTupleVariable();
				// Every output reference of a freshly built HTJ op must point at an HTJ node;
				// anything else means construction went wrong.
				if (tupVar instanceof QgmHtjNode) {
					((QgmHtjNode) tupVar).setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
				} else {
					throw new XTCexception("Qgm HTJ node expected");
				}
			}
		}

		// update HTJ operators
		htjOp.getHtjSpec().getRootNode().embedPositionalPredicates();
		htjOp.getHtjSpec().getRootNode().analyzeOutputInfo();
		htjOp.getHtjSpec().getRootNode().calculateTupleAccessPositions();

		// clear infoForMatchingAlgebraOp
		clearPattern();
	}

	/**
	 * Constructs a HTJ operator from the given structural join operator. There
	 * are a number of constraints to this input operators in order to qualify
	 * as transformable. Currently the following operators are transformable: -
	 * Structural Joins edges with twig axes - AND, OR and PROJ split operators
	 * as long as all their branches are transformable <br />
	 * Transformable Input Nodes
	 * 
	 * @param translationContext Qgm Translation Context
	 * @param qgmTupleVariable Starting structural join operator
	 * @param forceTransformable Not evaluated
	 * @return
	 * @throws XTCexception
	 */
	private static DiscoveredHtjOperator discoverTwigOperator(QgmTranslationContext translationContext,
			QgmStructuralJoinOp qgmTupleVariable, boolean forceTransformable)
			throws XTCexception {

		QgmHtjOp htjOp = new QgmHtjOp(translationContext);
		QgmOperator qgmOperator = qgmTupleVariable;
		QgmTupleVariable tupleVariable = qgmTupleVariable.getTupleVariables().get(0);

		/**
		 * Construction context QgmHtjConstructionContext
		 */
		QgmHtjConstructionContext context = new QgmHtjConstructionContext();

		/** Stack used for split operator discovery */
		Stack<SplitOpMemento> splitStack = new Stack<SplitOpMemento>();

		/** Stack of local contexts when using AND/OR split nodes */
		Stack<QgmHtjConstructionContext> contextStack = new Stack<QgmHtjConstructionContext>();

		/**
		 * localContexts for HTJ construction used to reference the last input
		 * variable id which can later be polled
		 */
		TreeMap<Integer, QgmHtjConstructionContext> localContexts = new TreeMap<Integer, QgmHtjConstructionContext>();

		outerWhile: while (qgmOperator != null) {

			if (qgmOperator instanceof QgmStructuralJoinOp) {
				if (!checkStructuralJoinOp((QgmStructuralJoinOp) qgmOperator)) {
					break outerWhile;
				}
				// add node
				htjOp = integrateStructuralJoinOp(translationContext, context, htjOp,
						(QgmStructuralJoinOp) qgmOperator);

			} else if (qgmOperator instanceof QgmSplitOp) {
				QgmSplitOp.SplitMode splitMode = ((QgmSplitOp) qgmOperator).getSplitMode();
				if (splitMode == QgmSplitOp.SplitMode.AND || splitMode == QgmSplitOp.SplitMode.OR
						|| splitMode == QgmSplitOp.SplitMode.PROJ) { // integrate
					// new
					// closing
					// merge
					// operator
					QgmSplitOp qgmSplitOp = (QgmSplitOp) qgmOperator;

					// check input for each branch
					boolean forward = false;
					QgmOperator closingMergeOperator = qgmSplitOp.getClosingMergeOperator();

					for (QgmTupleVariable containingTupleVariable : qgmSplitOp.getContainingTupleVariables()) {
						boolean checkSplitBranch = checkSplitBranch(closingMergeOperator, containingTupleVariable);
						if (!checkSplitBranch) {
							forward = true;
							break;
						}
					}
					if (forward) {
						break outerWhile;
					}

					// A PROJ branch marks only the next created HTJ node optional;
					// nextHtjNodeOptional() clears the flag once read.
					if (splitMode == QgmSplitOp.SplitMode.PROJ) {
						context.setNextHtjNodeOptional();
					}

					if (splitMode == QgmSplitOp.SplitMode.AND || splitMode == QgmSplitOp.SplitMode.OR) {
						// backup context
						contextStack.push(context.clone());

						// Throws unless exactly one node is active, so an AND/OR split can only be
						// absorbed below a single output node.
						QgmHtjNode theOnlyActiveOutputNode = context.getActiveOutputNodes().getSingleQgmHtjNode();
						QgmHtjNode htjNode = null;
						if (splitMode == QgmSplitOp.SplitMode.OR) {
							htjNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.OR);
						} else {
							htjNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.AND);
						}
						theOnlyActiveOutputNode.appendHtjNode(htjNode);
						context.getActiveOutputNodes().setSingleQgmHtjNode(htjNode);
					}

					// Register closing split operator
					ArrayList<QgmTupleVariable> containingTupleVariables = new ArrayList<QgmTupleVariable>();
					containingTupleVariables.addAll(qgmSplitOp.getContainingTupleVariables());

					// The first branch is walked immediately with the live context; the remaining
					// branches each get their own clone taken now, before any branch changes the
					// context.
					QgmTupleVariable newTupleVariable = containingTupleVariables.remove(0);
					ArrayList<QgmHtjConstructionContext> memento = new ArrayList<QgmHtjConstructionContext>(
							containingTupleVariables.size());
					for (QgmTupleVariable qgmTupleVariable2 : containingTupleVariables) {
						memento.add(context.clone());
					}
					splitStack.push(new SplitOpMemento(qgmSplitOp, containingTupleVariables, memento));

					context.setActiveInputTupVar(newTupleVariable);
				} else {
					break outerWhile;
				}
			} else if (qgmOperator instanceof QgmSetOp || qgmOperator instanceof QgmMergeOp) {

				// A set or merge operator only counts when it closes the split on top of the
				// stack; otherwise nothing here breaks or continues, so it falls through and is
				// consumed like a pass-through operator.
				if (!splitStack.isEmpty()
						&& qgmOperator == splitStack.peek().splitOp.getClosingMergeOperator()) {

					if (qgmOperator instanceof QgmMergeOp) {
						if (((QgmMergeOp) qgmOperator).isComplexMergeOperator()) { // replace
							// local
							// references
							replaceLocalReferences(context, tupleVariable);
						} else { // backup htj construction context
							// A simple merge needs each branch's final context later to rebuild
							// output positions, keyed by the id of the tuple variable that fed the
							// merge.
							localContexts.put(tupleVariable.getId(), context.clone());
						}
					}

					SplitOpMemento memento = splitStack.peek();
					// Branches of a split are walked one at a time: each branch resumes from the
					// context cloned when the split was entered, so nodes built in one branch
					// never leak into a sibling's active outputs.
					if (memento.branches.size() > 0) {
						tupleVariable = memento.branches.remove(0);
						context = memento.contexts.remove(0);
						context.setActiveInputTupVar(tupleVariable);
						qgmOperator = tupleVariable.getHousingOperator();
						continue outerWhile;
					} else {
						splitStack.pop();

						if (qgmOperator instanceof QgmMergeOp) {

							if (((QgmMergeOp) qgmOperator).isComplexMergeOperator()) { // replace
								// local
								// references
								// and
								// break
								replaceLocalReferences(context, tupleVariable);
								htjOp = finalizeMergeOp(context, htjOp, (QgmMergeOp) qgmOperator);
								break outerWhile;
							} else { // polish merge operator and forward
								QgmProjectionSpecification projectionSpecification = qgmOperator
										.getProjectionSpecification();

								ActiveOutputNodes activeOutputNodes = new ActiveOutputNodes();

								ArrayList<QgmExpression> outputExpressions = projectionSpecification
										.getOutputExpressions();
								// Positions are filled from last to first, but ActiveOutputNodes
								// is a TreeMap, so completeProjSpec still emits them in ascending
								// order.
								for (int i = outputExpressions.size() - 1; i >= 0; i--) {
									QgmExpression qgmExpressionRef = outputExpressions.get(i);
									QgmTupleVariableRef tupVarRef = ((QgmTupleVariableRef) qgmExpressionRef
											.getExpression());

									QgmHtjConstructionContext htjConstructionContext = localContexts
											.get(tupVarRef.getTupleVariable().getId());
									if (htjConstructionContext == null) {
										throw new XTCexception("Could not find local context");
									}
									ArrayList<QgmHtjNode> nodeList = htjConstructionContext.getActiveOutputNodes()
											.get(tupVarRef.getProjectionMask());
									// A branch context can hold several nodes on one mask; all of
									// them go onto output position i, which later becomes a tuple
									// builder expression.
									for (QgmHtjNode newNode : nodeList) {
										activeOutputNodes.put(i, newNode);
									}
								}
								context.setActiveOutputNodes(activeOutputNodes); // set
								// the
								// newly
								// constructed
								// activeOutputNodes
								context.setActiveInputTupVar(qgmOperator.getContainingTupleVariable());
							}

						} else { // forward split context
							// After the last branch of an AND/OR split closes without a merge, the
							// context saved before the split's AND/OR node was appended is
							// restored; its single active output is still the node that received
							// that AND/OR node.
							context = contextStack.pop();
							context.setActiveInputTupVar(qgmOperator.getContainingTupleVariable());
						}
					}
				}
			} else {
				// Any other operator ends discovery; this test has no effect.
				if (qgmOperator instanceof QgmDummyExpression) {
				}
				break;
			}

			QgmProjectionSpecification projectionSpecification = qgmOperator.getProjectionSpecification();
			// Positional or context-size attributes must be evaluated outside the twig, so
			// discovery stops here; the operator is not marked consumed and its flags move to the
			// HTJ op's projection spec.
			if (projectionSpecification != null
					&& (projectionSpecification.hasContextSizeAttribute() || projectionSpecification
							.hasPosAttribute())) {
				context.setContextPosition(projectionSpecification.hasPosAttribute());
				context.setContextSize(projectionSpecification.hasContextSizeAttribute());
				break;
			}

			qgmOperator.setHtjConsumed(true);
			tupleVariable = qgmOperator.getContainingTupleVariable();
			// Throws a null pointer exception if an absorbed operator has no containing tuple
			// variable; the matcher only checks this for the starting join.
			qgmOperator = tupleVariable.getHousingOperator();
		}

		// Reset remaining projection spec for htj op
		context.completeProjSpec(htjOp.createAndGetProjectionSpecification());

		return new DiscoveredHtjOperator(htjOp, context);
	}

	/**
	 * Checks a splits branch for transformation eligibility regarding HTJ
	 * operators
	 * 
	 * @param operator
	 * @param containingTupleVariable
	 * @return
	 * @throws XTCexception
	 */
	private static boolean checkSplitBranch(QgmOperator operator,
			QgmTupleVariable containingTupleVariable) throws XTCexception {

		LinkedList<QgmTupleVariable> nextTupleVars = new LinkedList<QgmTupleVariable>();
		nextTupleVars.add(containingTupleVariable);
		HashSet<QgmOperator> splitOps = new HashSet<QgmOperator>();

		while (!nextTupleVars.isEmpty()) {
			QgmTupleVariable qgmTupleVariable = nextTupleVars.poll();
			QgmOperator housingOperator = qgmTupleVariable.getHousingOperator();
			// Reaching the split's own closing operator ends this path successfully.
			if (housingOperator == operator) {
				continue;
			}
			if (housingOperator instanceof QgmSplitOp) {
				QgmSplitOp qgmSplitOp = ((QgmSplitOp) housingOperator);
				// disallow let and proj split operators
				if (qgmSplitOp.getSplitMode() == QgmSplitOp.SplitMode.LET
						|| qgmSplitOp.getSplitMode() == QgmSplitOp.SplitMode.PROJ) {
					return false;
				} else {
					splitOps.add(qgmSplitOp);
					nextTupleVars.addAll(((QgmSplitOp) housingOperator).getContainingTupleVariables());
					continue;
				}
			}
			if (housingOperator instanceof QgmMergeOp
					&& !splitOps.contains(((QgmMergeOp) housingOperator).getOpeningSplitOperator())) {
				return false;
			}
			if (housingOperator instanceof QgmSetOp) {

				QgmSplitOp openingSplitOperator = ((QgmSetOp) housingOperator).getOpeningSplitOperator();
				if (openingSplitOperator == null) {
					return false;
				}

				if (!splitOps.contains(openingSplitOperator)) {
					return false;
				}
			}
			if (housingOperator instanceof QgmSelectOp
					&& !(housingOperator instanceof QgmMergeOp)
					&& !(housingOperator instanceof QgmStructuralJoinOp)) {
				return false;
			}
			if (housingOperator instanceof QgmStructuralJoinOp
					&& !checkStructuralJoinOp((QgmStructuralJoinOp) housingOperator, qgmTupleVariable)) {
				return false;
			}
			if (housingOperator instanceof QgmGroupByOp) {
				return false;
			}
			if (housingOperator instanceof QgmUnnestOp) {
				return false;
			}
			if (housingOperator instanceof QgmReverseOp) {
				return false;
			}
			// continue
			nextTupleVars.add(housingOperator.getContainingTupleVariable());
		}
		return true;
	}

	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp qgmTupleVariable)
			throws XTCexception {
		return checkStructuralJoinOp(qgmTupleVariable, null);
	}

	/**
	 * A join qualifies only with a twig axis and when no input access op has a text or any-kind
	 * test, or a name or attribute test with a null or "*" qname; non-access inputs are not
	 * checked. ignoreThis skips the side a branch walk arrived from.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp qgmTupleVariable,
			QgmTupleVariable ignoreThis) throws XTCexception {

		// skip for non-twig axes
		boolean hasTwigAxis = qgmTupleVariable.hasTwigAxis();
		if (!hasTwigAxis) {
			return false;
		}

		// skip if edge is not one of my block nodes
		for (QgmTupleVariable iterationTupleVariable : qgmTupleVariable.getTupleVariables()) {

			if (ignoreThis != null && iterationTupleVariable.getId() == ignoreThis.getId()) {
				continue; // skipping ignored node
			}

			QgmOperator input = iterationTupleVariable.getInput();
			if (input instanceof QgmAccessOp) {
				NodeTest nodeTest = ((QgmAccessOp) input).getNodeTest();
				if (nodeTest instanceof XTCxqueryTextTest) {
					return false;
				} else if (nodeTest instanceof XTCxqueryAnyKindTest) {
					return false;
				} else if (nodeTest instanceof XTCxqueryNameTest) {
					// get qname or return arbitrary
					String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
					if (qname == null || qname.equals("*")) {
						return false;
					}
				} else if (nodeTest instanceof XTCxqueryAttributeTest) {
					String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
					if (qname == null || qname.equals("*")) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Removes the select operator housing the given tuple variable from the
	 * QGM plan and adjusts all downstream references to the tuple variable's
	 * input.
	 * 
	 * @throws XTCexception
	 */
	private void integrateSelectOp(QgmTupleVariable tupVarFollowingSelOp)
			throws XTCexception {

		// check for following select operator
		QgmOperator housingOperator = tupVarFollowingSelOp.getHousingOperator();
		if (!(housingOperator instanceof QgmSelectOp)) {
			return;
		}

		// disallow select operators with sorting spec!
		if (housingOperator.getSortingSpecification() != null) {
			return;
		}

		// disallow select operators with more than one tuple variable
		QgmSelectOp selOp = (QgmSelectOp) housingOperator;
		if (selOp.getTupleVariables().size() != 1) {
			return;
		}

		// disallow non FOR select ops
		if (!tupVarFollowingSelOp.isFor()) {
			return;
		}

		// get proj spec for select ops input
		QgmProjectionSpecification projectionSpecFollowingTupleVar = tupVarFollowingSelOp.getInput()
				.getProjectionSpecification();
		QgmExpression predicate = null;

		// predicate can contain no scalar expression
		// or a (non-context/size) tuple variable ref
		predicate = selOp.getPredicate();
		if (predicate != null && !(predicate.getExpression() instanceof QgmTupleVariableRef)) {
			return;
		}

		// reset optional flag of referenced HTJ node
		if (predicate != null) {
			// get referenced tuple variable
			int selOpProjectionMask = ((QgmTupleVariableRef) predicate.getExpression())
					.getProjectionMask();
			// The predicate's mask indexes the input's output expressions; each of these must be a
			// plain reference to an HTJ node, or the casts fail.
			QgmTupleVariable refTupVar = ((QgmTupleVariableRef) projectionSpecFollowingTupleVar
					.getOutputExpressions().get(selOpProjectionMask).getExpression()).getTupleVariable();
			((QgmHtjNode) refTupVar).setOptional(false);
		}

		// adjust proj specs
		QgmProjectionSpecification projectionSpecSelectOp = selOp.getProjectionSpecification();
		for (QgmExpression qgmExpression : projectionSpecSelectOp.getOutputExpressions()) {
			for (QgmTupleVariableRef tupVarRef : qgmExpression.getTupleVariableRefs()) {
				int selOpProjectionMask = tupVarRef.getProjectionMask();
				QgmTupleVariableRef newTupVarRef = (QgmTupleVariableRef) projectionSpecFollowingTupleVar
						.getOutputExpressions().get(selOpProjectionMask).getExpression();
				// Each select output reference is redirected through the input's projection; for
				// example, mask 2 takes the reference held by output expression 2.
				tupVarRef.getParent().replaceChild(tupVarRef, newTupVarRef);
			}
			qgmExpression.reorganizeTupVarRefs();
		}

		// replace select op with following tuple variables input
		tupVarFollowingSelOp.getInput().setProjectionSpecification(projectionSpecSelectOp);
		selOp.getContainingTupleVariable().replaceChild(selOp,
				tupVarFollowingSelOp.getInput());
	}

	/**
	 * Completes projection specification and merge predicate of the HTJ op
	 * 
	 * @param context
	 * @param htjOp
	 * @param qgmMergeOp
	 * @return
	 * @throws XTCexception
	 */
	private static QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmMergeOp qgmMergeOp) throws XTCexception {

		// merge merge predicate
		QgmExpression mergePredicate = qgmMergeOp.getPredicate();
		if (mergePredicate != null) {
			htjOp.mergePredicate(mergePredicate.getExpression());
		}
		QgmSortingSpecification sortingSpecification = qgmMergeOp.getSortingSpecification();
		if (sortingSpecification != null) {
			htjOp.setSortingSpecification(sortingSpecification);
		}
		htjOp.setProjectionSpecification(qgmMergeOp.getProjectionSpecification());
		context.setActiveInputTupVar(qgmMergeOp.getContainingTupleVariable());
		context.clearActiveOutputNodes();
		return htjOp;
	}

	/**
	 * Replaces local references to construction context tuple variables
	 * 
	 * @throws XTCexception
	 */
	private static void replaceLocalReferences(QgmHtjConstructionContext context,
			QgmTupleVariable tupleVariable) throws XTCexception {

		// correct local references in qgm
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();

		// create projection spec -> for now only via 1:1 mapping with no
		// reordering of output node operator refs
		for (QgmTupleVariableRef reference : tupleVariable.getLocalReferences()) {
			// getFirst throws unless exactly one node is active on the reference's mask.
			QgmHtjNode qgmHtjNode = activeOutputNodes.getFirst(reference.getProjectionMask());

			if (reference.getContextMode() != null) {
				reference.resetTupleVariable(qgmHtjNode, reference.getContextMode());
			} else {
				reference.resetTupleVariable(qgmHtjNode, 0);
			}
		}
	}

	/**
	 * Takes a single structural join operator and constructs a QGM HTJ
	 * operator.
	 * 
	 * Proj specs have to be merged and embeded in the predicate.
	 * Contextposition and context size attributes have to be defined outside
	 * of the twig.
	 * 
	 * @param context
	 * @param htjOp
	 * @param structuralJoinOp
	 * @return
	 * @throws XTCexception
	 */
	private static QgmHtjOp integrateStructuralJoinOp(QgmTranslationContext translationContext,
			QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmStructuralJoinOp structuralJoinOp) throws XTCexception {

		// init variables parameters
		QgmHtjSpecification htjSpec = htjOp.createAndGetHtjSpecification();
		QgmTupleVariable tvBase = structuralJoinOp.getTupleVariables().get(1);
		QgmTupleVariable tvTarget = structuralJoinOp.getTupleVariables().get(0);
		QgmProjectionSpecification projSpecStructJoin = structuralJoinOp.getProjectionSpecification();
		// Active outputs are mapped one output reference per position; a complex projection would
		// break this mapping.
		if (projSpecStructJoin.isComplexProjSpec()) {
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
		}
		ArrayList<QgmExpression> oldStrucJoinProjSpecExpressions = projSpecStructJoin.getOutputExpressions();
		ArrayList<QgmTupleVariableRef> oldProjSpecRefs = new ArrayList<QgmTupleVariableRef>(
				oldStrucJoinProjSpecExpressions.size());
		for (QgmExpression qgmExpression : oldStrucJoinProjSpecExpressions) {
			oldProjSpecRefs.addAll(qgmExpression.getTupleVariableRefs());
		}

		// compile predicate
		QgmAxisPredicate axisPredicate = (QgmAxisPredicate) structuralJoinOp.getPredicate()
				.getExpression();
		int pathConnector = axisPredicate.getAxis();

		// No active node yet means this is the first join: both sides become new HTJ inputs, base
		// as root and target as its child.
		if (!context.hasActiveOutputNode()) {

			QgmOperator tupleVariableOperator1 = tvBase.getInput();
			QgmOperator tupleVariableOperator2 = tvTarget.getInput();

			tupleVariableOperator1.detachFrom(tvBase, false);
			tupleVariableOperator2.detachFrom(tvTarget, false);

			// create new structural join components in context
			QgmTupleVariable base = new QgmTupleVariable(translationContext.getTupVarId(),
					"$htjtupvar", htjOp, tupleVariableOperator1, QgmTupleVariable.Quantifier.FOR);
			QgmTupleVariable target = new QgmTupleVariable(translationContext.getTupVarId(),
					"$htjtupvar", htjOp, tupleVariableOperator2, QgmTupleVariable.Quantifier.FOR);

			// register input
			htjOp.addTupleVar(base);
			htjOp.addTupleVar(target);

			// add root niode to htj spec
			QgmHtjNode htjBaseNode = new QgmHtjNode(base);
			htjSpec.setRootNode(htjBaseNode);

			// add htj target node
			QgmHtjNode htjTargetNode = new QgmHtjNode(pathConnector, target);
			htjBaseNode.appendHtjNode(htjTargetNode);

			// create proj spec in htj op
			int pos = 0;

			// create new active output nodes according to old proj spec nodes
			ActiveOutputNodes activeOutputNodes = new ActiveOutputNodes();
			// Positions follow the order of references over all output expressions; for example,
			// references (target, base) give 0 to the target node and 1 to the base node.
			for (QgmTupleVariableRef qgmTupleVariableRef : oldProjSpecRefs) {
				if (qgmTupleVariableRef.getTupleVariable().getId() == tvBase.getId()) {
					activeOutputNodes.put(pos, htjBaseNode);
				} else {
					activeOutputNodes.put(pos, htjTargetNode);
				}
				pos++;
			}
			context.setActiveOutputNodes(activeOutputNodes);
			context.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
		} else {
			QgmTupleVariable tupleVariableCurrent = context.getActiveInputTupVar();
			QgmTupleVariableRef referencedTupleVariableRef = null;

			QgmOperator tupleVariableOperator = null;
			QgmTupleVariable tvConnecting = null;

			// Check input tupleVariable
			if (tupleVariableCurrent == tvBase) { // new input
				tupleVariableOperator = tvTarget.getInput();
				tvConnecting = tvTarget;
			} else { // new input
				tupleVariableOperator = tvBase.getInput();
				tvConnecting = tvBase;
			}

			// cut new tupleVariable
			tupleVariableOperator.detachFrom(tvConnecting, false);

			// create new structural join components in context
			QgmTupleVariable tupleVariableNew = new QgmTupleVariable(translationContext.getTupVarId(),
					"$htjtupvar", htjOp, tupleVariableOperator, QgmTupleVariable.Quantifier.FOR);

			// register input
			htjOp.addTupleVar(tupleVariableNew);

			// create a new htj node
			QgmHtjNode htjNodeNew = new QgmHtjNode(pathConnector, tupleVariableNew);
			// An outer active input or a pending PROJ split makes the new edge optional.
			htjNodeNew.setOptional(context.nextHtjNodeOptional()
					|| tupleVariableCurrent.isOuter());

			// create proj spec in htj op
			referencedTupleVariableRef = axisPredicate.getTupVarRefForId(tupleVariableCurrent
					.getId());
			QgmHtjNode htjNodeCurrent = context.getActiveOutputNodes().getFirst(
					referencedTupleVariableRef.getProjectionMask());

			// register node in current tuple variable
			htjNodeCurrent.appendHtjNode(htjNodeNew);

			// create new active output nodes according to old proj spec nodes
			ActiveOutputNodes activeOutputNodes = new ActiveOutputNodes();
			ActiveOutputNodes activeOutputNodesOld = context.getActiveOutputNodes();
			// Positions holding the new side take the new node; the rest carry over the node that
			// was active on the referenced mask.
			for (int i = oldProjSpecRefs.size() - 1; i >= 0; i--) {
				QgmTupleVariableRef qgmTupleVariableRef = oldProjSpecRefs.get(i);
				if (qgmTupleVariableRef.getTupleVariable().getId() == tvConnecting.getId()) {
					activeOutputNodes.put(i, htjNodeNew);
				} else {
					activeOutputNodes.put(i, activeOutputNodesOld.getFirst(qgmTupleVariableRef
							.getProjectionMask()));
				}
			}
			context.setActiveOutputNodes(activeOutputNodes); // set the newly
			// constructed
			// activeOutputNodes
			context.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
		}
		return htjOp;
	}

	/**
	 * Helper class for construction of HTJ operators
	 */
	private static class QgmHtjConstructionContext {
		private ActiveOutputNodes activeOutputNodes;
		QgmTupleVariable activeInputTupVar;

		private boolean contextPosition;
		private boolean contextSize;

		private boolean nextHtjNodeOptional = false;

		public QgmHtjConstructionContext() {
			activeOutputNodes = new ActiveOutputNodes();
		}

		public QgmHtjConstructionContext(ActiveOutputNodes activeOutputNodes,
				QgmTupleVariable activeInputTupVar, boolean contextPosition, boolean contextSize, boolean nextHtjNodeOptional) {
			super();
			this.activeOutputNodes = activeOutputNodes;
			this.activeInputTupVar = activeInputTupVar;
			this.contextPosition = contextPosition;
			this.contextSize = contextSize;
			this.nextHtjNodeOptional = nextHtjNodeOptional;
		}

		public void clearActiveOutputNodes() {
			this.activeOutputNodes = new ActiveOutputNodes();

		}

		@Override
		public String toString() {
			return "AI: " + activeInputTupVar + ", AO: " + activeOutputNodes.toString();
		}

		@Override
		public QgmHtjConstructionContext clone() {
			// Output lists are copied so branches do not share them; the HTJ nodes themselves are
			// shared.
			return new QgmHtjConstructionContext(activeOutputNodes.clone(), activeInputTupVar,
					contextPosition, contextSize, nextHtjNodeOptional);
		}

		/**
		 * Completes the proj spec by creating one output expression for the
		 * given position.
		 * 
		 * In case of a single active node that output expression will contain a
		 * single tuple variable ref pointing to either the nodes group root in
		 * case of a grouping or the node itself.
		 * 
		 * In case of multiple nodes on one position, a tuplebuilder containing
		 * all nodes.
		 * 
		 * @param projectionSpecification
		 * @return
		 * @throws XTCexception
		 */
		public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification projectionSpecification)
				throws XTCexception {
			projectionSpecification.setContextSizeAttribute(contextSize);
			projectionSpecification.setPosAttribute(contextPosition);

			for (Integer projectionMask : activeOutputNodes.keySet()) {
				ArrayList<QgmHtjNode> htjOutputNodes = activeOutputNodes.get(projectionMask);

				// One node becomes a single reference, to its group root when that root already
				// has an output expression; several nodes become one tuple builder expression.
				if (htjOutputNodes.size() == 1) {
					QgmHtjNode qgmHtjNode = htjOutputNodes.get(0);
					if (qgmHtjNode.getGroupRoot() == null) {
						QgmTupleVariableRef tupleVariableRef = new QgmTupleVariableRef(qgmHtjNode);
						projectionSpecification.addOutputExpression(tupleVariableRef);
					} else {
						if (qgmHtjNode.getGroupRoot().getOutputExpression() != null) { // inner
							// node
							// of
							// group
							QgmTupleVariableRef tupleVariableRef = new QgmTupleVariableRef(
									qgmHtjNode.getGroupRoot());
							projectionSpecification.addOutputExpression(tupleVariableRef);
						} else { // last node in group
							QgmTupleVariableRef tupleVariableRef = new QgmTupleVariableRef(qgmHtjNode);
							projectionSpecification.addOutputExpression(tupleVariableRef);
						}
					}
				} else {
					ArrayList<QgmTupleVariableRef> tupleVariableRefs = new ArrayList<QgmTupleVariableRef>(
							htjOutputNodes.size());
					for (QgmHtjNode htjNode : htjOutputNodes) {
						QgmTupleVariableRef qgmTupleVariableRef = new QgmTupleVariableRef(htjNode);
						tupleVariableRefs.add(qgmTupleVariableRef);
					}
					QgmTupleBuilderExpr tupleBuilderExpr = new QgmTupleBuilderExpr(tupleVariableRefs);
					projectionSpecification.addOutputExpression(tupleBuilderExpr);
				}
			}
			return projectionSpecification;
		}

		/**
		 * @return true if this context has active output nodes
		 */
		public boolean hasActiveOutputNode() {
			return (activeOutputNodes.size() > 0);
		}

		public QgmTupleVariable getActiveInputTupVar() {
			return activeInputTupVar;
		}

		public void setActiveInputTupVar(QgmTupleVariable activeInputTupVar) {
			this.activeInputTupVar = activeInputTupVar;
		}

		public ActiveOutputNodes getActiveOutputNodes() {
			return activeOutputNodes;
		}

		public void setActiveOutputNodes(ActiveOutputNodes activeOutputNodes) {
			this.activeOutputNodes = activeOutputNodes;
		}

		public boolean isContextPosition() {
			return contextPosition;
		}

		public void setContextPosition(boolean contextPosition) {
			this.contextPosition = contextPosition;
		}

		public boolean isContextSize() {
			return contextSize;
		}

		public void setContextSize(boolean contextSize) {
			this.contextSize = contextSize;
		}

		/**
		 * Reading consumes the flag: it is true at most once per setNextHtjNodeOptional call.
		 */
		public boolean nextHtjNodeOptional() {
			if (nextHtjNodeOptional) {
				nextHtjNodeOptional = false;
				return true;
			} else
				return nextHtjNodeOptional;
		}

		public void setNextHtjNodeOptional() {
			this.nextHtjNodeOptional = true;
		}
	}

	/**
	 * Abstraction of the active output nodes of the current tuple variable.
	 * Multiple output nodes are possible in the case of Split AND or OR
	 * operators
	 */
	private static class ActiveOutputNodes {
		private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;

		public ActiveOutputNodes() {
			activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
		}

		private ActiveOutputNodes(
				TreeMap<Integer, ArrayList<QgmHtjNode>> clone) {
			activeOutputNodes = clone;
		}

		@Override
		public String toString() {
			return activeOutputNodes.toString();
		}

		@Override
		public ActiveOutputNodes clone() {
			TreeMap<Integer, ArrayList<QgmHtjNode>> clone = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
			for (Integer pos : activeOutputNodes.keySet()) {
				clone.put(pos, (ArrayList<QgmHtjNode>) activeOutputNodes.get(pos).clone());
			}
			return new ActiveOutputNodes(clone);
		}

		public int size() {
			return activeOutputNodes.size();
		}

		public Set<Integer> keySet() {
			return activeOutputNodes.keySet();
		}

		public ArrayList<QgmHtjNode> get(int pos) {
			return activeOutputNodes.get(pos);
		}

		/**
		 * Returns the single HTJ node if there is only one active output node.
		 * An exception is thrown otherwise
		 * 
		 * @return
		 * @throws XTCexception
		 */
		public QgmHtjNode getSingleQgmHtjNode() throws XTCexception {
			// get single HTJ node
			if (activeOutputNodes.size() != 1) {
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			}
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> arrayList = activeOutputNodes.get(key);

			if (arrayList.size() != 1) {
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			}
			return arrayList.get(0);
		}

		/**
		 * Replaces the single HTJ node if there is only one active output node.
		 * An exception is thrown otherwise
		 * 
		 * @throws XTCexception
		 */
		public void setSingleQgmHtjNode(QgmHtjNode qgmHtjNodeNew) throws XTCexception {
			// get single HTJ node
			if (activeOutputNodes.size() != 1) {
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			}
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> arrayList = activeOutputNodes.get(key);

			if (arrayList.size() != 1) {
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			}
			arrayList.set(0, qgmHtjNodeNew);
		}

		/**
		 * Get first active output node on position pos or throw an exception if
		 * there are more than one nodes on that position
		 * 
		 * @param pos
		 * @return
		 * @throws XTCexception
		 */
		public QgmHtjNode getFirst(int pos) throws XTCexception {
			ArrayList<QgmHtjNode> arrayList = activeOutputNodes.get(pos);
			if (arrayList == null) {
				throw new XTCexception("No active output nodes on key " + pos + " found");
			}
			if (arrayList.size() != 1) {
				throw new XTCexception("Found wrong number of active output nodes "
						+ arrayList.size());
			}
			return arrayList.get(0);
		}

		/**
		 * Register a new output node on output position pos.
		 * 
		 * @param pos
		 * @param newNode
		 */
		public void put(int pos, QgmHtjNode newNode) {
			// Adding never replaces: a second node on a position makes getFirst and
			// getSingleQgmHtjNode throw for it.
			ArrayList<QgmHtjNode> arrayList = activeOutputNodes.get(pos);
			if (arrayList == null) {
				arrayList = new ArrayList<QgmHtjNode>(3);
			}
			arrayList.add(newNode);
			activeOutputNodes.put(pos, arrayList);
		}
	}

	/**
	 * HTJ Operator discovery data structure.
	 */
	private static class DiscoveredHtjOperator {
		private QgmHtjOp htjOp;
		private QgmHtjConstructionContext context;

		public DiscoveredHtjOperator(QgmHtjOp htjOp, QgmHtjConstructionContext context) {
			super();
			this.htjOp = htjOp;
			this.context = context;
		}

		public QgmHtjOp getHtjOp() {
			return htjOp;
		}

		public QgmHtjConstructionContext getContext() {
			return context;
		}

	}

	/**
	 * Helper class for discovery of HTJ operators. Implements the memento
	 * concept for split/merge operations.
	 */
	private static class SplitOpMemento {

		private QgmSplitOp splitOp;
		private ArrayList<QgmTupleVariable> branches;
		private ArrayList<QgmHtjConstructionContext> contexts;

		public SplitOpMemento(QgmSplitOp splitOp, ArrayList<QgmTupleVariable> branches,
				ArrayList<QgmHtjConstructionContext> contexts) {
			super();
			this.splitOp = splitOp;
			this.branches = branches;
			this.contexts = contexts;
		}
	}
}
