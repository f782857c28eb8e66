package xtc.server.xmlSvc;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCdiagMgr;
import xtc.server.util.XTCsvrCfg;

/**
 * Evaluates a parsed path recursively: each call takes the first remaining step, removes it from
 * the expression and recurses on the matching nodes with the rest. Axis 4 is self and axis 5 is
 * child; node test type 1 is an attribute, 2 a name test and 3 a function.
 */
public class XTCxpathProcessor {

	private XTCnodeMgr xtcNodeMgr	= null;

	// -----------------------------------------------------------------------------	
	// XTCxpathProcessor:
	public XTCxpathProcessor(XTCnodeMgr xtcNodeMgr) {

		XTCdiagMgr.startStop( 1, "XTCxpathProcessor", "XTCxpathProcessor", "");
		
		this.xtcNodeMgr = xtcNodeMgr;

		XTCdiagMgr.startStop( 7, "XTCxpathProcessor", "XTCxpathProcessor", "");

	} // Konstruktor: XTCxpathProcessor()

	
	// -----------------------------------------------------------------------------	
	// completeFragment:
	public ArrayList<XTCnode> completeFragment(XTCtransaction ctransaction, ArrayList<XTCnode> arrayListOfNodes)
	throws XTCexception
	{
		// A null list yields an empty result after a console message rather than an exception.
		if( arrayListOfNodes == null ) {
			System.out.println( "XTCxpathProcessor [completeFragment]:" +
								" Invalid null incompleted fragment passed.");
			return( new ArrayList<XTCnode>() );
		}

		// 2000 is only the initial capacity, not a limit.
		ArrayList<XTCnode> completedFragment = new ArrayList<XTCnode>(2000);
		int count = arrayListOfNodes.size();
		// Fragments are appended in input order, and nodes appearing in more than one fragment are
		// not deduplicated.
		for( int k = 0; k < count; k++ ) {
			completedFragment.addAll( xtcNodeMgr.getFragmentNodes(ctransaction, arrayListOfNodes.get( k )) );
		}

		return( completedFragment );

	} // completeFragment()

	// -----------------------------------------------------------------------------	
	// process:
	// 
	public ArrayList<XTCnode> process(XTCtransaction ctransaction,
							XTCnode contextDocument,
							XTCnode contextNode,
							XTCxpathExpression xpathExpression)
	throws XTCexception
	{
		// Once all steps are consumed, the current context node itself is the result, so each full
		// match adds exactly one node.
		ArrayList<XTCnode> containerForNodes = new ArrayList<XTCnode>(2000);
		XTCnode attribute = null;

		// No more steps?
		if( !xpathExpression.hasMoreSteps() ) {
			// add current contextnode to containerForNodes
			containerForNodes.add( contextNode ); 
			return( containerForNodes );
		}
	
		// Get the current step
		XTCxpathStep step = xpathExpression.getFirstStep();

		// Remove the first step; so the next call of process()
		// is without the current step
		xpathExpression.removeFirstStep();

		// removeFirstStep has changed the caller's expression; branches that recurse more than
		// once must pass clones.
		int axis		= step.getAxis();		// child, attribute, ...
		String nodeTest	= step.getNodeTest();	// AXIS_CHILD: for example "*", "root", ...
												// AXIS_ATTRIBUT: example "myattri" fuer e.g. [@myattri]
		XTCxpathPredicate xpathPredicate = step.getPredicate();

		// ------------------------------------------------------------------------------
		// extract xpath step type 'node test' (node test type 2)
		if( step.getNodeTestType() == XTCxpathStep.NODETESTTYPE_ELEMENT ) {
		
			// AXIS_SELF (axis 4)
			if( axis == XTCsvrCfg.AXIS_SELF ) {
			
				// "." and "*" match any node here; otherwise the node name must equal the test.
				// The same expression object is passed on because only one recursive call is made.
				if( nodeTest.equals(".") || nodeTest.equals("*") || nodeTest.equals(contextNode.getName()) ) {

					// Test predicate
					if( xpathPredicate != null ) {
						
						if( evalPredicate( ctransaction,
										   contextDocument, 
										   contextNode,xpathPredicate ) ) {
							
							//	Call XTCxpathProcessor
							containerForNodes.addAll( process(ctransaction,
															  contextDocument,							// ContextDocument
															  contextNode,								// ContextNode
															  xpathExpression) );								// XTCxpathExpression 
						} // if Test predicate

					} else {
						
						//Call XTCxpathProcessor
						containerForNodes.addAll( process(ctransaction,
														  contextDocument,							// ContextDocument
														  contextNode,								// ContextNode
														  xpathExpression) );								// XTCxpathExpression
					}

				} // if test on nodenames
		
			} // if( axis == 4 )
	
			// ------------------------------------------------------------------------------
			// Test axis 'CHILD' (axis 5)
			else if( axis == XTCsvrCfg.AXIS_CHILD ) {
	
				// no context node: the context document itself is tested
				if( contextNode == null ) {
				
					// A null context means evaluation starts at the document: the document node
					// itself, not its children, is matched against this step. evalPredicate passes
					// null for absolute paths.
					contextNode = contextDocument;
				
					if( contextNode == null ) {
						// Dokument existiert nicht
						return(containerForNodes);
					}

					// node type 0: element node
					if( contextNode.getType() != XTCnode.NODETYPE_ELEMENT ) {
						// Only an element document (node type 0) can match.
						return(containerForNodes);
					}

					//
					if( !(nodeTest.equals(".") || nodeTest.equals("*") || nodeTest.equals(contextNode.getName())) ) {
						return(containerForNodes);
					}

					// Test predicate
					if( xpathPredicate != null ) {

						if( evalPredicate( ctransaction,
										   contextDocument, 
										   contextNode, xpathPredicate ) ) {

							//	Call XTCxpathProcessor
							containerForNodes.addAll( process(ctransaction,
															  contextDocument,		// ContextDocument
															  contextNode,			// ContextNode
															  xpathExpression) );	// XTCxpathExpression
						} // if test predicate

					} else {
						
						//	Call XTCxpathProcessor
						containerForNodes.addAll( process(ctransaction,
														  contextDocument,		// ContextDocument
														  contextNode,			// ContextNode
														  xpathExpression) );	// XTCxpathExpression
					}

				} else {

					// Get the child nodes
					XTCnode node = null;
					// Each child recursion gets its own clone. Passing the shared expression would
					// let the first matching child consume all remaining steps and leave none for
					// its siblings.
					ArrayList<XTCnode> childNodes = xtcNodeMgr.getChildNodes(ctransaction, contextNode);

					// Loop for every child node
					for( int cNode = 0; cNode < childNodes.size(); cNode++ ) {

						// Contextnode is the current child node
						node = childNodes.get(cNode);

						// Skip a non element node
						if( node.getType() != XTCnode.NODETYPE_ELEMENT ) {
							// Name tests, including "*", skip text and other non-element children.
							continue;
						}
						
						// Test 'Self' 
						if( !(nodeTest.equals(".")||nodeTest.equals("*")||nodeTest.equals(node.getName())) ) {
							continue;
						}

						// Test predicate
						if( xpathPredicate != null ) {

							if( evalPredicate( ctransaction,
											   contextDocument,  
											   node, xpathPredicate ) ) {

								//	Call XTCxpathProcessor
								containerForNodes.addAll( process(ctransaction,
																  contextDocument,					// ContextDocument
																  node,										// ContextNode
																  (XTCxpathExpression) xpathExpression.createClone()) ); // XTCxpathExpression
							}

						} else {

							//	Call XTCxpathProcessor
							containerForNodes.addAll( process(ctransaction,
															  contextDocument,					// ContextDocument
															  node,										// ContextNode
															  (XTCxpathExpression) xpathExpression.createClone()) ); // XTCxpathExpression
						}

					} // for( cNode = childNodes )

				} // if( contextNode == null )
			
			} // if( axis == 5 )

		} // if( step.getNodeTestType() == 2 )

		// extract xpath step type '@XXX' (node test type 1)
		else if( step.getNodeTestType() == XTCxpathStep.NODETESTTYPE_ATTRIBUTE ) {

			//	get the requestes attribute node
			attribute = xtcNodeMgr.getAttribute(ctransaction, contextNode, nodeTest);

			// A missing attribute ends this branch with an empty result.
			if( attribute == null ) {
				return(containerForNodes);
			}
			
			// Test predicate
			if( xpathPredicate != null ) {

				if( evalPredicate( ctransaction,
								   contextDocument, 
								   attribute, xpathPredicate ) ) {

					//	Call XTCxpathProcessor
					containerForNodes.addAll( process(ctransaction,
													  contextDocument,							// ContextDocument
													  attribute,								// ContextNode
													  (XTCxpathExpression) xpathExpression.createClone()) ); // XTCxpathExpression
				}

			} else {

				//	Call XTCxpathProcessor
				containerForNodes.addAll( process(ctransaction,
												  contextDocument,							// ContextDocument
												  attribute,								// ContextNode
												  (XTCxpathExpression) xpathExpression.createClone()) ); // XTCxpathExpression
			}

		} // if( step.getNodeTestType() == 1 )

		// extract xpath step type 'fud()' (node test type 3)
		else if( step.getNodeTestType() == XTCxpathStep.NODETESTTYPE_FUNCTION ) {

			// add nodes
			ArrayList<XTCnode> nodes = null;

			// collect the requestes nodes; static on for AXIS_SELF
			if( axis == XTCsvrCfg.AXIS_SELF ) {

				nodes = new ArrayList<XTCnode>(2000);
				nodes.add(contextNode);
				
			} else if( axis == XTCsvrCfg.AXIS_CHILD ) {

				nodes = xtcNodeMgr.getChildNodes(ctransaction, contextNode);

			}

			// Prepare the node set by maybe completing fragments
			if( step.getNodeTest().equals("text()") ) {

				// text() collects every text node (type 2) of each node's whole fragment, not only
				// its direct children. No further steps are evaluated after text().
				for( int k = 0; k < nodes.size(); k++ ) {

					// Get the fragment nodes
					ArrayList<XTCnode> fragmentNodes = xtcNodeMgr.getFragmentNodes(ctransaction, nodes.get(k) );

					// Add all text nodes (node type 2) from the curent fragment
					for( int l = 0; l < fragmentNodes.size(); l++ ) {
						XTCnode node = fragmentNodes.get(l);
						if( node.getType() == XTCnode.NODETYPE_TEXT ) {
							containerForNodes.add(node);
						}
					}
				}

			} else {

				// Every function other than text() is rejected.
				throw( new XTCexception("Function "+step.getNodeTest()+" not implemented yet.") );

			}

		} // if( step.getNodeTestType() == 3 ) {

		// Axes other than self and child, and unknown node test types, yield an empty list.
		return( containerForNodes );
	
	} // process()

	
	// -----------------------------------------------------------------------------	
	// Test predicate; 
	// Return true or false
	private boolean evalPredicate(XTCtransaction cTransaction,
								  XTCnode contextDocument, 
								  XTCnode contextNode, XTCxpathPredicate xpathPredicate)
	throws XTCexception
	{
		// add nodes
		ArrayList<XTCnode> containerForNodes = null;
		XTCnode result = null;

		// Test the xpath predicate type
		//
		// 1. Type: [XPathExpression]
		int operatorType = xpathPredicate.getOperatorType();

		// OR and AND predicates are never evaluated here and always give false.
		if( operatorType == XTCxpathPredicate.OPERATORTYPE_EXIST ) {

			XTCxpathXObject xpathXObjet1 = xpathPredicate.getXPathXObject1();

			if( xpathXObjet1 == null ) {
				return(false);
			}

			int objectType = xpathXObjet1.getObjectType();

			// object type 1: expression
			if( objectType == XTCxpathXObject.OBJECTTYPE_XPATHEXPRESSION ) {

				XTCxpathExpression xpathExpression = (XTCxpathExpression) xpathXObjet1;

				// (absolute Yes=[/../A] No=[./A]
				int pathType = xpathExpression.getPathType();
				// An absolute path restarts from the document through a null context node; a
				// relative one starts at the node under test.
				if( pathType == XTCxpathExpression.PATHTYPE_ABSOLUTE ) {
					//	Call XTCxpathProcessor
					contextNode = null;
					// The stored expression is cloned for each evaluation, because process
					// consumes its steps and the predicate is tested again for every candidate
					// node.
					containerForNodes = process(cTransaction,
												contextDocument,								// ContextDocument
												contextNode,									// ContextNode
												(XTCxpathExpression) xpathExpression.createClone()); // XTCxpathExpression
				}
				else if( pathType == XTCxpathExpression.PATHTYPE_RELATIVE ) {
					//	Call XTCxpathProcessor
					containerForNodes = process(cTransaction,
												contextDocument,								// ContextDocument
												contextNode,									// ContextNode
												(XTCxpathExpression) xpathExpression.createClone()); // XTCxpathExpression
				}

				// EXIST holds when the path selects at least one node.
				if( !containerForNodes.isEmpty() ) {
					return(true);
				}

			}

		} // if( operatorType == OPERATORTYPE_EXIST )
		
		// 2. Type: [XPathExpression = "String"]
		else if( operatorType == XTCxpathPredicate.OPERATORTYPE_EQUAL ) {

			XTCxpathXObject xpathXObjet1 = xpathPredicate.getXPathXObject1();
			XTCxpathXObject xpathXObjet2 = xpathPredicate.getXPathXObject2();

			if( xpathXObjet1 == null ) {
				return(false);
			}

			if( xpathXObjet2 == null ) {
				return(false);
			}

			// Only path = string and path = variable are evaluated. A string or variable on the
			// left, or paths on both sides, give false.
			int objectType1 = xpathXObjet1.getObjectType();
			int objectType2 = xpathXObjet2.getObjectType();

			// object types: 1 expression, 2 string, 3 variable
			if(
				objectType1 == XTCxpathXObject.OBJECTTYPE_XPATHEXPRESSION &&
				objectType2 != XTCxpathXObject.OBJECTTYPE_XPATHEXPRESSION
			) {

				//	Call XTCxpathProcessor

				containerForNodes = process(cTransaction,
											contextDocument,								// ContextDocument
											contextNode,									// ContextNode
											(XTCxpathExpression) xpathXObjet1.createClone()); // XTCxpathExpression

				if( objectType2 == XTCxpathXObject.OBJECTTYPE_XSTRING ) {

					XTCxpathXString xpathXString = (XTCxpathXString) xpathXObjet2;

					for( int nNode = 0; nNode < containerForNodes.size(); nNode++ ) {
						result = containerForNodes.get(nNode);
						// The comparison is exact and case-sensitive, and the first equal node
						// value decides.
						if( result.getValue().equals(xpathXString.getValue()) ) {
							return( true );
						}
					}
				}
				else if( objectType2 == XTCxpathXObject.OBJECTTYPE_XVARIABLE ) {

					// Hole den Wert der Variable
					XTCxpathXObject xpathXObject = ((XTCxpathXVariable) xpathXObjet2).getValue();

					// A variable that is unbound, or bound to a non-string value, never matches.
					if(
						xpathXObject != null &&
						xpathXObject.getObjectType() == XTCxpathXObject.OBJECTTYPE_XSTRING
					) {
						String varStringValue = ((XTCxpathXString) xpathXObject).getValue();

						for( int nNode = 0; nNode < containerForNodes.size(); nNode++ ) {
							result = containerForNodes.get(nNode);
							if( result.getValue().equals(varStringValue) ) {
								return( true );
							}
						}
					}

				}

			} // if Typcheck: ==

		} // if( operatorType == OPERATORTYPE_EQUAL )

		return( false );

	} // evalPredicate()

} // Ende Klasse XTCxpathProcessor
