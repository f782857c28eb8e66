package xtc.server.docStatInfo.unxs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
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
 * Class describing the basic UNXS structure retained for a singleton document
 * that can be used to estimate cardinalities for the XPath axes in child ('/')
 * and descendant ('//') within a simple XPath expression.
 * 
 * An MVD can be characterized as a set of {@link IctusAxes IctusAxes(s)} - one
 * for each node in the hierarchy.
 * 
 * Supports persistency through Java serializable interface.
 * 
 * NOT threadsafe.
 */
public class UNXS extends AbstractEstimator implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// Representation
	protected Hashtable<Integer, IctusAxes> nodeAxes;
	protected boolean recursive;
	protected boolean supportsDPC;
	private int root;
	
	// Fixed Point sizes:
	public static final int SIZE_VOCID = 2;
	public static final int SIZE_COUNTER = 4;
	public static final int SIZE_DPC = 1;
	public static final int SIZE_AXIS_SPEC = 1;
	public static final int SIZE_TOTAL_FREQ = 4;
	public static final int SIZE_INDEX_OVERHEAD = 1;
	public static final int SIZE_REC_LEVEL = 1;
		
	/**
	 * Prepares a Map for the storage of IctusAxes objects keyed by their
	 * {@link BuildingHelper#getVocID(String) associated voc identifier}).
	 * 
	 * Prepares the calling of a {@link ContentHandler} for making a sax
	 * estimation of the given document.
	 * 
	 * @param helper 						This UNXS's BuildingHelper object.
	 * @throws XTCexception					If problems arose during the preparation
	 * 										of the sax session.
	 */
	public UNXS(BuildingHelper helper) throws XTCexception {
		super(helper);	
		this.nodeAxes = new Hashtable<Integer, IctusAxes>(521);
		this.parameters = helper.descriptor.getParameters();
		this.recursive = parameters.getBooleanValue("recursive");
		this.supportsDPC = parameters.getBooleanValue("dpc");
		
		// The exact class check keeps a subclass from parsing the document twice, because it runs
		// its own handler after this constructor returns.
		if (this.getClass() == UNXS.class) {
			// Subclasses parse the document with their own
			// content handler.
			helper.saxParse(new ContentHandler(helper, this.recursive, this.supportsDPC, this));			
		}
				
		// set up the parameterization
		estimationParams = new XTCestimatorParameters();
		estimationParams.registerParameter("method",
				XTCestimatorParameters.ParameterType.STRING, "interpolation");
	}
	
	/**
	 * Inserts a specific {@link #nodeAxes node} in its {@link IctusAxes IctusAxes} structure
	 * or increases its counter if it already exists.
	 * 
	 * @param vocID							The identifier of the node that should
	 * 										be inserted in the structure.
	 */
	public void insertNode(int vocID) {
		// The first insertion creates the entry without calling incrementFreq, so a new IctusAxes
		// must start with a frequency of one.
		if (this.nodeAxes.containsKey(vocID))
			this.nodeAxes.get(vocID).incrementFreq();
		else
			this.nodeAxes.put(vocID, new IctusAxes(this.dbServices, this.recursive));
	}
	
	/**
	 * Adds an occurrence on a specific axis.
	 * 
	 * @param axis							The axis to add the occurrence for.
	 * @param vocID							The identifier of the first node involved
	 * 										in the axis.
	 * @param targetVocID					The identifier of the node this axis is
	 * 										facing.
	 * @param recursionLevel				The recursion level of the occurrence.
	 * @param newOnAxis						Whether the target node has not been
	 * 										processed previously on this axis.
	 * @param newOnDescendant				Whether the target node has not been
	 * 										processed previously on the descendant
	 * 										axis.
	 * @throws XTCexception					If no IctusAxes exists for the given
	 * 										source node.
	 */
	public void addOccurrence(Axis axis, int vocID, int targetVocID,
			int recursionLevel, boolean newOnAxis, boolean newOnDescendant) throws XTCexception {
		IctusAxes srcAxis = nodeAxes.get(vocID);
		if (srcAxis == null)
			throw new XTCexception("UNXS building: Structural Inconsistency on Document " +
					"for axis " + axis);
		// Non-recursive synopses fold every occurrence onto level 0, so lookups must also use
		// level 0.
		if (!this.recursive)
			recursionLevel = 0;
		srcAxis.addOccurrence(axis, targetVocID, recursionLevel,
				newOnAxis, newOnDescendant);
		this.nodeAxes.put(vocID, srcAxis);
	}
	
	/**
	 * @see #addOccurrence(Axis, int, int, int, boolean, boolean)
	 */
	public void addOccurrence(Axis axis, int vocID, int targetVocID,
			int recursionLevel, boolean newOnAxis) throws XTCexception {
		this.addOccurrence(axis, vocID, targetVocID, recursionLevel,
				newOnAxis, true);
	}
	
	/**
	 * As indirectly backed by Axis.CHILD or Axis.DESCENDANT, uses the
	 * XTCxpathExpressionEstimate's first step functionality to access the
	 * target nodes. Therefore, this method requires a {@link UNXSContext} as
	 * estimation context.
	 * 
	 * NOTE: Even though this UNXS supports recursive documents, simple path
	 * expressions with similar nodes apparently merge to a single step of the
	 * XPath query, because the query's locator object introduces the descriptor
	 * of its parent node. Example:
	 * 		/order[1]/items/item/article[5]
	 * have the second 'item' to be appended to the first 'item' in the same path
	 * such that the locator contains 'item' twice, but the given query expression
	 * has only one 'item' in it.
	 */
	@Override
	public EstimatedResult estimate(XTCtransaction trx, Locator locator,
			String xpath) throws XTCexception {
		EstimatedResult res = new EstimatedResult(this, xpath, false);
		XTCxpathExpressionEstimate expression =
			new XTCxpathExpressionEstimate(dbServices, xpath);
		UNXSContext stepResult;
		
		// Only UNXSText registers a "textmethod" parameter; other estimators would fail on a
		// missing value here.
		if (this instanceof UNXSText)
			stepResult = (new UNXSContext(
					EstimationMethod.valueOf(this.estimationParams.getParamValue("method").toUpperCase()),
					TextEstimationMethod.valueOf(this.estimationParams.getParamValue("textmethod").toUpperCase())));
		else
			stepResult = (new UNXSContext(
					EstimationMethod.valueOf(this.estimationParams.getParamValue("method").toUpperCase())));
		// Timing covers only the step loop, not the parsing of the expression or the building of
		// the context.
		res.resetTimer();
		res.startTimer();
		stepResult.setLocator(locator);
		while (expression.hasMoreSteps()) {
			XTCxpathStepEstimation currStep = expression.getFirstStep();
			expression.removeFirstStep();
			stepResult.setAxis(currStep.getAxisStr());
			stepResult.setTargetVocID(currStep.getTargetVocid(trx, locator));
			// The occurrence is counted before estimateStep, so a repeated name such as a//a
			// raises the greatest recursion level to 1 for that same step.
			stepResult.addTargetOccurrence();
			stepResult.setPredicate(currStep.getPredicate());
			stepResult = estimateStep(trx, stepResult); // Evaluates Step and adds the result to the UNXSContext object	
			// A zero step means later steps are zero as well, so the loop stops and the zero is
			// not added as a step.
			if (stepResult.getStepResult() == 0) // no results anymore, neither
												 // descendant uses
				break;
			res.addStep(stepResult.getStepResult());			
		}
		res.stopTimer();
		return res;
	}
	
	@Override
	public EstimationContext estimateStep(XTCtransaction trx,
			EstimationContext stepResult) throws XTCexception {		
		if (stepResult instanceof UNXSContext)			
			return estimateStep(trx, (UNXSContext)stepResult);
		else throw new XTCexception(
				"Step estimation for UNXS requires an instance of UNXSContext");		
	}
	
	/**
	 * Estimates a step result from parameters stored in a UNXSContext
	 * and stores the result into the result field.
	 */
	protected UNXSContext estimateStep(XTCtransaction transaction,
			UNXSContext previousStep) throws XTCexception {
		int targetVocid = previousStep.getTargetVocID();
		int previousVocid = previousStep.getPreviousVocID();
		Axis axis = previousStep.getAxis();
		IctusAxes tempAxes = null;
		RecursionTable tempRecAxis = null;
		double stepResult = 0;
			
		if (previousStep.getStepCount() == 0) {
			// first step
			switch(axis) {
			case CHILD:
				stepResult = (this.root == targetVocid)?1:0;
				break;
			case DESCENDANT:
				// A target name that never occurred in the document yields zero.
				tempAxes = this.nodeAxes.get(targetVocid);
				stepResult = (tempAxes == null)?0:tempAxes.getFreq();
				break;
			default:
				break;
			}
			previousStep.setLastNoDivisorCardinality(stepResult);
		}
		
		else {
			// Has descendant uses to add up.
			tempAxes = this.nodeAxes.get(previousVocid);			
			tempRecAxis = tempAxes.getCounts(axis, targetVocid);
			if (tempRecAxis == null) { 
				previousStep.setResult(0);
				return previousStep;
			}
			double totVocidOnAxis = 1;
			double lastNoDivisorCardinality = 0;
			int grLvl = previousStep.getGreatestRecLevel();
			stepResult = tempRecAxis.getDestinationCount(grLvl);
			
			switch (previousStep.paramEstimationMethod) {
			case TOTAL_FREQ:
				totVocidOnAxis = tempAxes.getFreq();
				break;
			case NO_DIVISOR:
				totVocidOnAxis = 1;
				break;
			case LAST_STEP:
				totVocidOnAxis = previousStep.getPreviousCardinality();
				break;
			case DPC:
				totVocidOnAxis = tempRecAxis.getPathCount(grLvl);
				break;
			case SOURCE_COUNT:
				totVocidOnAxis = tempRecAxis.getSourceCount(grLvl);
				break;
			// Example: last undivided 20, source frequency 10, destination count 6 gives 20/10*6 =
			// 12. The divisor is reset to 1 so the division below leaves that value unchanged.
			case INTERPOLATION:
				// Scales this step's destination count by the previous step's
				// undivided cardinality relative to the source node's frequency.
				lastNoDivisorCardinality = previousStep.getLastNoDivisorCardinality();
				totVocidOnAxis = tempAxes.getFreq();
				previousStep.setLastNoDivisorCardinality(stepResult);
				stepResult = lastNoDivisorCardinality / totVocidOnAxis * stepResult;
				totVocidOnAxis = 1;
				break;
			default:
				break;
			}
			// A zero divisor is treated as 1, so an empty count returns the raw destination count
			// instead of infinity or NaN.
			stepResult /= (totVocidOnAxis==0)?1:totVocidOnAxis;
		}
		
		previousStep.setResult(stepResult);
		if (previousStep.getPredicate() != null)
			estimatePredicate(transaction, previousStep);		
		return previousStep;
	}
	
	/**
	 * Estimates a predicate in the NodeStep indicated by the given
	 * UNXSContext.
	 * 
	 * Requires that a parent step has already been estimated before.
	 */
	protected void estimatePredicate(XTCtransaction trx,
			UNXSContext nodeStep) throws XTCexception {			
		XTCxpathPredicate currPred = nodeStep.getPredicate();		
		XTCxpathXObject[] pathObjs = new XTCxpathXObject[2];
		pathObjs[0] = currPred.getXPathXObject1();
		pathObjs[1] = currPred.getXPathXObject2();		
		int predOpType = currPred.getOperatorType();
		
		// Check for the XPath syntax sometimes evaluating to './text'.
		// In that case nothing will be done.
		if (pathObjs[0].toString().equals("./text")) { 
			return;
		}
		
		int stepsTotalCard = 0; // must not (!) be target occurrence estimation;
								// otherwise a step's result will be its predicate's
								// cardinality.
		double[] objCards = {0, 0}; // paths as objects on doubles
		
		// AND/OR operator:
		if (predOpType == 4 ||
			predOpType == 3) {			
			// We have to estimate the two objects. Again PathSelectivity and Factors
			// are used.
			for (int i=0; i<2; i++) 
			{
				String curObjStr = pathObjs[i].toString();
				// Remove a leading dot (relative axis here) if necessary
				if (curObjStr.charAt(0) == '.')
					curObjStr = curObjStr.substring(1);
				
				XTCxpathStepEstimation firstStep =
					new XTCxpathExpressionEstimate(dbServices, curObjStr).getFirstStep();
				// The copy shares the occurrence table with nodeStep, so estimating an object also
				// records its occurrences in the outer context.
				UNXSContext temp = new UNXSContext(nodeStep);
				temp.setPredicate(null);
				temp.setAxis(firstStep.getAxisStr());
				temp.setTargetVocID(
					firstStep.getTargetVocid(trx, nodeStep.getLocator()));
				temp = estimateStep(trx, temp);
				objCards[i] = temp.getStepResult();
			}
			
			// using total frequency on axis
			stepsTotalCard = this.nodeAxes.get(
				nodeStep.getPreviousVocID()).getTotalFreqOnAxis(Axis.CHILD);
			double result = nodeStep.getStepResult(); 
			
			// Normalize the object cards:
			for (int i=0; i<objCards.length; i++) {
				// Integer zero is converted to 0.0 here, so a node with no child occurrences gives
				// Infinity or NaN.
				objCards[i] /= stepsTotalCard; 
			}
			
			if (predOpType == 4)
				result = objCards[0]*objCards[1]*result;
			else
				result = (objCards[0] + objCards[1])*result;
			nodeStep.setResult(result);
		}
		else if (predOpType == 1) {
			// Single path object: scale the step result by its selectivity.
			String curObjStr = pathObjs[0].toString();
			// Remove a leading dot (relative axis here) if necessary
			if (curObjStr.charAt(0) == '.')
				curObjStr = curObjStr.substring(1);
			
			XTCxpathStepEstimation firstStep =
				new XTCxpathExpressionEstimate(dbServices, curObjStr).getFirstStep();
			UNXSContext temp = new UNXSContext(nodeStep);
			temp.setAxis(firstStep.getAxisStr());
			temp.setTargetVocID(
				firstStep.getTargetVocid(trx, temp.getLocator()));
			temp.setPredicate(null);
			objCards[0] = estimateStep(trx, temp).getStepResult();
			stepsTotalCard = this.nodeAxes.get(
				nodeStep.getPreviousVocID()).getTotalFreqOnAxis(Axis.CHILD);
			double result = nodeStep.getStepResult();
			// Example: the object estimates 3 of 12 children, so a step of 8 becomes 3/12*8 = 2.
			nodeStep.setResult(objCards[0] / stepsTotalCard * result);
		}
	}

	/**
	 * Creates a byte array that contains all the UNXS stuff in an
	 * addressable way.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		// This serializes the whole estimator, including its superclass state, so the byte count
		// in view reflects Java serialization and not the fixed-point sizes.
		oos.writeObject(this);
		oos.flush();
		return bos.toByteArray();
	}

	/**
	 * Displays all IctusAxes objects, or the UNXS nodeAxes Hashtable, respectively.
	 * 
	 * @param trx							This session's XTCtransaction object.
	 * @param docName						The MVD's name.
	 * @param writer						The output stream writer for cosole output.
	 * @throws XTCexception					If IO problems occure while serializing
	 * 										this structure.
	 */
	@Override
	public void view(XTCtransaction trx, String docName, PrintWriter writer) throws XTCexception {
		Map.Entry<Integer, IctusAxes> pairs;
		IctusAxes tempAxes;
		String nodeStr;
		
		try {
			for (Iterator<Map.Entry<Integer, IctusAxes>> it = this.nodeAxes.entrySet().iterator(); it.hasNext(); ) {
				pairs = it.next();
				tempAxes = pairs.getValue();
				nodeStr = pairs.getKey().toString();
				nodeStr = this.dbServices.getName(trx, docName, pairs.getKey());
				writer.println("NODE: " + nodeStr +  " (" + pairs.getKey() + ")" + " FREQ: " + pairs.getValue().getFreq() + " \n{");
				tempAxes.view(trx, docName, writer);
				writer.println("}");												
			}

			int sizeBytes = this.toByteArray().length;
			int numNodes = this.nodeAxes.size();
			writer.println("------------------------------------------------");
			writer.println("Number of nodes: " + numNodes);
			// With no nodes this prints NaN or Infinity for the per-node value instead of failing.
			writer.println("Storage size in bytes: " + sizeBytes + " Per node: " + ((float)sizeBytes/(float)numNodes));
			writer.println("Calculated minimal size requirement: " + (this.getMinimumRequiredSize() + (UNXS.SIZE_INDEX_OVERHEAD * this.nodeAxes.size())));
			writer.println("Calculated without DPC: " + (this.getMinimumRequiredSize(false) + (UNXS.SIZE_INDEX_OVERHEAD * this.nodeAxes.size())));
		}
		catch (IOException ex) {
			throw new XTCexception(ex);
		}		
	}
	
	/**
	 * @see #getMinimumRequiredSize(boolean)
	 * @return									The estimated size of this UNXS
	 * 											structure in bytes using DPC information
	 * 											if it's available.
	 */
	public int getMinimumRequiredSize() {
		return this.getMinimumRequiredSize(true);
	}
	
	/**
	 * Returns an approximation of the byte size of this UNXS structure in main
	 * memory.
	 * 
	 * The size is computed as the sum of
	 * 		3				(root vocid, it nr of recursive tables)
	 * 		+ it nr of (vocid + required sizes of IctusAxes)
	 * 
	 * @param withDPC							Whether DPC information should be
	 * 											included in computation of the required size.
	 * @return									Size of this UNXS structure in
	 * 											bytes in main memory.
	 */
	public int getMinimumRequiredSize(boolean withDPC) {
		int retval = 0;
		for (IctusAxes tempAxis : this.nodeAxes.values()) {
			retval += UNXS.SIZE_VOCID;
			retval += tempAxis.getMinimumRequiredSize(withDPC);
		}
		// The fixed 3 bytes cover the root vocid and the number of recursive tables, as described
		// above.
		return retval + 3;
	}
	
	/**
	 * Sets source -> (recursion level) -> dest path
	 * counts for the PathCounter helper class in mem
	 * to this UNXS model's axes.
	 *
	 * @param paramPathCounts mapping of StepSpecifications to 
	 *     PathCounter highest occurrence values.
	 */
	public void setDPC(Map<StepSpecification, Integer> paramPathCounts) 
			throws UNXSException {		 
		// set DPC to this model's counters
		for (Map.Entry<StepSpecification, Integer> entry : paramPathCounts.entrySet()) {
			// set one path count
			StepSpecification stepSpec = entry.getKey();
			int pathCount = entry.getValue();
			// Throws NullPointerException if the counter reports a step that the synopsis never
			// recorded.
			IctusAxes srcAxes = this.nodeAxes.get(stepSpec.getFromVocID());
			RecursionTable recTable = srcAxes.getCounts(stepSpec.getAxis(),
					 stepSpec.getToVocID());			
			recTable.setPathCount(pathCount, stepSpec.getRecursionLevel());
		}
	}
	
	/**
	 * Returns the vocid of this document's root node.
	 */
	public int getRoot() {
		return this.root;
	}
	
	/**
	 * Sets the root node of this document.
	 * 
	 * @param root							The vocid of that root.
	 */
	public void setRoot(int root) {
		this.root = root;
	}
	
	@Override
	public void setDbServices(DBServices dbSvcRef) {
		DBServices.debugStatic(this, "Restoring DBServices object in UNXS");
		super.setDbServices(dbSvcRef);
		for (IctusAxes iax: this.nodeAxes.values())
			iax.setDbServices(dbSvcRef);
	}
	
	/**
	 * SAX content handler for reading the actual document data and
	 * computing the UNXS.
	 * 
	 */
	protected class ContentHandler extends InternalDefaultHandler {
		/** A BuildingHelper to acquire the vocids for names. */
		protected final BuildingHelper helper;
		/** The Stack holding this current path. */
		protected Stack<Node> currentPath = null;
		protected PathCounter pathCounter = null;
		public UNXS unxs;
		private boolean recursive;
		private boolean supportsDPC;

		/**
		 * @param helper						A BuildingHelper to be referenced for
		 * 										determining vocids from names.
         * @throws XTCexception					If the path counter could not be
		 * 										created.
		 */
		public ContentHandler(BuildingHelper helper, boolean recursive,
				boolean supportsDPC, UNXS unxs) throws XTCexception {
			this.helper = helper;
			this.unxs = unxs;
			this.recursive = recursive;
			this.supportsDPC = supportsDPC;
			this.currentPath = new Stack<Node>();
			if (supportsDPC)
				this.pathCounter = new PathCounter(recursive);
		}

		@Override
		public void startDocument() {
			// nothing to do
		}
		
		@Override
		public void endDocument() {
			if (this.supportsDPC)
				try {
					// A failure while applying the path counts is printed and parsing continues,
					// so the synopsis stays without DPC.
					this.unxs.setDPC(this.pathCounter.getCounts());
				} catch (UNXSException ex) {
					ex.printStackTrace();
				}
		}
		
		@Override
		public void startElement(String nsURI, String localName,
				String qName, InternalAttributes atts, XTCdeweyID deweyID)
				throws SAXException {
			try {
				int vocID = helper.getVocID(qName);
				// set the root (this was the first node) and make sure that it
				// is not changed
				if (this.currentPath.size() == 0)
					this.unxs.setRoot(vocID);
				this.currentPath.push(new Node(vocID));		
				this.buildSynopsis(currentPath);
				if (this.supportsDPC)
					this.pathCounter.computePath(currentPath);
								
				// go through all existing attributes. For example:
				// <OMEDROCS><taxon taxonName="taxon 2" /></OMEDROCS>
				// <OMEDROCS> is there as vocid -> / child count (1)
				// for taxon (vocid) -> attribute /taxonName (vocid) (1)
				if (atts != null) { 
					for (int i = 0; i < atts.getLength(); i++) {
						int attVocID = helper.getVocID(atts.getQName(i));
						this.currentPath.push(new Node(attVocID));
						// Each attribute is pushed as a child of its element only long enough to
						// count it, then popped so that it never becomes an ancestor.
						this.buildSynopsis(currentPath);
						this.currentPath.pop();
					}			
				}
			} catch (XTCexception ex) {
				throw new SAXException(ex.getMessage());
			}
		}

		/**
		 * Builds up the UNXS synopsis by adding up all node occurrences concerning
		 * a newly set node on the current path.
		 * 
		 * @param currentPath			The actual document branch.
		 * @throws XTCexception			Whether adding a occurrence failed.
		 */
		private void buildSynopsis(Stack<Node> currentPath) throws XTCexception {
			int vocID = currentPath.peek().getVocID();
			unxs.insertNode(vocID);
			ArrayList<NodeOccurrence> descAxesUsed = 
				new ArrayList<NodeOccurrence>();		
			for (Node node : currentPath) {
				// Compares by reference, so an ancestor with the same vocid as the current node is
				// still processed.
				if (node == currentPath.peek())
					continue;
				int nodeVocID = node.getVocID();
				// child axis check:
				boolean isChild = currentPath.indexOf(node) ==
					currentPath.size()-2;
				// rec level check:
				int nodeRecursion = 0;
				int targetRecursion = 0;
				if (this.recursive) {
					// recursive number of node ones
					for (int i = 0; i < currentPath.indexOf(node); i++) {
						if (currentPath.get(i).getVocID() == nodeVocID)
							nodeRecursion++;
					}
					//recursive number of target nodes
					for (int i = currentPath.indexOf(node) + 1; i < currentPath.size() - 1; i++) {
						if (currentPath.get(i).getVocID() == vocID)
							targetRecursion++;
					}
				}
				
				// start to add occurrences for the current node				
				if (isChild) {
					// normal child/parent treatment
					unxs.addOccurrence(Axis.CHILD, nodeVocID, vocID, nodeRecursion,
							!node.elementProcessed(vocID, Axis.CHILD, nodeRecursion));

					// The parent occurrence is checked and marked under the CHILD key on the
					// ancestor node. This keeps it in line with the child axis at targetRecursion.
					unxs.addOccurrence(Axis.PARENT, vocID, nodeVocID,
							targetRecursion, !node.elementProcessed(vocID,
							Axis.CHILD, targetRecursion));
				
					// mark as processed:
					node.setProcessed(vocID, Axis.CHILD, nodeRecursion);				
					node.setProcessed(vocID, Axis.CHILD, targetRecursion);
				}
				// normal descendant/ancestor treatment (child is counted also
				// as descendant)
				unxs.addOccurrence(Axis.DESCENDANT, nodeVocID, vocID, nodeRecursion,
						!node.elementProcessed(vocID, Axis.DESCENDANT, nodeRecursion),
						!descAxesUsed.contains(new NodeOccurrence(node.getVocID(),
								Axis.DESCENDANT, nodeRecursion)));
				unxs.addOccurrence(Axis.ANCESTOR, vocID, nodeVocID, targetRecursion,
						!node.elementProcessed(vocID, Axis.DESCENDANT, targetRecursion),
						!descAxesUsed.contains(new NodeOccurrence(node.getVocID(),
								Axis.ANCESTOR, targetRecursion)));
								
				// mark as processed:
				node.setProcessed(vocID, Axis.DESCENDANT, nodeRecursion);				
				node.setProcessed(vocID, Axis.DESCENDANT, targetRecursion);
				
				// remember which node occurrences were already used on the
				// descendant/ancestor axes for the current node
				descAxesUsed.add(new NodeOccurrence(node.getVocID(),
						Axis.DESCENDANT, nodeRecursion));
				descAxesUsed.add(new NodeOccurrence(node.getVocID(),
						Axis.ANCESTOR, targetRecursion));
			}						
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			this.currentPath.pop();
		}
		
		/**
		 * A temporary structure to identify and memorize nodes within the reading
		 * a document.
		 */
		public class Node {
			private int vocid;
			
			private ArrayList<NodeOccurrence> nodesProcessed;
			
			public Node(int pName) {
				this.vocid = pName;
				this.nodesProcessed = new ArrayList<NodeOccurrence>();
			}
			
			public int getVocID() {
				return this.vocid;
			}
			
			public boolean elementProcessed(int vocid, Axis axis, int level) {
				NodeOccurrence occ = new NodeOccurrence(vocid, axis, level);
				return this.nodesProcessed.contains(occ); 
			}
			
			public void setProcessed(int vocid, Axis axis, int level) {
				NodeOccurrence occ = new NodeOccurrence(vocid, axis, level);
				// The list keeps each occurrence only once; contains is a linear scan.
				if (!this.nodesProcessed.contains(occ))		
					this.nodesProcessed.add(occ);
			}
			
			@Override
			public String toString() {
				return (new Integer(vocid)).toString();
			}
		}
		
		/**
		 * Temporary data structure to memorize nodes used on a specific axis in order to
		 * allow children to be treated as descendants as well.
		 * 
		 */
		public class NodeOccurrence {
			int vocid;
			int level;
			Axis axis;
			
			public NodeOccurrence(int vocid, Axis axis, int level) {
				this.vocid = vocid;
				this.axis = axis;
				this.level = level;
			}
			
			public NodeOccurrence(int vocid, Axis axis) {
				this(vocid, axis, 0);
			}
			
			public NodeOccurrence(int vocid, int level) {
				this(vocid, null, level);
			}
			
			@Override
			public boolean equals(Object obj) {
				if (obj == null) return false;
                if (obj == this) return true;
                if (obj.getClass() != getClass()) return false;
                NodeOccurrence rhs = (NodeOccurrence)obj;
                // Axis is compared by reference, so two constructors that leave it null still
                // match each other.
                return (this.vocid == rhs.vocid && this.axis == rhs.axis &&
                        this.level == rhs.level);
			}
			
			@Override
			public int hashCode() {
				return ((new Integer(this.vocid)).hashCode() +
						this.axis.hashCode() +
						(new Integer(this.level)).hashCode());
			}
			
			@Override
			public String toString() {
				return (new String(this.axis + " " + this.vocid + " L" + this.level));
			}
		}
	}
}
