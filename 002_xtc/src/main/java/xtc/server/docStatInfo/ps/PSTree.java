package xtc.server.docStatInfo.ps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.docStatInfo.AbstractEstimator;
import xtc.server.docStatInfo.Axis;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.EstimationContext;
import xtc.server.docStatInfo.XTCestimatorParameters;
import xtc.server.docStatInfo.xpath.XTCxpathExpressionEstimate;
import xtc.server.docStatInfo.xpath.XTCxpathStepEstimation;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.XTCxpathPredicate;
import xtc.server.xmlSvc.XTCxpathXObject;

/**
 * <p>A PathSynopsis is a structure that organizes a document by
 * describing its hierarchical structure.
 * The path tree which summarizes the structure of a document
 * is used as to estimate a xpath expression.</p>
 * 
 * <p>PathSynopsis can be used to store information about
 * a document in a hierarchical, summarized way, and to contain the text
 * occurred in the document whit its relationship to each element node.
 * Additional distributive information about the text nodes can also be
 * collected:  count of different values, histograms, etc.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class PSTree extends AbstractEstimator {
	
	/////////////////////////////////////////////////////////////////////////
	/////////////////// inner classes ///////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>A SAX content handler. Notifies the synopsis builder when building
	 * path tree.</p>
	 *
	 */
	protected class ContentHandler extends InternalDefaultHandler {

		/////////////////////////////////////////////////////////////////////
		///////////////////////// data //////////////////////////////////////
		/////////////////////////////////////////////////////////////////////

		protected final BuildingHelper helper;
		
		/**
		 * <p>Used only for estimator building; not meant for persistemce,
		 * and shall never be garanteed to have any value.</p> 
		 */
		protected Stack<Integer> currentPath = null;

		/**
		 * <p>Used only for estimator building; not meant for persistemce,
		 * and shall never be garanteed to have any value.</p>
		 */
		protected PSTree psTree = null;

		/**
		 * <p>Used only for estimator building; not meant for persistemce,
		 * and shall never be garanteed to have any value.</p>
		 */
		protected PSNode currentNode = null;

		/////////////////////////////////////////////////////////////////////
		///////////////////////// constructor ///////////////////////////////
		/////////////////////////////////////////////////////////////////////

		/**
		 * <p>Construct a new content handler.</p>
		 * 
		 */
		public ContentHandler(BuildingHelper helper, PSTree psTree) {
			// The stack holds the vocid of every open element, so its size minus one is the depth
			// of the element being started and the entry below the top is its parent.
			currentPath = new Stack<Integer>();
			this.helper = helper;
			this.psTree = psTree;
		}

		/////////////////////////////////////////////////////////////////////
		///////////////////////// callbacks /////////////////////////////////
		/////////////////////////////////////////////////////////////////////

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, InternalAttributes atts, XTCdeweyID deweyID)
				throws SAXException {
			try {
				// Zero marks "no parent" for buildSynopsis, so the first element pushed on an
				// empty stack becomes the root.
				int vocid = 0;
				int parentVocid = 0;
				int level = 0;
				
				/* determine vocid of the current event */
				vocid = helper.getVocID(qName);
				
				/* 
				 * push node being proccessed at the metadata stack.
				 */
				currentPath.push(vocid);
				
				/* read metadata of the node being proccessed */
				level = currentPath.size() - 1;
				
				/* 
				 * if level is greather than 0, then there is a parent
				 * node in the stack.
				 */
				if (currentPath.size() != 1)
					parentVocid = currentPath.get(currentPath.size()-2);
				
				/* include a new node in the synopses */
				buildSynopsis(vocid, parentVocid, level, false);
				
				/* attributes */
				if (atts != null) {
					// Each attribute descends from the element node, so the element node is saved
					// here and restored afterwards; otherwise later children or text would attach
					// under the last attribute.
					PSNode tmpNode = currentNode;
					
					for (int i = 0; i < atts.getLength(); i++) {
						String attrName = atts.getQName(i);
						vocid = helper.getVocID(attrName);
						// Attributes sit one level below their element and take the element's
						// vocid, which is still on top of the stack, as their parent.
						buildSynopsis(vocid, currentPath.peek(), 
								level+1, true);
					}
					
					/* restore current node */
					currentNode = tmpNode;
				}
			} catch (XTCexception e) {
				// Only the message is carried over; the original exception's stack trace is lost.
				throw new SAXException(e.getMessage());
			}
		}

		/* 
		 * Factory method for the synopsis nodes; subclasses override it
		 * to build the tree from their own node type.
		 */
		protected PSNode newNode(int vocid) {
			// The node type chosen here decides which estimation path is taken later, because
			// estimate() checks the class of the root.
			return new PSPlainNode(dbServices, vocid);
		}

		/**
		 * 
		 * @param vocid
		 * @param parentVocid
		 * @param level
		 * @param isAttribute	attribute or not
		 * @throws XTCexception
		 */
		private void buildSynopsis(int vocid, int parentVocid, int level, 
				boolean isAttribute) throws XTCexception {
			/* build synopsis - it is the first time the node appears (root) */
			if (parentVocid == 0) {
				// Any node with parent vocid 0 replaces the root, so a second top-level element
				// would discard the tree built so far.
				currentNode = newNode(vocid);
				psTree.setRoot(currentNode);
				return;
			}

			/* building synopsis - not the root and going deeper */
			while (currentNode.getLevel() >= level)
				currentNode = currentNode.getParentNode();

			/* at this point the parent of the node is the current node */
			if (currentNode.getVocid() == parentVocid)
				currentNode = currentNode.insertChild(vocid, isAttribute);
			else {
				/* this point should never be reached */
				throw new XTCexception("Algorithmic Error on PSTree building");
			}				
		}

		/**
		 * Only the vocid stack is popped; currentNode is moved up lazily by the level walk in
		 * buildSynopsis on the next start event.
		 */
		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			/*
			 * pop element processed from the stack
			 */		
			currentPath.pop();
		}
	}
	
	/**
	 * <p>SAX content handler that builds the synopsis from PSUPSNode
	 * nodes.</p>
	 * 
	 * <p>These nodes can later carry extra data: histograms, etc.</p>
	 */
	protected class UPSContentHandler extends ContentHandler {

		public UPSContentHandler(BuildingHelper helper, PSTree psTree) {
			super(helper, psTree);
		}
				
		@Override
		public PSNode newNode(int vocid) {
			// Histogram generation in the PSTree constructor casts the root and every child to
			// PSUPSNode, so this handler must be used whenever histograms are requested.
			return new PSUPSNode(dbServices, vocid);
		}
	}
	
	/**
	 * <p>The content handler for text estimation method.</p>
	 * 
	 * <p>It builds the synopsis from PSTextNode nodes and adds the text
	 * of elements and attributes to them.</p>
	 *
	 */
	protected class TextContentHandler extends ContentHandler {

		/**
		 * <p>Construct a new text content handler.</p>
		 * 
		 * @throws XTCexception			
		 */
		public TextContentHandler(BuildingHelper helper, 
				PSTree psTree) throws XTCexception {
			super(helper, psTree);
		}
		
		protected PSNode newNode(int vocid) {
			return new PSTextNode(dbServices, vocid);
		}

		/**
		 * <p>Process an element.</p> 
		 * 
		 * @param namespaceURI	(optional parameter)
		 * @param localName
		 * @param qName
		 * @param atts
		 * @throws SAXException
		 */
		public void startElement(String namespaceURI, String localName,
				String qName, InternalAttributes atts, XTCdeweyID deweyID)
				throws SAXException {

			// The parent call leaves currentNode on the element node, so the attribute values
			// below are added to the element's text node, not to the attribute nodes.
			super.startElement(namespaceURI, localName, qName, atts, deweyID);

			try {
				/* attributes */
				if (atts != null) {
					for (int i = 0; i < atts.getLength(); i++) {
						String attrValue = atts.getValue(i);
						buildSynopsisText(attrValue);
					}
				}
			} catch (XTCexception e) {
				throw new SAXException(e.getMessage());
			}
		}
		
		/**
		 * <p>Update the probabilistic information representing the text
		 * content the current node will store.</p> 
		 * @param text
		 * @throws XTCexception in case of text processing error
		 */
		protected void buildSynopsisText(String text) throws XTCexception {
			// This cast holds only because newNode in this handler always creates PSTextNode
			// instances.
			PSTextNode textNode = (PSTextNode) currentNode;
			textNode.addText(text);
		}
		
		/**
		 * <p>Build a (probabilistic) text summarization.</p>
		 * 
		 * @param text	collection of character data
		 * @param length number of characters
		 * @exception SAXException if processing error
		 */
		@Override
		public void characters(char[] text, int start, int length,
				XTCdeweyID deweyID) throws SAXException {
			try {
				// SAX may split one text node over several characters calls; each piece is added
				// to the summary separately.
				String nodeText = new String(text, start, length);
				buildSynopsisText(nodeText);
			} catch (XTCexception e) {
				throw new SAXException(e.getMessage());
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	//////////////////////// data ///////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * <p>A reference for the root node of a path tree.</p>
	 *
	 * <p><strong>WARNING</strong>: The root node can contain
	 * all the nodes that build up to a document structure. In this case,
	 * the size of the estimator can be unfeasible to the related memory and storage
	 * capabilities.</p>
	 */
	protected PSNode root = null;

	/////////////////////////////////////////////////////////////////////////
	//////////////////// attribute-oriented constructors ////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>Construct a PathSynopsis estimator by parsing a resource.</p>
	 * 
	 * @param helper
	 * @throws XTCexception in case of SAX processing error or
	 * problems to persist the estimator
	 */
	public PSTree(BuildingHelper helper) throws XTCexception {
		super(helper);

	    // When the "text" parameter is accepted, the text handler wins even if "histogram" is also
	    // accepted.
	    parameters = helper.descriptor.getParameters();
	    if ((parameters == null)||!parameters.acceptsParameter("text")) {
	    	if ((parameters != null)&&parameters.acceptsParameter("histogram")) {
	        	/* parse through an upgraded intern SAX parser */
	        	helper.saxParse(new UPSContentHandler(helper, this));
	        	
	        	/* generate histograms for all nodes with more than 2 leaf children each */
	        	UpsHistogramType histogramType = UpsHistogramType.valueOf(UpsHistogramType.class, 
	        			parameters.getParamValue("histogram").toLowerCase());
	        	((PSUPSNode)this.getRoot()).generateHistograms(histogramType);
	        } else 
				/* parse through an intern SAX parser */
	        	helper.saxParse(new ContentHandler(helper, this));
		} else {
			/* parse through a text intern SAX parser */
			helper.saxParse(new TextContentHandler(helper, this));
			estimationParams = new XTCestimatorParameters();
			estimationParams.registerParameter("textmethod",
					XTCestimatorParameters.ParameterType.STRING, "text_cardinality");
		}
	}

	/////////////////////////////////////////////////////////////////////////
	////////////////////////// getters & setters  ///////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>A reference for the root node of the path tree.</p>
	 * 
	 * <p>Can be used to a convenient traverse of the nodes in the tree.</p>
	 */
	public PSNode getRoot() {
		return root;
	}

	/**
	 * <p>Set the root reference of a PathSynopsis.</p>
	 * 
	 * @param psNode
	 */
	protected void setRoot(PSNode psNode) {
		root = psNode;
	}

	/////////////////////////////////////////////////////////////////////////
	///////////////////////////// viewer ///////////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>View the estimator distributive information.</p>
	 * 
	 * @param ctransaction	XTCtransaction
	 * @param docName	document name (must be checked before)
	 */
	public void view(XTCtransaction ctransaction,  String docName,
            PrintWriter writer) throws XTCexception {

		// Throws NullPointerException if no root was built, as in an empty document.
		List<PSNode> nodes = root.getFullSubTree(true);

		int totalSize = 0;
		
		for (PSNode node : nodes) {
			writer.println();
			node.view(ctransaction, docName, writer);
			totalSize += node.getTheoreticalSize();
		}
		
		writer.printf("\n------------------------\n");
		writer.printf("Total size: %10d bytes\n",totalSize);
		writer.printf("Number of nodes: %10d nodes\n",nodes.size());
		// Integer division; with no nodes this divides by zero.
		writer.printf("Size per node: %10d bytes\n",totalSize/nodes.size());
	}
	
	/////////////////////////////////////////////////////////////////////////
	//////////////// superclass abstract methods ////////////////////////////
	/////////////////////////////////////////////////////////////////////////

	/**
	 * <p>Computes the resulting selectivity estimate of a path
	 * represented by the expression, order of the steps defined by axis,
	 * and predicates.</p>
	 * 
	 * @param ctransaction	XTCtransaction
	 * @param locator	document locator
	 * @param expressionStr	a valid xpath expression
	 * @return	the estimated sequence of steps
	 * @throws	XTCexception	for XTC execution
	 */
	@Override
	public EstimatedResult estimate (XTCtransaction ctransaction, 
			Locator locator, String expressionStr) throws XTCexception {

		// Each step result is multiplied along the steps in order, so the steps are consumed from
		// the front of the expression.
		EstimatedResult estimation = new EstimatedResult(this, expressionStr, false);
		XTCxpathExpressionEstimate expression = 
				new XTCxpathExpressionEstimate(dbServices, expressionStr);
		XTCxpathStepEstimation step = null;
		PSContext context = null;

		/*
		 * initialize method of estimate
		 * the determination is made according with the type of the root node
		 * that is set by the TextContentHandler used in the parser
		 */
		if (root instanceof PSTextNode)
			context
				= new PSContext(
						TextEstimationMethod.valueOf(
								estimationParams.getParamValue("textmethod").toUpperCase()));
		else
			context = new PSContext();
			
		/* start time clock */
		estimation.resetTimer();
		estimation.startTimer();

		while (expression.hasMoreSteps()) {
			/* retrieve step */
			step = expression.getFirstStep();
			expression.removeFirstStep();

			/* set context */
			context.setAxis(step.getAxisStr());
			context.setTargetVocID(step.getTargetVocid(ctransaction, locator));		
			context.setPredicate(step.getPredicate());
	
			/* estimate */
			context = estimateStep(context);
			
			/* nothing to do */
			if (context.getStepResult() == 0)
				break;
					
			/* save the estimated result of the step */
			estimation.addStep(context.getStepResult());
		}
		
		/* stop time clock */
		estimation.stopTimer();
		
		return estimation;
	}
	
	/**
	 * <p>Template method for each step of an xpath expression.</p>
	 * 
	 * <p>A context is returned in order to be used as the input
	 * of next step.</p>
	 * 
	 * @param context	estimation context
	 * @return	the estimation context of the execution of the step
	 * @throws	XTCexception	for XTC execution
	 */
	@Override
	public EstimationContext estimateStep(XTCtransaction ctransaction, 
			EstimationContext context) throws XTCexception {
		if (!(context instanceof PSContext))
			throw new XTCexception(
					"Step estimation for PS requires an instance of PSContext");

		return estimateStep((PSContext)context);
	}
	
	/**
	 * <p>Estimate one step of an xpath expression.</p>
	 * 
	 * <p>Includes process of predicates.</p>
	 * 
	 * @param context	estimation context
	 * @return	the estimation context of the execution of the step
	 * @throws	XTCexception	for execution
	 */
	public PSContext estimateStep(PSContext context) throws XTCexception {
		
		/* variables:  axis and nodetest */
		int vocid = context.getTargetVocID(); 
		// The first step starts from the document root, the later ones from the nodes left in the
		// context.
		Axis axis = context.getAxis();
				
		/* accumulator */
		List<PSNode> resultingNodes = new ArrayList<PSNode>();

		/* Method:  independ axis */
		if (context.getStepCount() == 0) { /* the starting step */
			switch (axis) {
				case DESCENDANT:
					// Passing true includes the root itself when its vocid matches or when vocid
					// is 0.
					resultingNodes = getRoot().getFullSubTree(vocid,true);
					break;
				case CHILD: 
					/* when the vocid of the root does not match the target vocid = nothing to do */
					if (vocid == root.getVocid())
						resultingNodes.add(getRoot());
					break;
				case ANCESTOR:
				case PARENT:
					/* nothing to do if the starting step is ancestor or parent */
					context.setResult(0);
					return context;
				default: /* nothing to do */
			}
		} else { /* the next steps of the expression */
			switch (axis) {
				case DESCENDANT:
					for (PSNode contextNode : context.getContextNodes())
						resultingNodes.addAll(
								contextNode.getFullSubTree(vocid, false));
					break;
				case CHILD:
					PSNode realnode = null;
					for (PSNode contextNode : context.getContextNodes()) {
						// With histograms, findChild may return a fresh node built from histogram
						// data instead of a stored child.
						realnode = contextNode.findChild(vocid);
						/* realnode == referenced object */
						if (realnode != null)
							resultingNodes.add(realnode);
					}
					break;
				case PARENT: 
					for (PSNode contextNode : context.getContextNodes())
						if (contextNode.getParentNode() != null
								&& contextNode.getParentNode().getVocid() == vocid)
							resultingNodes.add(contextNode.getParentNode());
					break;
				case ANCESTOR: 
					for (PSNode contextNode : context.getContextNodes()) {
						PSNode parentNode = contextNode.getParentNode();
						while (parentNode != null) {
							if (parentNode.getVocid() == vocid)
								resultingNodes.add(parentNode);
							parentNode = parentNode.getParentNode();
						}
					}
					break;
				default: /* nothing to do */
			}
		}
		
		/* setting context */
		context.setContextNodes(resultingNodes);

		/* setting step result */
		double result = 0;
		// The step result is the sum of cardinalities, e.g. two nodes with 3 and 5 give 8.
		for (PSNode node : resultingNodes)
			result += node.getCardinality(); 
		
		context.setResult(result);
		
		/* predicate estimation */
		if (context.getPredicate() != null)
			estimatePredicate(context);
		
		return context;
	}
	
	/**
	 * <p>Estimate the predicate of one step of a xpath expression.</p>
	 * 
	 * <p>Consider only text() = "some string" predicates, which
	 * are included in the synopsis.</p>
	 * 
	 * @param context	estimation context
	 */
	private void estimatePredicate(PSContext context) {
		XTCxpathPredicate predicate = context.getPredicate();
		XTCxpathXObject[] xobjects = {predicate.getXPathXObject1(), 
				predicate.getXPathXObject2()};
		int opType = predicate.getOperatorType();
		PSTextNode textNode = null;
		
		// Operator type 2 is treated here as the equality of text() = "..."; all other predicates
		// leave the result as it is.
		if (xobjects[0].toString().equals("./text()") 
				&& opType == 2)
			for (PSNode contextNode : context.getContextNodes()) {
				if (contextNode instanceof PSTextNode) {
					textNode = (PSTextNode) contextNode;
					// The text node updates the result in the context itself.
					textNode.estimateText(context, xobjects[1].toString());
				}
			}
	}
	
	/**
	 * <p>Set a new DBServices object to the estimator when it is restored.</p>
	 * 
	 * @param dbServices	a DBServices object
	 */
	public void setDbServices(DBServices dbServices) {
		DBServices.debugStatic(this, "Restoring DBServices object in PSTree");
		
		super.setDbServices(dbServices);
		// The root passes the services down to its own subtree after deserialization.
		root.setDbServices(dbServices);
	}
	
	/**
	 * <p>Serialize this estimator into a byte array.</p>
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
		ObjectOutputStream objectOut = new ObjectOutputStream(baos) ;
		objectOut.writeObject(this) ;
		objectOut.flush() ;	        
		return baos.toByteArray() ;
	}
	
	/**
	 * <p>Translate a xpath expression to a xquery expression syntax.</p> 
	 * 
	 * <p>To this, path synopsis structure has to be searched to assemble
	 * the corresponding xquery expression.</p>
	 * 
	 * @param ctransaction	XTCtransaction
	 * @param documentName	must be already validated
	 * @param xpath	must be already validated
	 * @return a xquery expression
	 */
	public String translateXQuery(XTCtransaction ctransaction,
			String documentName, String xpath) {
		boolean forclause = false;
		// A textual predicate needs a for-clause so that $x can be used in the where-clause.
		if (xpath.indexOf("text()=") != -1)
			forclause = true;

		try {
			boolean astNode = false;
			int vocid = 0;
			XTCxpathStepEstimation step = null;
			Locator locator = dbServices.getMetaDataMgr().getLocator(
					ctransaction, documentName);
			XTCxpathExpressionEstimate expression = new XTCxpathExpressionEstimate(
					dbServices, xpath);
			StringBuilder sb = new StringBuilder();
			// The lookups below take the first node in the tree with a given vocid, so a name used
			// both as element and attribute takes the kind of the first one found.
			List<PSNode> nodes = root.getFullSubTree(true);

			if (forclause)
				sb.append("for $x in ");

			sb.append("doc('" + documentName + "')");

			while (expression.hasMoreSteps()) {
				// retrieve step
				step = expression.getFirstStep();
				expression.removeFirstStep();

				// for predicate are the same axis type
				astNode = false;
				vocid = step.getTargetVocid(ctransaction, locator);
				for (PSNode node : nodes) {
					if (node.getVocid() == vocid) {
						astNode = node.isAttribute();
						break;
					}
				}

				sb.append(step.getAxisStr());
				if (astNode)
					sb.append('@');
				sb.append(step.getNodeTest());
				
				// predicate processed only 
				// if it is the last step of the expression
				if (step.getPredicate() != null) {
					// Predicates on steps before the last one are left out of the query.
					if (expression.hasMoreSteps())
						continue;
					
					/* textual predicates */
					String nodePath = step.getPredicate().getXPathXObject1().toString();
					if (nodePath.equals("./text()")) { // textual predicates
						sb.append(" where contains(lower-case($x");
						if (!astNode)
							sb.append("/text()");
						// The comparison value is inserted without escaping quotes.
						sb.append("),'"
								+ step.getPredicate().getXPathXObject2() + "')");
						continue;
					}
					
					/* structural predicate */
					
					/* get the path */
					String path1 = step.getPredicate().getXPathXObject1().toString();
					String path2 =	step.getPredicate().getXPathXObject2() == null? null :
						step.getPredicate().getXPathXObject2().toString();	
					/* get the respective vocids for each path (removing '.')*/
					int vocid1 = dbServices.getVocID(ctransaction, documentName, path1.substring(1));
					int vocid2 = path2 == null? 0 :
						dbServices.getVocID(ctransaction, documentName, path2.substring(1));
					
					/* for predicate are the same axis type with the step before */
					boolean attr1 = false,
					 attr2 = false;
					// The loop stops at the first match of either vocid, so only one of attr1 and
					// attr2 can be set.
					for (PSNode node : nodes) {
						if (node.getVocid() == vocid1) {
							attr1 = node.isAttribute();
							break;
						} else if (vocid2 != 0 && node.getVocid() == vocid2) {
							attr2 = node.isAttribute();
							break;
						}
					}
					
					/* process paths */
					if (attr1)
						path1 = path1.replace("/", "/@");
					if (attr2)
						path2 = path2.replace("/", "/@");
					
					/* process operator */
					String op = null;
					// Operator 4 gives "and" and 3 gives "or"; any other value leaves op null, and
					// it is written out as "null".
					if (step.getPredicate().getOperatorType() 
							== 4)
						op = "and";
					if (step.getPredicate().getOperatorType() 
							== 3)
						op = "or";
					
					/* generate the predicate filter */
					sb.append("[." + path1 + " " + op + " ." + path2 + "]");
				}
			}

			if (forclause)
				sb.append(" return $x");

			return sb.toString();
		} catch (XTCexception e) {
			// Any lookup failure turns the whole translation into null.
			return null;
		}
	}
}
