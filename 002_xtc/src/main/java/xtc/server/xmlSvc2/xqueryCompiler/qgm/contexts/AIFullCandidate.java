package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.Clustering;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.TYPE;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexRunningPathManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Collects auto-index candidate paths per locator, filters them against the path synopsis and
 * existing indexes, and turns the rest into index definitions for the query context.
 */
public class AIFullCandidate implements AutoIndexEnumerationContext {
	private enum ACTIONS {NOACTION, ADDSTAT, REMOVE, MERGE}

	private XTCxqueryContext context;
	private AutoIndexRunningPathManager runningPath; 
	/**
	 * Each list holds at most one entry per equal path; duplicates are folded into the first one's
	 * statistics by addCandidateIndex.
	 */
	private Map<Locator, List<AutoIndexPath>> candidateIndexes;

	public AIFullCandidate(XTCxqueryContext context) {
		this.context = context;
		this.candidateIndexes = new HashMap<Locator, List<AutoIndexPath>>();
		this.runningPath = new AutoIndexRunningPathManager();
	}

	public Map<Locator, List<AutoIndexPath>> getCandidateIndexes() {
		return candidateIndexes;
	}

	/**
	 * Gets an existing candidate AutoIndexPath that equals {@code path}
	 * @return The existing AutoIndexPath or null
	 */
	private AutoIndexPath getCandidateIndex(AutoIndexPath path) {
		if (candidateIndexes.get(path.getLocator()) == null) {
			return null;
		}

		for (AutoIndexPath currentPath : candidateIndexes.get(path.getLocator())) {
			if (currentPath.equals(path)) {
				// found!
				return currentPath;
			}
		}

		// not found
		return null;
	}

	public AutoIndexRunningPathManager getRunningPath() {
		return runningPath;
	}

	/**
	 * Normalization runs before the lookup so that paths differing only before normalization merge
	 * into one candidate. A path that normalizes to no steps is dropped silently.
	 */
	public void addCandidateIndex(AutoIndexPath path) throws XTCexception {
		path.normalizeAutoIndex();
		if (path.getPathExpr().getSteps().isEmpty()) {
			return;
		}
		AutoIndexPath candidate = getCandidateIndex(path);
		if (candidate != null) {
			// An equal candidate already exists, so only its statistics grow and the passed path
			// is not stored.
			candidate.getPathStat().add(path.getPathStat());
		} else {
			if (candidateIndexes.get(path.getLocator()) == null) {
				candidateIndexes.put(path.getLocator(), new ArrayList<AutoIndexPath>());
			}
			candidateIndexes.get(path.getLocator()).add(path);
		}
	}
	
	public void removeCandidateIndex(Locator locator) throws XTCexception {
		candidateIndexes.remove(locator);
	}

	public XTCxqueryContext getXqueryContext() {
		return this.context;
	}

	/**
	 * Clears the candidate lists of all locators which have no path synopsis and
	 * removes candidate paths that do not match the path synopsis
	 * @throws XTCexception 
	 */
	private void validatePathSynopsis() throws XTCexception {
		// Lists are cleared here rather than removed, because removing keys while iterating the
		// key set would fail; removeEmptyCandidateArray drops them afterwards.
		for (Locator locator : candidateIndexes.keySet()) {
			if (!locator.hasPathSynopsis()) {
				candidateIndexes.get(locator).clear();
			} else {
				for (ListIterator<AutoIndexPath> it = candidateIndexes.get(locator).listIterator(); it.hasNext();) {
					AutoIndexPath path = it.next();
					// Content candidates are kept without PCRs and are never checked against the
					// synopsis.
					if (path.getType() == TYPE.CONTENT) {
						// These indexes have to be built over the whole document, so no pcrs can be hold
						continue;
					}
					String xpathString = path.getPathExpr().getPathAsString(context.getTransaction(),
							locator, context.getMetaDataMgr().getDictionaryMgr());

					PathSynopsisMgr pathSynopsisMgr = context.getMetaDataMgr().getPathSynopsisMgr();
					Set<Integer> pcrs = pathSynopsisMgr.getPCRsForPath(context.getTransaction(), locator, xpathString);

					//Check if pathExpr consists of nodes that are positioned within the path synopsis
					if (pcrs.isEmpty()) {
						it.remove();	
						continue;
					}
					//Check if the matched node is a leaf PCR if the index is going to be a CAS one.
					if (path.getType() == TYPE.CAS) {
						for (Integer pcr : pcrs) {
							if (!pathSynopsisMgr.isLeavePCR(context.getTransaction(), locator, pcr)) {
								it.remove();
								break;
							}
						}
					}
					
					// Only surviving candidates reach this line, so every remaining path or CAS
					// candidate carries its PCR set.
					path.setPcr(pcrs);
				}
			}
		}
	}

	/**
	 * Removes all elements from the candidate index lists which have an empty list
	 */
	private void removeEmptyCandidateArray() {
		//check if there are some empty lists
		List<Locator> emptyLocs = new ArrayList<Locator>();
		for (Locator locator : candidateIndexes.keySet()) {
			if (candidateIndexes.get(locator) == null || candidateIndexes.get(locator).isEmpty()) {
				emptyLocs.add(locator);
			}
		}

		//remove key-value pairs with empty lists
		for (Locator locator : emptyLocs) {
			candidateIndexes.remove(locator);	
		}
	}

	public SingleIdxDefinition createSingleIdxDefFromAutoIndexPath(AutoIndexPath path) {
		// The result of this call is not used.
		path.getLocator();

		SingleIdxDefinition def = new SingleIdxDefinition(path.getType());
		// Each definition takes a fresh virtual index ID, even if it is later discarded as
		// equivalent to an existing index.
		def.setID(context.getMetaDataMgr().getAutoIndexMgr().getVirtualIndexIDManager().getNextVirtualIndexID());

		if (path.getType() == TYPE.ELEMENT) {
			def.addIncludingVocIDs((path.getPathExpr().getFirstStep().getVocID()), Clustering.SPLID);
		} else if (path.getType() == TYPE.CONTENT) {
			SimplePathExpr.Step lastStep = path.getPathExpr().getLastStep();
			
			//check if index will be built for elements or attributes
			def.setElementContent(!lastStep.isAttribute());
			def.setAttributeContent(lastStep.isAttribute());
			
			if (def.isElementContent()) {
				def.addLeafVocIDS(lastStep.getVocID());
			}
		} else if (path.getType() == TYPE.PATH) {
			def.addPath(path.getPathExpr());
			
			if (path.getPcr() != null) {
				def.addPcrs(path.getPcr());
			}
		} else if (path.getType() == TYPE.CAS) {
			def.addPath(path.getPathExpr());
			def.setAttributeIndex(path.getPathExpr().endsOnAttributeStep());
			
			if (path.getPcr() != null) {
				def.addPcrs(path.getPcr());
			}
			
			if (!def.isAttributeIndex()) {
				def.addLeafVocIDS(path.getPathExpr().getLastStep().getVocID());
			}
		}
		// The definition shares the path's statistics object, so later adds to def.getAutoStat()
		// also change the path's statistics.
		def.setAutoStat(path.getPathStat());

		return def;
	}

	/**
	 * Order matters: PCRs are set during synopsis validation before path-based matching compares
	 * them, and empty lists are removed last.
	 */
	public void filterCandidateIndex() throws XTCexception {
		validatePathSynopsis();
		adjustWithExistingIndexes();
		removeEmptyCandidateArray();		
	}

	/**
	 * All element candidates of one locator are merged into a single definition, the first one
	 * creating it and the rest adding their first-step vocID and statistics.
	 */
	private void createElementIndex(
			Map<Locator, ArrayList<SingleIdxDefinition>> definitions) throws XTCexception {
		for (Locator locator : candidateIndexes.keySet()) {
			SingleIdxDefinition def = null;
			for (AutoIndexPath path : candidateIndexes.get(locator)) {
				if (path.getType() != TYPE.ELEMENT) {
					continue;
				}
				if (def == null) {
					def = createSingleIdxDefFromAutoIndexPath(path);
					// definitions must already hold a list for every candidate locator, or this
					// throws.
					definitions.get(locator).add(def);
				} else {
					def.addIncludingVocIDs(path.getPathExpr().getFirstStep().getVocID(), Clustering.SPLID);
					def.getAutoStat().add(path.getPathStat());
				}
			}
		}
	}

	/**
	 * All content candidates of one locator are folded into one definition whose element and
	 * attribute flags are the union over all paths.
	 */
	private void createContentIndex(
			Map<Locator, ArrayList<SingleIdxDefinition>> definitions) throws XTCexception {
		for (Locator locator : candidateIndexes.keySet()) {
			SingleIdxDefinition def = null;
			for (AutoIndexPath path : candidateIndexes.get(locator)) {
				if (path.getType() != TYPE.CONTENT) {
					continue;
				}
				if (def == null) {	
					def = createSingleIdxDefFromAutoIndexPath(path);
					definitions.get(locator).add(def);
				} else {
					Step lastStep = path.getPathExpr().getLastStep();
					def.setElementContent(!lastStep.isAttribute() || def.isElementContent());
					def.setAttributeContent(lastStep.isAttribute() ? true : false  || def.isAttributeContent());
					
					if (def.isElementContent()) {
						def.addLeafVocIDS(lastStep.getVocID());
					} else {
						// Once no element content remains, leaf vocIDs no longer restrict the
						// index and are cleared.
						def.getLeafVocIDs().clear();
					}
					def.getAutoStat().add(path.getPathStat());
				}
			}
		}	
	}

	/**
	 * Creates the single definitions for path-based indexes and cas-indexes
	 * @param definitions Already existing definitions (from element and content index)
	 * @param path Should the path-based index be crated?
	 * @param cas Should the cas index be crated?
	 */
	private void createStructuralIndex(
			Map<Locator, ArrayList<SingleIdxDefinition>> definitions,
			boolean path, boolean cas) throws XTCexception {
		if (!path && !cas) {
			return;
		}
		//iterate over locators
		for (Locator locator : candidateIndexes.keySet()) {
			for (AutoIndexPath ip : candidateIndexes.get(locator)) {
				// Because && binds tighter than ||, any CAS candidate passes when cas is set,
				// whatever the first clause says.
				if ((ip.getType() == TYPE.ATTRIBUTE || ip.getType() == TYPE.PATH || ip.getType() == TYPE.CAS) &&
						(ip.getType() == TYPE.PATH && path) || (ip.getType() == TYPE.CAS && cas)) {
					definitions.get(locator).add(createSingleIdxDefFromAutoIndexPath(ip));
				}
			}
		}
	}

	/**
	 * Virtual definitions are always merged into; otherwise an index covering the first step keeps
	 * its statistics if automatic, or makes the candidate redundant.
	 */
	private ACTIONS selectActionForElementIndex(AutoIndexPath path,
			SingleIdxDefinition curDef) {
		if (curDef.isVirtual()) {	
			return ACTIONS.MERGE;
		} else if (curDef.elementIndexContainsVocID(path.getPathExpr().getFirstStep().getVocID())) { 
			// the existing index covers the first step of the path
			if (curDef.isAuto()) {
				return ACTIONS.ADDSTAT;
			} else {
				return ACTIONS.REMOVE;
			}
		}
		return ACTIONS.NOACTION;
	}

	private ACTIONS selectActionForContentIndex(AutoIndexPath path,
			SingleIdxDefinition curDef) {
		boolean covered = curDef.isAllContent();
		if (!covered) {
			if (!path.getPathExpr().getFirstStep().isAttribute()) {
				covered = curDef.isElementContent();
			} else if (curDef.isAttributeContent()) {
				covered = true;
			}
		}
		if (covered) {
			if (curDef.isVirtual()) {
				//merge
				return ACTIONS.MERGE;
			} else if (curDef.isAuto()) {
				//create statistics
				return ACTIONS.ADDSTAT;
			} else {
				//discard
				return ACTIONS.REMOVE;
			}
		}		
		return ACTIONS.NOACTION;
	}

	private ACTIONS selectActionForPathBasedIndex(AutoIndexPath path,
			SingleIdxDefinition curDef) {
		// Path-based candidates match an existing index only when their PCR sets are equal.
		if (path.getPcr().equals(curDef.getPCRs())) {
			if (curDef.isAutoGen()) {
				//create statistics
				return ACTIONS.ADDSTAT;
			} else {
				// no future use
				return ACTIONS.REMOVE;
			}
		}
		return ACTIONS.NOACTION;
	}

	private ACTIONS selectAction(AutoIndexPath path,
			SingleIdxDefinition curDef) {
		// Only definitions of the same index type are compared with a candidate.
		if (path.getType() != curDef.getType()) {
			return ACTIONS.NOACTION;
		}
		if (path.getType() == TYPE.ELEMENT) {
			return selectActionForElementIndex(path, curDef);
		} else if (path.getType() == TYPE.CONTENT) {	
			return selectActionForContentIndex(path, curDef);
		} else if (path.getType() == TYPE.FLUX) {
			// Every existing flux index makes a flux candidate redundant.
			return ACTIONS.REMOVE;
		} else {
			// TYPE.PATH or TYPE.CAS
			return selectActionForPathBasedIndex(path, curDef);
		}
	}

	
	/**
	 * Includes the vocID of the first step of ip into the definition for IndexBuilder.TYPE.ELEMENT index
	 */
	private void mergeElementIndex(AutoIndexPath ip, SingleIdxDefinition def) {
		Integer vocID = ip.getPathExpr().getFirstStep().getVocID();
		if (!def.elementIndexContainsVocID(vocID, true)) {
			def.addIncludingVocIDs(vocID, Clustering.SPLID);
		}
		def.getAutoStat().add(ip.getPathStat());
	}

	/**
	 * Includes the vocID of the first step of ip into the definition for IndexBuilder.TYPE.CONTENT index
	 */
	private void mergeContentIndex(AutoIndexPath ip, SingleIdxDefinition def) {
		int vocID = ip.getPathExpr().getFirstStep().getVocID();
		if (!def.contentIndexContainsVocID(vocID)) {
			def.addLeafVocIDS(vocID);
		}
		def.getAutoStat().add(ip.getPathStat());
	}

	private void mergeIndex(AutoIndexPath ip, SingleIdxDefinition def) {
		if (ip.getType() == TYPE.ELEMENT) {
			mergeElementIndex(ip, def);
		} else if (ip.getType() == TYPE.CONTENT) {
			mergeContentIndex(ip, def);
		} else {
			//append the auto statistics to the existing index
			def.getAutoStat().add(ip.getPathStat());
		}
	}
	
	/**
	 * Takes an auto index path and eliminates the path if either it is a redundant index or it is implemented as an auto index. In the latter case, we adopt the statistics
	 * @throws XTCexception 
	 */
	public void adjustWithExistingIndexes() throws XTCexception {
		//iterate over locators
		for (Locator loc : candidateIndexes.keySet()) {
			// iterate over recommended indexes
			for (Iterator<AutoIndexPath> iter = candidateIndexes.get(loc).iterator(); iter.hasNext(); ) {
				AutoIndexPath ip = iter.next();
				
				// iterate over existing indexes
				for (SingleIdxDefinition curDef : context.getIndexes(loc)) {
					ACTIONS todo = selectAction(ip, curDef);
					if (todo == ACTIONS.NOACTION) {
						//proceed with the next index
						continue;
					} else if (todo == ACTIONS.ADDSTAT || todo == ACTIONS.MERGE) {
						mergeIndex(ip, curDef);
					}
					// remove this path from recommended indexes and break to proceed to next path
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * Must run after filterCandidateIndex, so every locator has a non-empty list and path
	 * candidates carry PCRs.
	 */
	public void addCandidateIndexToQueryContext() throws XTCexception {
		Map<Locator, ArrayList<SingleIdxDefinition>> definitions = new HashMap<Locator, ArrayList<SingleIdxDefinition>>();
		for (Locator locator : candidateIndexes.keySet()) {
			// Every locator gets an empty list first because the create methods add to
			// definitions.get(locator) without checking.
			definitions.put(locator, new ArrayList<SingleIdxDefinition>(3));
		}
		
		AutoIndexManager aiMgr = context.getMetaDataMgr().getAutoIndexMgr();

		if (aiMgr.isRecommendElementIndex()) {
			createElementIndex(definitions);
		}

		if (aiMgr.isRecommendContentIndex()) {
			createContentIndex(definitions);
		}

		createStructuralIndex(definitions, aiMgr.isRecommendPathIndex(), aiMgr.isRecommendCasIndex());
		
		// remove existing indexes
		for (Locator locator : candidateIndexes.keySet()) {
			for (Iterator<SingleIdxDefinition> iter = definitions.get(locator).iterator(); iter.hasNext(); ) {
				SingleIdxDefinition def = iter.next();
				for (SingleIdxDefinition curDef : context.getIndexes(locator)) {
					// Definitions equivalent to an existing index are dropped before statistics
					// are estimated.
					if (curDef.equivalentTo(def)) {
						// we already have a definition like this
						iter.remove();
						break;
					}
				}	
			}
			// calculate statistics
			IdxDefinitions idxDefs = new IdxDefinitions(definitions.get(locator));
			for (SingleIdxDefinition singleIdxDef: idxDefs.getDefinitions()) {
				singleIdxDef.setIndexStatistics(context.estimateIndexStatistics(locator, singleIdxDef));
			}
			
			context.addDefinitions(locator, idxDefs);
		}
	}

}
