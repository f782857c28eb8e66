/*
 * Builds a structural summary of an XML document and uses it to estimate how many nodes an XPath
 * expression returns. While the document is parsed, the inner SAX handler gives every element and
 * attribute name (a vocabulary ID) a list of edges to child names. Each edge holds child and
 * parent counters per recursion level; the table plus the root's ID form the kernel. To estimate,
 * the path becomes a list of query nodes and the kernel is walked depth first. The walk yields
 * open and close events whose cardinality and selectivities come from the counters, and these
 * events are matched to query nodes by dotted path labels. The walk stacks live in fields, so one
 * instance runs one estimate at a time.
 */
package xtc.server.docStatInfo.xseed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.docStatInfo.AbstractEstimator;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.EstimationContext;
import xtc.server.docStatInfo.XTCestimatorParameters;
import xtc.server.docStatInfo.XTCstatInfo00;
import xtc.server.docStatInfo.xpath.XTCxpathExpressionEstimate;
import xtc.server.docStatInfo.xpath.XTCxpathStepEstimation;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

public class XTCxseed extends AbstractEstimator {
	
	/** Version number for serialization. */
	private static final long serialVersionUID = 0x1L;

	/** Threshold value of cardinality, if est_card<CARD_THRESHOLD, stop traveling XSEED kernel. */
	public final static int CARD_THRESHOLD = 100;

	/** Number of Node/Edge stored in xseed kernal. */
	private int numberforStorage = 0;
	
	/** Hashtable data strutue for XSEED kernel. */
	private Hashtable<Integer, ArrayList<XTCxSeedEdge>> kernel = null;
	
	/** Document root vocID. */
	private int root;
	
	/** Pathes stack for XSEED kernel traveling. */
	private Stack<XTCxSeedNode> pathTrace = new Stack<XTCxSeedNode>();
	
	/** Flag, if it is the first event. */
	private boolean no_last_event = true;
	
	/** Current traveling path. */
	private Stack<Integer> curV = new Stack<Integer>();
	
	/** Estimator descriptor. */
	private XTCstatInfo00.XTCestimatorDescriptor descriptor = null;
	
	/** XML estimator parameters definition. */
	private XTCestimatorParameters estimationParams;
	
	/** Construct XSEED kernel by SAX parsing the document. */
	public XTCxseed(BuildingHelper helper) throws XTCexception{
		// The handler is created with the same helper and is filled entirely by the parse. The
		// kernel field is assigned only after both the parse and the root lookup succeed, so a
		// failing document leaves it null.
		super(helper);
		// Construct Kernel data structure
		ContentHandler constructHandler = new ContentHandler(helper);
		// saxParse drives the handler's startElement and endElement callbacks; the edge counters
		// hold their final values only after it returns.
		helper.saxParse(constructHandler);
		
		XTCnode rootNode = dbServices.getNodeMgr().getRootNode(helper.transaction, helper.locator);
		// Without a stored root node the walk would have no vertex to start from, so construction
		// fails here.
		if (rootNode == null){
			throw new XTCexception(" Document root node cannot be found.");
		}
		// The root's name goes through the same helper lookup that keyed the kernel, so next_event
		// can start the walk at this ID.
		int rootVocID = helper.getVocID(rootNode.getData());
		this.kernel = constructHandler.vertex;
		this.root = rootVocID;
	}

	/** Set kernel directly. */
	public void setKernel(Hashtable<Integer, ArrayList<XTCxSeedEdge>> kernel) {
		// Stores the given table itself, which every later estimate and view reads.
		this.kernel = kernel;
	}

	/** Set root directly. */
	public void setRoot(int root) {
		// The root must be a key of the kernel, because visit_next_child reads the edge list of
		// the current vertex from it, starting with the root.
		this.root = root;
	}

	/** Get document root vocabulary ID. */
	public int getRoot(){
		return this.root;
	}
	
	/** Get XSEED kernel. */
	public Hashtable<Integer, ArrayList<XTCxSeedEdge>> getKernel() {
		return this.kernel;
	}
	
	public int estimateCardinality(String query, int txnID) throws XTCexception {
		return 0;
	}

	/** Simple cardinality estimation for descendant axe ('//'). */
	public int estimateCardinalitySiple(ArrayList<Integer> query) {
		// Takes the count for the last ID of a path of vocabulary IDs: the child counter of the
		// edge from the second-to-last ID to the last, at the path's recursion level, scaled by
		// fsel of the path without its last ID. The list needs at least two IDs, and the last must
		// be a child edge of the second-to-last. When the parent ID is not a kernel key the result
		// is 0.
		int count = 0;
		// Each ID maps to its occurrence count minus one, so the largest value is the path's
		// recursion level; for [5, 7, 5] the map is {5=1, 7=0} and max is 1.
		Hashtable<Integer, Integer> hashTable = new Hashtable<Integer, Integer>();
		Iterator iterator = query.iterator();
		while (iterator.hasNext()) {
			Integer key = (Integer) iterator.next();
			if (hashTable.containsKey(key)) {
				int occ = hashTable.get(key);
				occ++;
				hashTable.put(key, occ);
			} else {
				hashTable.put(key, 0);
			}
		}
		Enumeration e = hashTable.elements();
		// The first value seeds the maximum; enumeration order does not affect the result.
		int max = (Integer) e.nextElement();
		while (e.hasMoreElements()) {
			int temp = (Integer) e.nextElement();
			if (max < temp) {
				max = temp;
			}
		}
		int result = 0;
		double fsel = 0;
		double bsel = 0;
		// estimate cardinality
		if (kernel.containsKey(query.get(query.size() - 2))) {
			// The probe edge built only from the child ID finds the stored edge through indexOf.
			ArrayList<XTCxSeedEdge> aList = kernel
					.get(query.get(query.size() - 2));
			XTCxSeedEdge childEdge = aList.get(aList
					.indexOf(new XTCxSeedEdge(query.get(query.size() - 1))));
			fsel = fsel(new ArrayList(query.subList(0, query.size() - 1)));
			// For example, child counter 40 at level max and prefix fsel 0.25 give 10; the int
			// cast truncates any fraction.
			result = (int) (childEdge.getChild(max) * fsel);
		}

		return result;
	}

	/** Calculate f_select value of a '//' query. */
	public double fsel(ArrayList<Integer> query) {
		int count = 0;
		// Same recursion-level count as in estimateCardinalitySiple, recomputed for every prefix
		// on the way down the recursion.
		Hashtable<Integer, Integer> hashTable = new Hashtable<Integer, Integer>();
		Iterator iterator = query.iterator();
		while (iterator.hasNext()) {
			Integer key = (Integer) iterator.next();
			if (hashTable.containsKey(key)) {
				int occ = hashTable.get(key);
				occ++;
				hashTable.put(key, occ);
			} else {
				hashTable.put(key, 0);
			}
		}
		Enumeration e = hashTable.elements();
		int max = (Integer) e.nextElement();
		while (e.hasMoreElements()) {
			int temp = (Integer) e.nextElement();
			if (max < temp) {
				max = temp;
			}
		}
		// A path of one ID is the recursion's base case and selects everything, giving 1.
		if (query.size() > 1) {
			// Is A(query) in kernel?
			if (kernel.containsKey(query.get(query.size() - 2))) {
				ArrayList<XTCxSeedEdge> aList = kernel.get(query
						.get(query.size() - 2));
				XTCxSeedEdge childEdge = aList.get(aList
						.indexOf(new XTCxSeedEdge(query.get(query.size() - 1))));
				// coi totals the child counters at level max over every edge in the kernel ending
				// at the last ID, that is, all occurrences of that name at this level under any
				// parent.
				int coi = 0;
				Iterator kernel_it = kernel.entrySet().iterator();
				while (kernel_it.hasNext()) {
					Map.Entry pairs = (Map.Entry) kernel_it.next();
					Iterator it2 = ((ArrayList<XTCxSeedEdge>) pairs.getValue()).iterator();
					while (it2.hasNext()) {
						XTCxSeedEdge pairs2 = ((XTCxSeedEdge) it2.next());
						// The getNumPairs check keeps getChild(max) within the counters that edge
						// holds.
						if (pairs2.equals(new XTCxSeedEdge((query.get(query
								.size() - 1)))) && pairs2.getNumPairs() - 1 >= max) {
							coi = coi + pairs2.getChild(max);
						}
					}
				}
				// Recursing on the prefix means each path step adds one scan of the whole kernel.
				double fsel = fsel(new ArrayList(query.subList(0, query.size() - 1)));
				// Trace: with r→a counter 10 and no other parent of a, fsel([r,a]) = 10·1/10 = 1.
				// With a→b at 30 and c→b at 10, fsel([r,a,b]) = 30·1/40 = 0.75.
				return (childEdge.getChild(max) * fsel / coi);
			} else {
				// A parent ID that is not a kernel key has no edges, so nothing is selected.
				return 0;
			}
		} else {
			return 1;
		}
	}
	
	/** Calculate b_select value of a '//' query. */
	public double bsel(ArrayList<Integer> query){
		int count = 0;
		Hashtable<Integer, Integer> hashTable = new Hashtable<Integer, Integer>();
		Iterator iterator = query.iterator();
		while(iterator.hasNext()){
			Integer key = (Integer)iterator.next();
			if(hashTable.containsKey(key)){
				int occ = hashTable.get(key);
				occ++;
				hashTable.put(key, occ);
			}
			else{
				hashTable.put(key, 0);
			}
		}
		Enumeration e = hashTable.elements();
		int max = (Integer) e.nextElement();
		while(e.hasMoreElements()){
			int temp = (Integer) e.nextElement();
			if(max < temp){
				max = temp;
			}
		}
		// As in fsel, a single ID selects everything.
		if (query.size()>1) {
			// is A(query) in kernel?
			if (kernel.containsKey(query.get(query.size() - 2))) {
				ArrayList<XTCxSeedEdge> aList = kernel.get(query
						.get(query.size() - 2));
				XTCxSeedEdge childEdge = aList.get(aList
						.indexOf(new XTCxSeedEdge(query.get(query.size() - 1))));
				// Unlike fsel, coi here totals the child counters of edges ending at the parent
				// ID, the second-to-last one, which counts the parent's occurrences at level max.
				int coi = 0;
				Iterator it = kernel.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					Iterator it2 = ((ArrayList) pairs.getValue()).iterator();
					while (it2.hasNext()) {
						XTCxSeedEdge pairs2 = ((XTCxSeedEdge) it2.next());
						if (pairs2.equals(new XTCxSeedEdge((query.get(query
								.size() - 2))))
								&& pairs2.getNumPairs() - 1 >= max) {
							coi = coi + pairs2.getChild(max);
						}
					}
				}
				// The fraction of parents that have this child; for example, parent counter 4 over
				// coi 8 gives 0.5. The cast forces floating-point division.
				return (double) childEdge.getParent(max) / coi;
			} else {
				return 0;
			}
		}
		else{
			return 1;
		}
	}

	/** XSEED cardinality estimate. */
	@SuppressWarnings("unchecked")
	public int card_est(ArrayList<XTCxSeedNode> query) {
		// matchSet keeps, for each query vertex, the open events matched to it in walk order.
		// Query nodes with the same vocabulary ID share one list, which is why each carries a
		// recursion level that selects its own entry in that list.
		Hashtable<Integer, ArrayList<XTCxSeednodeEvent>> matchSet = new Hashtable<Integer, ArrayList<XTCxSeednodeEvent>>();
		// initialize matchset hashtable
		for (XTCxSeedNode qnode : query) {
			matchSet.put(qnode.getVertex(), new ArrayList<XTCxSeednodeEvent>());
		}

		//start traveling xseed kernel from root vertex
		curV.push(root);
		// Only the first query node is a candidate for the root's open event.
		ArrayList<XTCxSeedNode> nextPredicates = new ArrayList<XTCxSeedNode>();
		XTCxSeedNode predicate = query.get(0);
		nextPredicates.add(predicate);
		// tempPredicates holds one candidate list per open kernel node. Each OPEN pushes and each
		// CLOSE pops, so the top always belongs to the parent of the next node to open.
		Stack<ArrayList<XTCxSeedNode>> tempPredicates = new Stack<ArrayList<XTCxSeedNode>>();
		tempPredicates.push(nextPredicates);
		int result = 0;
		// Events come from next_event until the end-of-stream event, which arrives once the root
		// has closed.
		for (XTCxSeednodeEvent next_event = next_event();next_event.getTypeEvent() != XTCxSeednodeEvent.EOS_EVENT; next_event = next_event()) {
			nextPredicates = new ArrayList<XTCxSeedNode>();
			if (next_event.getTypeEvent() == XTCxSeednodeEvent.OPEN_EVENT) {
				// Candidates for this node come from its parent's frame.
				ArrayList<XTCxSeedNode> parentPredicates = tempPredicates.peek();
				Iterator<XTCxSeedNode> predicates_iterator = parentPredicates.iterator();
				while (predicates_iterator.hasNext()) {
					XTCxSeedNode ppredicate = predicates_iterator.next();
					// The label "*" matches any name.
					if (ppredicate.getLabel().equals(next_event.getLabel()) || ppredicate.getLabel().equals("*")) { // kernel event match the query node test
						int pid = ppredicate.getVertex();
						Iterator<XTCxSeedNode> it_query = query.iterator();
						while (it_query.hasNext()) {
							XTCxSeedNode qnode = it_query.next();
							// On a match, every query node after the matched one becomes a
							// candidate for the children, not just the next one; contains stops
							// duplicates when several parent candidates match.
							if (qnode.getQueryIndex() > ppredicate.getQueryIndex() && !nextPredicates.contains(qnode)) {
								nextPredicates.add(qnode);
							} 
						}
						if (matchSet.containsKey(pid)) {
							ArrayList<XTCxSeednodeEvent> curItem = matchSet.get(pid);
							curItem.add(next_event);
							matchSet.put(pid, curItem);
						} else {
							ArrayList<XTCxSeednodeEvent> curItem = new ArrayList<XTCxSeednodeEvent>();
							curItem.add(next_event);
							matchSet.put(pid, curItem);
						}
					}
					// A candidate on a descendant axis is carried into every deeper frame whether
					// it matched or not, while a child-axis candidate is only tried one level
					// down.
					if (ppredicate.getAxis().indexOf("//") >= 0) {
						nextPredicates.add(ppredicate);
					}
				}
				tempPredicates.push(nextPredicates);
			} else if (next_event.getTypeEvent() == XTCxSeednodeEvent.CLOSE_EVENT) {
				// At each close, the chain of matches from the first query node onward is checked
				// against the current lists.
				ArrayList<XTCxSeednodeEvent> anchor_nodes = matchSet.get(query.get(0).getVertex()); //get matchset of first query node
				// Without a match of the first query node, the closing node completes no match.
				if (anchor_nodes.isEmpty()) {
					// Popping here keeps tempPredicates in step with the walk even though the loop
					// skips ahead.
					tempPredicates.pop();
					continue;
				}
				// The earliest match of the first query node anchors the chain.
				XTCxSeednodeEvent anchor = anchor_nodes.get(0);
				// match_flag drops to 0 at the first broken link and stays 0 for every later query
				// node in this pass.
				int match_flag = 1;
				// check ancestor descendant relationship
				for (int i = 1; i < query.size(); i++) {
					ArrayList<XTCxSeednodeEvent> match_nodes = matchSet.get(query.get(i).getVertex()); //get matchset of current query node
					// recLevel picks which entry of a shared list belongs to this query node.
					int recLevel = query.get(i).getRecursionLevel();
					// On a descendant axis, the link only needs a label prefix. Labels end in '.',
					// so "1.2." is a prefix of "1.2.5." but not of "1.20.".
					if (query.get(i).getAxis().contains("//")) {
						if (match_nodes.size() > recLevel && match_nodes.get(recLevel).getDeweyID().startsWith(anchor.getDeweyID()) && match_flag==1) {
							anchor = match_nodes.get(recLevel);
						} else {
							// On a broken link, every entry from recLevel onward in this node's
							// list is dropped. The same happens to all later nodes, since
							// match_flag stays 0.
							match_flag = 0; //match_flag=0 : no 'AD' relationship
							ArrayList<XTCxSeednodeEvent> deletedNodes = new ArrayList<XTCxSeednodeEvent>();
							// Entries are gathered first and then removed, so the list is not
							// changed while it is being indexed.
							for (int k = recLevel; k < match_nodes.size(); k++) {
								deletedNodes.add(match_nodes.get(k));
							}
							for (XTCxSeednodeEvent dnode : deletedNodes) {
								match_nodes.remove(dnode);
							}
							matchSet.put(query.get(i).getVertex(), match_nodes);
						}

					} else {
						// A child axis also needs exactly one more label component: "1.2." splits
						// into 2 parts and "1.2.3." into 3, because split drops the trailing empty
						// string.
						if (match_nodes.size() > recLevel && match_nodes.get(recLevel).getDeweyID().startsWith(anchor.getDeweyID()) && match_flag==1 
								&& (match_nodes.get(recLevel).getDeweyID().split("\\.").length - anchor.getDeweyID().split("\\.").length == 1)) {
							anchor = match_nodes.get(recLevel);
						} else {
							match_flag = 0;
							ArrayList<XTCxSeednodeEvent> deletedNodes = new ArrayList<XTCxSeednodeEvent>();
							for (int k = recLevel; k < match_nodes.size(); k++) {
								deletedNodes.add(match_nodes.get(k));
							}
							for (XTCxSeednodeEvent dnode : deletedNodes) {
								match_nodes.remove(dnode);
							}
							matchSet.put(query.get(i).getVertex(), match_nodes);
						}
					}
				}
				// check whether there is still a relationship between the remaining query nodes.
				// note: first query node is removed
				//query nodes: P1 (anchor) <- P (parent) -> P2
				//using the result of last process, here we got a potential P - match_nodes.get(recLevel)
				//we need to determine P is a valid choice for current solution by traveling through its children(P2)
				anchor_nodes = matchSet.get(query.get(0).getVertex());
				// Entry 0 of the first node's list survives the trimming above, because a later
				// query node sharing its vertex has recursion level 1 or more.
				anchor = anchor_nodes.get(0);
				// This second pass checks that the chain holds end to end over the trimmed lists
				// without changing them; for a one-node query fin_flag stays true.
				boolean fin_flag = true;
				for (int i = 1; i < query.size(); i++) {
					ArrayList<XTCxSeednodeEvent> match_nodes = matchSet.get(query.get(i).getVertex());
					int recLevel = query.get(i).getRecursionLevel();
					if (query.get(i).getAxis().contains("//")) {
						if (match_nodes.size() > recLevel && match_nodes.get(recLevel).getDeweyID().startsWith(anchor.getDeweyID()) && match_flag==1) {
							anchor = match_nodes.get(recLevel);
						} else {
							fin_flag = false;
							break;
						}
					} else {
						if (match_nodes.size() > recLevel && match_nodes.get(recLevel).getDeweyID().startsWith(anchor.getDeweyID()) && match_flag==1
								&& ( match_nodes.get(recLevel).getDeweyID().split("\\.").length - anchor.getDeweyID().split("\\.").length == 1)) {
							anchor = match_nodes.get(recLevel);
						} else {
							fin_flag = false;
							break;
						}
					}
				}
				// result_flag records whether the closing node itself was matched to any query
				// node.
				boolean result_flag = false;
				for (int i = 0; i < query.size(); i++) {
					ArrayList<XTCxSeednodeEvent> match_nodes = matchSet.get(query.get(i).getVertex());
					Iterator matchnodes_it = match_nodes.iterator();
					while (matchnodes_it.hasNext()) {
						XTCxSeednodeEvent itemnode = (XTCxSeednodeEvent) matchnodes_it.next();
						if (itemnode.getDeweyID().equals(next_event.getDeweyID()))
							result_flag = true;
					}

				}
				// A complete chain plus a match of the closing node counts as a result, and output
				// adds its estimate.
				if (fin_flag && result_flag) {
					result = result + output(next_event, query.get(0), matchSet, query);
				} else if (result_flag) {
					for (int i = 0; i < query.size(); i++) {
						ArrayList<XTCxSeednodeEvent> match_nodes = matchSet.get(query.get(i).getVertex());
						ArrayList<XTCxSeednodeEvent> items = new ArrayList<XTCxSeednodeEvent>();
						Iterator<XTCxSeednodeEvent> matchnodes_it2 = match_nodes.iterator();
						while (matchnodes_it2.hasNext()) {
							XTCxSeednodeEvent itemnode = matchnodes_it2.next();
							if (itemnode.getDeweyID().startsWith(next_event.getDeweyID())) {
								items.add(itemnode);
							}
						}
						Iterator<XTCxSeednodeEvent> items_it = items.iterator();
						while (items_it.hasNext()) {
							XTCxSeednodeEvent item = items_it.next();
							match_nodes.remove(item);
						}
					}
				}
				// Leaves the closed node's frame.
				tempPredicates.pop();
			}


		}
		// The sum of output's values over every close that completed a match.
		return result;
	}
    // return the estimated cardinality of the result subtree and remove its nodes from match_set
	private int output(XTCxSeednodeEvent pevent, XTCxSeedNode output_node, Hashtable<Integer, ArrayList<XTCxSeednodeEvent>> match_set, ArrayList<XTCxSeedNode> query) {
		// index ends at the first predicate node, or at query.size() when there is none. For
		// queries built by estimate it is at least 1, because the first node is always a step
		// node.
		int index = 0;
		int result = 0;
		Iterator<XTCxSeedNode> query_it = query.iterator();
		while (query_it.hasNext()) {
			XTCxSeedNode qnode = query_it.next();
			if (qnode.isPredicate())
				break;
			index++;
		}
		// check bsel value for predicates
		ArrayList<XTCxSeednodeEvent> match_nodes = match_set.get(query.get(index - 1).getVertex());
		// bsel multiplies the backward selectivity of each predicate match inside pevent's
		// subtree; for example, matches with 0.5 and 0.4 give 0.2.
		double bsel = 1.0;
		for (int i = index; i < query.size(); i++) {
			ArrayList<XTCxSeednodeEvent> nodeevent = match_set.get(query.get(i).getVertex());
			for (XTCxSeednodeEvent event : nodeevent) {
				if (event.getDeweyID().startsWith(pevent.getDeweyID())) {
					bsel = bsel * event.getBsel();
				}
			}
			// delete nodes
			ArrayList<XTCxSeednodeEvent> match_nodes1 = match_set.get(query.get(i).getVertex());
			ArrayList<XTCxSeednodeEvent> items = new ArrayList<XTCxSeednodeEvent>();
			Iterator<XTCxSeednodeEvent> matchnodes_it = match_nodes1.iterator();
			while (matchnodes_it.hasNext()) {
				XTCxSeednodeEvent itemnode = matchnodes_it.next();
				if (itemnode.getDeweyID().startsWith(pevent.getDeweyID())) {
					items.add(itemnode);
				}
			}
			Iterator<XTCxSeednodeEvent> items_it = items.iterator();
			while (items_it.hasNext()) {
				XTCxSeednodeEvent item = items_it.next();
				match_nodes1.remove(item);
			}
			match_set.put(query.get(i).getVertex(), match_nodes1);
		}
		// need to check P/@foo -- How to seperate them?
		result = (int) (result + match_nodes.get(match_nodes.size() - 1).getCardinality() * bsel);
		// delete nodes in match set
		if (query.size() != index) {
			// With predicates, the output node's whole list is emptied.
			match_set.put(query.get(index - 1).getVertex(), new ArrayList<XTCxSeednodeEvent>());
		} else {
			//delete only current one
			ArrayList<XTCxSeednodeEvent> tempevent = match_set.get(query.get(index - 1).getVertex());
			// Without predicates, only the entries for pevent itself are removed, which leaves
			// other open matches for later closes.
			ArrayList<XTCxSeednodeEvent> items = new ArrayList<XTCxSeednodeEvent>();
			Iterator<XTCxSeednodeEvent> items_it = tempevent.iterator();
			while (items_it.hasNext()) {
				XTCxSeednodeEvent itemnode = items_it.next();
				if (itemnode.getDeweyID().equals(pevent.getDeweyID()))
					items.add(itemnode);
			}
			Iterator<XTCxSeednodeEvent> items_it2 = items.iterator();
			while (items_it2.hasNext()) {
				XTCxSeednodeEvent itemnode = items_it2.next();
				tempevent.remove(itemnode);
			}
			match_set.put(query.get(index - 1).getVertex(), tempevent);
		}
		return result;
	}

	/** Traveling to next event of XSEED kernel. */
	private XTCxSeednodeEvent next_event() {
		XTCxSeednodeEvent current_event = null;
		if (this.pathTrace.isEmpty()) { //pathTrace empty means that 1.open document root vertex 2. no more events
			// no_last_event tells the first call (walk not yet started) apart from a finished
			// walk; estimate sets it back to true before each run.
			if (this.no_last_event == false) {
				// The root has closed and the walk is over.
				current_event = new XTCxSeednodeEvent(XTCxSeednodeEvent.EOS_EVENT, 0, 0, 0, 0, 0, "");
			} else {
				// The root node, labelled "1.", seeds pathTrace. card_est has already pushed the
				// root onto curV, and the OPEN event reads its vertex from there.
				this.pathTrace.push(new XTCxSeedNode(root, 1, 1.0, 1.0, 0, 0, "1."));
				this.no_last_event = false;
				current_event = new XTCxSeednodeEvent(XTCxSeednodeEvent.OPEN_EVENT, this.curV.peek(), 1, 1, 1, 0, "1.");
			}
		} else {
			XTCxSeednodeEvent next_event = visit_next_child();
			current_event = next_event;
		}
		return current_event;
	}

	/** Visit children of previous expanded vertex of XSEED kernel. */
	private XTCxSeednodeEvent visit_next_child() {
		// The top of pathTrace is the node being expanded, and curV's top is its vertex; the two
		// stacks are pushed and popped together.
		XTCxSeedNode nextNode = this.pathTrace.peek();
		XTCxSeedNode cur_child = null;
		XTCxSeednodeEvent next_event = null;
		// Every vertex reached must be a kernel key. ContentHandler gives each name it sees an
		// entry, so this holds for the kernels it builds.
		ArrayList<XTCxSeedEdge> aList = kernel.get(this.curV.peek());
		// The loop resumes at the node's child counter, so each call continues from the edge after
		// the one the last OPEN used.
		while (aList.size()>nextNode.getChd_CNT()){
			XTCxSeedEdge nxt_edge = aList.get(nextNode.getChd_CNT());
			// The counter is raised before estimating, so the first child gets position 1 in its
			// label ("1." gives "1.1.").
			this.pathTrace.peek().incrementChd_CNT();
			// end_traveling pushes the child onto pathTrace only when it is not stopped. Stopped
			// children are skipped but still use up a position, so labels can have gaps.
			boolean satisfied = end_traveling(nxt_edge,this.pathTrace.peek().getChd_CNT(),nextNode.getDeweyID());
			if (!satisfied){
				// curV follows pathTrace so the next call reads the child's edges.
				this.curV.push(nxt_edge.getVocID());
				cur_child=this.pathTrace.peek();
				// The recursion level is measured with the child already on the path.
				int Rdeep = getRecursionLevel(this.curV);
				next_event = new XTCxSeednodeEvent(XTCxSeednodeEvent.OPEN_EVENT,cur_child.getVertex(),cur_child.getCardinality(),cur_child.getFsel(),cur_child.getBsel(),Rdeep,cur_child.getDeweyID());
				return next_event;
			}
		}
		// No children are left, so the node closes and leaves both stacks.
		this.pathTrace.pop();//remove previous child when no child of current parent is available 
		this.curV.pop();
		next_event = new XTCxSeednodeEvent(XTCxSeednodeEvent.CLOSE_EVENT,nextNode.getVertex(),nextNode.getCardinality(),nextNode.getFsel(),nextNode.getBsel(),nextNode.getRecursionLevel(),nextNode.getDeweyID());
		return next_event;
	}

	/** Check if the current traveling must stop at this edge (estimated cardinality below CARD_THRESHOLD); otherwise push the child node. */
	private boolean end_traveling(XTCxSeedEdge nxt_edge, int child_id, String dewey_parent) {
		// deep is the parent path's level, used to count the parent's occurrences in est.
		int deep = getRecursionLevel(this.curV);
		// The child is pushed for a moment to measure its level, then popped so curV is unchanged
		// unless the walk actually descends.
		this.curV.push(nxt_edge.getVocID());
		int Rdeep = getRecursionLevel(this.curV);
		this.curV.pop();
		XTCxSeedNode est_result = est(nxt_edge,Rdeep,deep);
		// A stopped child pushes nothing, and visit_next_child moves on to the next edge.
		if(est_result.getStop()){
			return true;
		}
		// The child's label is the parent's label plus its position and a dot; for example, "1.3."
		// and position 2 give "1.3.2.".
		this.pathTrace.push(new XTCxSeedNode(nxt_edge.getVocID(),est_result.getCardinality(),est_result.getFsel(),est_result.getBsel(),0,Rdeep,dewey_parent + Integer.toString(child_id)+"."));
		return false;
	}
	
	/** Get recursion level(Rdeep) of a vertex. */
	private int getRecursionLevel(Stack<Integer> pathTrace){
		// The argument is a stack of vocabulary IDs, such as curV.
		int count = 0;
		// Each ID maps to its count minus one. For [1, 4, 7, 4, 4] the value for 4 is 2, which is
		// returned. The stack must not be empty, and curV always holds at least the root when this
		// runs.
		Hashtable<Integer,Integer> hashTable = new Hashtable<Integer,Integer>();
		Iterator it = pathTrace.iterator();
		while(it.hasNext()){
			Integer key = (Integer)it.next();
			if(hashTable.containsKey(key)){
				int occ = hashTable.get(key);
				occ++;
				hashTable.put(key, occ);
			}
			else{
				hashTable.put(key, 0);
			}
		}
		Enumeration e = hashTable.elements();
		int max = (Integer) e.nextElement();
		while(e.hasMoreElements()){
			int temp = (Integer) e.nextElement();
			if(max < temp){
				max = temp;
			}
		}
		return max;
	}
	
	/** Estimate cardinality of a child vertex. */
	private XTCxSeedNode est(XTCxSeedEdge nxt_edge,int Rdeep,int pRdeep){
		int card = 0;
		double fsel = 0;
		double bsel = 0;
		int coi = 0;
		// The top of pathTrace is still the parent, because end_traveling calls this before
		// pushing the child.
		XTCxSeedNode cur_parent = this.pathTrace.peek();
		// get correct edge
		ArrayList<XTCxSeedEdge> aList = kernel.get(cur_parent.getVertex());
		// Finds the parent's stored edge to this child by a probe holding only the child ID.
		XTCxSeedEdge childEdge = aList.get(aList.indexOf(new XTCxSeedEdge(nxt_edge.getVocID())));
		// get count value
		if (Rdeep < childEdge.getNumPairs()) {
			// get card
			card = (int) (childEdge.getChild(Rdeep) * cur_parent.getFsel());
			// get bsel
			if (cur_parent.getVertex() == root) {
				// For children of the root, coi is 1, so bsel equals the root edge's parent
				// counter at this level.
				coi = 1;
			} else {
				// Otherwise coi totals the child counters at the parent's level pRdeep over all
				// edges ending at the parent's ID, which is the parent's occurrence count at that
				// level.
				Iterator it = kernel.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					Iterator it2 = ((ArrayList<XTCxSeedEdge>) pairs.getValue()).iterator();
					while (it2.hasNext()) {
						XTCxSeedEdge pairs2 = ((XTCxSeedEdge) it2.next());
						if (pairs2.equals(new XTCxSeedEdge(cur_parent.getVertex())) && pairs2.getNumPairs() > pRdeep) {
							coi = coi + pairs2.getChild(pRdeep);
						}
					}
				}
			}
			// The fraction of parents having this child; for example, parent counter 6 over coi 12
			// gives 0.5.
			bsel = (double)childEdge.getParent(Rdeep) / coi;
		}else{
			// The edge has no counter at this level, so the estimate is 0, which falls below the
			// threshold and stops the walk.
			card = 0 ;
		}
		// get fsel based on cardinality
		XTCxSeedNode next_node = new XTCxSeedNode(nxt_edge.getVocID(), card, fsel, bsel, 0, Rdeep, cur_parent.getDeweyID());
		// stop traveling below the cardinality threshold
		if(card >= CARD_THRESHOLD){
			// The child's fsel is its estimated cardinality over all occurrences of its name at
			// level Rdeep; for example, counter 300 with parent fsel 0.5 gives card 150, and
			// 150/400 gives 0.375. This fsel then scales the grandchildren's estimates.
			int tempcoi = 0;
			Iterator it3 =  kernel.entrySet().iterator();
			while(it3.hasNext()){
				Map.Entry pairs3 = (Map.Entry)it3.next();
				Iterator it4 = ((ArrayList<XTCxSeedEdge>)pairs3.getValue()).iterator();
				while(it4.hasNext()){
					XTCxSeedEdge pairs4 = ((XTCxSeedEdge)it4.next());
					if (pairs4.equals(new XTCxSeedEdge(nxt_edge.getVocID())) && pairs4.getNumPairs() > Rdeep){
						tempcoi = tempcoi + pairs4.getChild(Rdeep);
					}
				}
			}
			fsel = (double) card / tempcoi;	
			// At or above CARD_THRESHOLD (100) the child is visited.
			next_node.setStop(false);
			next_node.setFsel(fsel);	
		}else{
			// Below the threshold the child and its whole subtree are pruned.
			next_node.setStop(true);
		}
		// These setters run in both branches; a stopped node keeps fsel 0.
		next_node.setBsel(bsel);
		next_node.setFsel(fsel);
		next_node.setCardinality(card);
		return next_node;
	}
		
	public XTCxseed load(XTCtransaction transaction, Locator docName) throws XTCexception {
		// TODO load XSEED
		return null;
	}

	/** Print Kernel content. */
	@Override
	public void view(XTCtransaction transaction, String locator, PrintWriter printer) {
		// Lists each vertex followed by its edges and their counters.
		Iterator it = this.kernel.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			printer.println("############   NODE " + pairs.getKey()+ " ######################");
			printer.println();
			Iterator it2 = ((ArrayList<XTCxSeedEdge>) pairs.getValue()).iterator();
			while (it2.hasNext()) {
				XTCxSeedEdge pairs2 = ((XTCxSeedEdge) it2.next());
				printer.println(pairs2.getVocID() + "--" + pairs2.toString());
			}
		}
		// print size of kernal
		try {
			// The size is measured by serializing the table into an in-memory buffer and counting
			// its bytes.
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			ObjectOutputStream sizeoutStr = new ObjectOutputStream(a);
			sizeoutStr.writeObject(kernel);
			sizeoutStr.flush();
			printer.println("Kernel size in bytes: "	+ a.toByteArray().length);
		} catch (IOException e) {
			// A serialization failure only prints a stack trace; the listing above has already
			// been written.
			e.printStackTrace();
		}

	}
	

	public XTCstatInfo00.XTCestimatorDescriptor getDescriptor() {
		return descriptor;
	}

	public void serialize(XTCtransaction transaction, IndexIterator indexIt, int containerID, int txnID) throws XTCexception {
	}
	
	/**
	 * Estimate the cardinality of an XPath expression by traveling the xseed kernel.
	 *
	 * @param transaction transaction context
	 * @param docName the document locator
	 * @param xpath an XPath expression
	 *
	 * @return the estimated result holding the estimated cardinality
	 */
	@Override
	public EstimatedResult estimate(XTCtransaction transaction, Locator docName, String xpath) throws XTCexception {
		int card=0;
		// Counts each vocabulary ID across the query, predicate nodes included, to give recursion
		// levels; for //a//b//a the levels are 0, 0 and 1.
		Hashtable<Integer, Integer> hashTable = new Hashtable<Integer, Integer>();
		ArrayList<XTCxSeedNode> query = new ArrayList<XTCxSeedNode>();
		XTCxpathExpressionEstimate pathExpr = new XTCxpathExpressionEstimate(this.dbServices,xpath);
		XTCxpathStepEstimation steps = null;
		int query_index = 0;
		// The walk state is reset so stacks and the end flag from an earlier run cannot leak into
		// this one.
		pathTrace = new Stack<XTCxSeedNode>();
		this.no_last_event = true;
		this.curV = new Stack<Integer>();
		while (pathExpr.hasMoreSteps()) {
			// Steps are consumed from the front, so the query keeps the path's order.
			steps = pathExpr.getFirstStep();
			pathExpr.removeFirstStep();
			// A step node carries the target vocabulary ID, the axis text and the non-predicate
			// flag.
			XTCxSeedNode node = new XTCxSeedNode(steps.getTargetVocid(transaction,docName), steps.getAxisStr(),false);
	        if(hashTable.containsKey(node.getVertex())){
		       	int occ = hashTable.get(node.getVertex());
		       	occ++;
		       	hashTable.put(node.getVertex(), occ);
		    }
		    else{
		       	hashTable.put(node.getVertex(), 0);
		    }
		    // The query index is the node's position, and card_est uses it to choose later
		    // candidates.
		    node.setQueryIndex(query_index);
		    node.setRecursionLevel(hashTable.get(node.getVertex()));
			query.add(node);
			query_index++;
			// Each predicate condition becomes its own query node, placed right after its step.
			if (steps.getPredicate()!=null){
				String text_pred = steps.getPredicate().getXPathXObject1().toString();
				String regex = " (and|or) ";
		        Pattern p = Pattern.compile(regex);
		        p.matcher(text_pred);
		        // The split is on " and " or " or " with the surrounding spaces, so each part is
		        // one condition.
		        String[] test_cond = p.split(text_pred);
				for (String text_cond : test_cond){
					// Each condition's first character is dropped before the vocabulary lookup.
					// Predicate nodes get the child axis "/" and the predicate flag.
					node = new XTCxSeedNode(dbServices.getVocID(transaction, docName, text_cond.substring(1)),new String("/"),true);
					if(hashTable.containsKey(node.getVertex())){
			        	int occ = hashTable.get(node.getVertex());
			        	occ++;
			        	hashTable.put(node.getVertex(), occ);
			        }
			        else{
			        	hashTable.put(node.getVertex(), 0);
			        }
					node.setRecursionLevel(hashTable.get(node.getVertex()));
					node.setQueryIndex(query_index);
					query.add(node);
					query_index++;
				}
			}
		}
		// card_est walks the kernel once with the assembled query.
		card=this.card_est(query);
		// The result holds a single step with the estimated count.
		EstimatedResult estimatedResult = new EstimatedResult(this, xpath, false);
		estimatedResult.addStep(card);
		return estimatedResult;
	}

	
	public void setDescriptor(XTCstatInfo00.XTCestimatorDescriptor descriptor) {
		this.descriptor = descriptor; 
	}

	public void setParameters(XTCestimatorParameters estimationParams) {
		this.estimationParams=estimationParams;
	}

	@Override
	public EstimationContext estimateStep(XTCtransaction transaction,EstimationContext estimationContext) throws XTCexception {
		return null;
	}
	
	/** SAX Content Handler for XSEED construction. */
	protected class ContentHandler extends InternalDefaultHandler {
		/** Current building helper. */
		protected final BuildingHelper helper;
		/** Stack for current path. */
		private Stack<Integer> currentPath = null;
		/** Stack for VocID of selected vertex. */
		private Stack<Integer> path_stk = null;
		/** Stack for out edges and their labels of selected vertex. */
		private Stack<ArrayList<Integer>> outEdge_stk = null;
		/** Access to vocabulary. */
		@SuppressWarnings("unused")
		private DictionaryMgr dictMgr = null;
		/** Hashtable for kernel structure. */
		public Hashtable<Integer, ArrayList<XTCxSeedEdge>> vertex;
		/** Hashtable for tracing vertex. */
		private Hashtable<Integer, Integer> vocIDsHash;
		/** ArrayList of stacks for tracing vertex. */
		private ArrayList<Stack<Integer>> counterStacks;
		/** Accumulated time in milliseconds spent in endElement. */
		public long tempo = 0;

		/** Constructor for SAX Content Handler. */
		@SuppressWarnings("unchecked")
		public ContentHandler(BuildingHelper helper) throws XTCexception {
			// All stacks start empty. path_stk and outEdge_stk always have the same height, one
			// entry per open node.
			this.currentPath = new Stack<Integer>();
			this.path_stk = new Stack<Integer>();
			this.outEdge_stk = new Stack<ArrayList<Integer>>();
			this.helper = helper;
			this.vertex = new Hashtable<Integer, ArrayList<XTCxSeedEdge>>();
			this.vocIDsHash = new Hashtable<Integer, Integer>();
			this.counterStacks = new ArrayList<Stack<Integer>>();
		}
		
		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		@SuppressWarnings("unchecked")
		public void startElement(String uri, String localName, // parsing
				String qname, InternalAttributes attrs, XTCdeweyID deweyID)
				throws SAXException {
			try {
				// Any lookup failure surfaces through the catch below as a SAXException.
				int vocID = helper.getVocID(qname);
				// tracing path
				currentPath.push(vocID);
				int tempoutputcounter = 0;// counter for number of out edges
				int stack_depth = currentPath.size() - 1;
				int parentVocID = 0;
				long tempo_inside = 0; // time used as statistics
				if (currentPath.size() != 1)
					parentVocID = currentPath.get(currentPath.size() - 2);
				
				long tempo = 0;
				// Every name gets a kernel key even if it never has children, so walking the
				// kernel never meets a vertex without an entry.
				if (!vertex.containsKey(vocID)) {
					vertex.put(vocID, new ArrayList<XTCxSeedEdge>());
				}
				// path_stk is empty only for the document's first element.
				if (path_stk.size() == 0) { //First node of Doc or root Node when parsing doc dose not have attribute.
					// vocIDsHash counts the open occurrences of each name. The new occurrence goes
					// onto the counterStacks entry whose index equals the count before it, which
					// is its recursion level; for example, a third open "a" goes onto stack 2.
					if (vocIDsHash.containsKey(vocID)) {
						int counter = vocIDsHash.get(vocID);
						vocIDsHash.put(vocID, new Integer(counter + 1));
						if (counterStacks.size() > counter) {
							Stack t = counterStacks.get(counter);
							t.push(vocID);
							counterStacks.set(counter, t);
						} else {
							Stack t = new Stack();
							t.push(vocID);
							counterStacks.add(counter, t);
						}
					} else {
						int counter = 0;
						vocIDsHash.put(vocID, new Integer(counter + 1));
						if (counterStacks.size() > counter) {
							Stack t = counterStacks.get(counter);
							t.push(vocID);
							counterStacks.set(counter, t);
						} else {
							Stack t = new Stack();
							t.push(vocID);
							counterStacks.add(counter, t);
						}
					}
					// The root is pushed with an empty out-edge list.
					path_stk.push(vocID);
					ArrayList<Integer> outEdges = new ArrayList<Integer>();
					outEdge_stk.push(outEdges);
				} else {
					// The parent is popped with its out-edge list so both can be updated, then
					// pushed back below the child.
					int pvocID = path_stk.pop().intValue();
					ArrayList outEdges = outEdge_stk.pop();
					ArrayList<XTCxSeedEdge> parentEdges = vertex.get(pvocID);
					XTCxSeedEdge itemE = new XTCxSeedEdge(vocID);
					int found = parentEdges.indexOf(itemE);
					// The first time this parent/child name pair is seen, a new edge is added
					// after addPairs.
					if (found < 0) {
						itemE.addPairs();
						parentEdges.add(itemE);
						vertex.put(pvocID, parentEdges);
					} else {
						itemE = parentEdges.get(found);
					}

					// get counter value from stack
					int counter = 0;
					if (vocIDsHash.containsKey(vocID)) {
						int occ = vocIDsHash.get(vocID);
						vocIDsHash.put(vocID, new Integer(occ + 1));
						if (counterStacks.size() > occ) {
							Stack t = counterStacks.get(occ);
							t.push(vocID);
							counterStacks.set(occ, t);
						} else {
							Stack t = new Stack();
							t.push(vocID);
							counterStacks.add(occ, t);
						}
					} else {
						counter = 0;
						vocIDsHash.put(vocID, new Integer(counter + 1));
						if (counterStacks.size() > counter) {
							Stack t = (Stack) counterStacks.get(counter);
							t.push(vocID);
							counterStacks.set(counter, t);
						} else {
							Stack t = new Stack();
							t.push(vocID);
							counterStacks.add(counter, t);
						}
					}

					// vocID and counter both used? COi value
					// The edge is counted at the recursion level reached after the push.
					counter = counterStacks.size() - 1;
					// Stack k holds one entry per name open more than k times, so sizes never grow
					// with k and size-1 is the highest level on the path. The edge's child counter
					// at that level rises once per element; for r/a/b/a, the inner a counts at
					// level 1.
					itemE.incrementChild(counter);
					// The updated edge is written back to the parent's list.
					parentEdges.set(parentEdges.indexOf(itemE), itemE);
					vertex.put(pvocID, parentEdges);
					// rearrange outEdges	
					boolean founded = false;
					// outEdges is a flat list of (child ID, level) pairs. Duplicates are skipped
					// so the parent counter rises once per parent element for each pair, not once
					// per child; a parent with three b children at level 0 stores one pair.
					for (int i = 0; i < outEdges.size(); i = i + 2) {
						if (((Integer) outEdges.get(i)).intValue() == vocID
								&& ((Integer) outEdges.get(i + 1)).intValue() == counter) {
							founded = true;
						}
					}
					if (!founded) {
						outEdges.add(vocID); // put out edge vocID as element 1
						outEdges.add(counter); // put counter as element 2

						tempoutputcounter++;
					}
					// The parent is pushed first, leaving the child on top for its own children
					// and its endElement.
					path_stk.push(pvocID);
					outEdge_stk.push(outEdges);

					path_stk.push(vocID);
					// The new child starts with no out-edge pairs.
					ArrayList tempoutEdges = new ArrayList(); // when a new
					// vertex
					// inserted, initalize
					// its exit edges
					// vector
					outEdge_stk.push(tempoutEdges);
				}
				tempo_inside += System.currentTimeMillis() - tempo;

				// Handle attributes as children of the element
				if (attrs != null) {
					for (int i = 0; i < attrs.getLength(); i++) {
						int vocIDAt = helper.getVocID(attrs.getQName(i));

						int parentPath = currentPath.peek().intValue();
						currentPath.push(vocIDAt);
						tempo = System.currentTimeMillis();
						int countercpy = 0;
						if (!vertex.containsKey(vocIDAt)) {
							vertex.put(vocIDAt, new ArrayList<XTCxSeedEdge>());
						}
						if (path_stk.size() == 0) { //First node of Doc or root Node when parsing doc dose not have attribute.
							if (vocIDsHash.containsKey(vocIDAt)) {
								int counter = vocIDsHash.get(vocIDAt);
								vocIDsHash.put(vocIDAt, new Integer(counter + 1));
								if (counterStacks.size() > counter) {
									Stack t = counterStacks.get(counter);
									t.push(vocIDAt);
									counterStacks.set(counter, t);
								} else {
									Stack t = new Stack();
									t.push(vocIDAt);
									counterStacks.add(counter, t);
								}
							} else {
								int counter = 0;
								vocIDsHash.put(vocIDAt, new Integer(counter + 1));
								if (counterStacks.size() > counter) {
									Stack t = counterStacks.get(counter);
									t.push(vocIDAt);
									counterStacks.set(counter, t);
								} else {
									Stack t = new Stack();
									t.push(vocIDAt);
									counterStacks.add(counter, t);
								}
							}
							path_stk.push(vocIDAt);
							ArrayList<Integer> outEdges = new ArrayList<Integer>();
							outEdges.add(0);
							outEdges.add(0);
							outEdge_stk.push(outEdges);
						} else {
							// Same edge and level bookkeeping as for a child element, using the
							// attribute's ID.
							int pvocID = path_stk.pop().intValue();
							ArrayList outEdges = outEdge_stk.pop();
							ArrayList<XTCxSeedEdge> parentEdges = vertex.get(pvocID);
							XTCxSeedEdge itemE = new XTCxSeedEdge(vocIDAt);
							int found = parentEdges.indexOf(itemE);
							if (found < 0) {
								itemE.addPairs();
								parentEdges.add(itemE);
								vertex.put(pvocID, parentEdges);
							} else {
								itemE = parentEdges.get(found);
							}

							// get counter value from stack
							int counter = 0;
							if (vocIDsHash.containsKey(vocIDAt)) {
								int occ = vocIDsHash.get(vocIDAt);
								vocIDsHash.put(vocIDAt, new Integer(occ + 1));
								if (counterStacks.size() > occ) {
									Stack t = counterStacks.get(occ);
									t.push(vocIDAt);
									counterStacks.set(occ, t);
								} else {
									Stack t = new Stack();
									t.push(vocIDAt);
									counterStacks.add(occ, t);
								}
							} else {
								counter = 0;
								vocIDsHash.put(vocIDAt, new Integer(counter + 1));
								if (counterStacks.size() > counter) {
									Stack t = (Stack) counterStacks.get(counter);
									t.push(vocIDAt);
									counterStacks.set(counter, t);
								} else {
									Stack t = new Stack();
									t.push(vocIDAt);
									counterStacks.add(counter, t);
								}
							}

							// vocID and counter both used? COi value
							counter = counterStacks.size() - 1;
							itemE.incrementChild(counter);
							parentEdges.set(parentEdges.indexOf(itemE), itemE);
							vertex.put(pvocID, parentEdges);
							// rearrange outEdges
							boolean founded = false;
							for (int k = 0; k < outEdges.size(); k = k + 2) {
								if (((Integer) outEdges.get(k)).intValue() == vocIDAt
										&& ((Integer) outEdges.get(k + 1)).intValue() == counter) {
									founded = true;
								}
							}
							if (!founded) {
								outEdges.add(vocIDAt); // put out edge vocID as
								// element 1
								outEdges.add(counter); // put counter as element
								// 2
								tempoutputcounter++;
							}
							path_stk.push(pvocID);
							outEdge_stk.push(outEdges);

							path_stk.push(vocIDAt);
							ArrayList tempoutEdges = new ArrayList(); // when a
							// new
							// vertex
							// inserted,
							// initalize
							// its exit
							// edges
							// vector
							outEdge_stk.push(tempoutEdges);
						}
						tempo_inside += System.currentTimeMillis() - tempo;

						// ###now pop stk for attributes
						tempo = System.currentTimeMillis();
						// Pops the attribute just pushed and repeats endElement's steps for it.
						// Its out-edge list is empty, so the loop below changes nothing for it.
						parentPath = path_stk.pop().intValue();
						ArrayList outEdges = outEdge_stk.pop();
						ArrayList<XTCxSeedEdge> parentEdges = vertex.get(parentPath);
						for (int j = 0; j < outEdges.size(); j = j + 2) {
							XTCxSeedEdge eachOut = parentEdges.get(parentEdges.indexOf(new XTCxSeedEdge(
									((Integer) outEdges.get(j)).intValue())));
							int indexPut = ((Integer) outEdges.get(j + 1)).intValue();
							eachOut.incrementParent(indexPut);
						}
						// The attribute's ID sits in counterStacks at index count-1, because it
						// was pushed there before the count rose.
						int counter = vocIDsHash.get(parentPath);// to
						// decide
						// AV
						// count
						// number
						// of
						// vertex
						// in the
						// stack
						if (counterStacks.get(counter - 1).size() == 1) { // TODO
							// why
							// -1?
							counterStacks.get(counter - 1).pop();
							counterStacks.remove(counter - 1);
						} else {
							counterStacks.get(counter - 1).pop();
						}
						vocIDsHash.put(parentPath, new Integer(counter - 1));
						tempo_inside += System.currentTimeMillis() - tempo;

						// remove the attribute from the current path
						currentPath.pop();
					} // end for loop

				}// end if for attribute
			} catch (Throwable t) {
				// Any failure, unchecked ones included, is rethrown as a SAXException carrying
				// only the message, which ends the parse.
				throw new SAXException(t.getMessage());
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void endElement(String uri, String localName, String qname) {
			long letTime = System.currentTimeMillis();
			// Pops the closing element and the (child, level) pairs gathered while it was open.
			int tParentPath = path_stk.pop().intValue();
			ArrayList tOutEdges = outEdge_stk.pop();
			ArrayList<XTCxSeedEdge> parentEdges = vertex.get(tParentPath);
			// Each distinct pair raises the edge's parent counter once, so the counter ends as the
			// number of elements of this name that have such a child at that level.
			for (int j = 0; j < tOutEdges.size(); j = j + 2) {
				XTCxSeedEdge eachOut = parentEdges.get(parentEdges.indexOf(new XTCxSeedEdge(
						((Integer) tOutEdges.get(j)).intValue())));
				int indexPut = ((Integer) tOutEdges.get(j + 1)).intValue();
				eachOut.incrementParent(indexPut);
			}
			// The closing element was pushed at index count-1 of counterStacks. Popping there, and
			// dropping a stack that becomes empty, keeps size-1 equal to the highest open
			// recursion level.
			int counter = vocIDsHash.get(tParentPath);// to decide AV
			// count number of
			// vertex in the
			// stack
			if (((Stack) counterStacks.get(counter - 1)).size() == 1) { // TODO why -1?
				// The stacks are only used for their sizes, so which ID gets popped makes no
				// difference.
				counterStacks.get(counter - 1).pop();
				counterStacks.remove(counter - 1);
			} else {
				counterStacks.get(counter - 1).pop();
			}
			// One fewer open occurrence of this name remains.
			vocIDsHash.put(tParentPath, new Integer(counter - 1));
			long letTime2 = System.currentTimeMillis();
			// tempo totals the milliseconds spent in endElement over the whole parse.
			tempo = tempo + (letTime2 - letTime);
			// remove the closed vertex from the current path
			currentPath.pop();
		}

		@Override
		public void characters(char[] chars, int offset, int len,
				XTCdeweyID pathNode) throws SAXException {
		}

		@SuppressWarnings("unused")
		private void printCurrentPath() {
		}
	}	
}
