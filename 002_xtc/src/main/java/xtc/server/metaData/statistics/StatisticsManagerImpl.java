package xtc.server.metaData.statistics;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.SaxParser;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;

final class StatisticsManagerImpl implements StatisticsManager {
	
	private XTCxqueryContext context;
	private XTCnodeMgr nodeMgr;
	private StatisticsContentHandler contentHandler = null;
	private boolean statisticsBuilt = false;
	
	/**
	 * Constructor
	 * @param context
	 */
	StatisticsManagerImpl(XTCxqueryContext context) {
		this.context = context;
		this.nodeMgr = context.getNodeMgr();
		this.contentHandler = new StatisticsContentHandler();
	}
	
	/**
	 * Build the statistics of the document persistent in locator
	 * 
	 * Start a scan, catching SAX events and processing them with a 
	 * StatisticsContentHandler object
	 */
	@Override
	public void buildStatistics(Locator locator) throws StatisticsGatheringException {
		// The flag makes repeated calls no-ops, so a document is scanned at most once per manager;
		// it is set only after a successful parse, so a failed scan can be retried.
		try {
			if(!statisticsBuilt) {
				// The index statistics are created before the scan starts, so they exist by the
				// time the handler collects data.
				this.context.getMetaDataMgr().createIndexStatistics(this.context.getTransaction(), locator);
				SaxParser parser = new SaxParser(
						this.nodeMgr.getScanner(
								this.context.getTransaction(),
								locator,
								null));
				
				parser.parse(this.context.getTransaction(), this.contentHandler);
				this.statisticsBuilt = true;
				// The handler is attached to the locator before persisting, and the page ID
				// returned by persistStatistics is stored on the same locator.
				locator.setStatisticsContentHandler(this.contentHandler);
				locator.setStatisticsContentHandlerPageID(
						this.context.getMetaDataMgr().persistStatistics(
								this.context.getTransaction(),
								locator));
			}
		} catch (XTCexception e) {
			// Any XTCexception from creating, scanning or persisting is wrapped, so callers handle
			// a single exception type.
			throw new StatisticsGatheringException(e);
		}
	}

	/**
	 * Returns the occurence number of the element called <name>
	 */
	@Override
	public double getElementCardinality(String name) {
		return this.contentHandler.getTotalOccurence(name);
	}
	
	@Override
	public double getTotalElementCount() {
		return this.contentHandler.getTotalElementCount();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(String s : this.contentHandler.getElements()) {
			sb.append(this.contentHandler.getStatistics(s));
		}
		return sb.toString();
	}

	/**
	 * Returns the number of results expected after the execution of
	 * an axis step.
	 * 
	 * For a non-child step this method returns the minimum between the occurence
	 * of the input node seen from the output node along the inverted axis and the
	 * occurence of the output node seen from the input node along the axis.
	 * For an attribute input node it combines the attribute cardinality with the
	 * total occurence of the output node; -1 is returned for unknown input nodes.
	 */
	@Override
	public double getOutputCardinality(String inputNode, String outputNode, boolean childStep, int axis) {
		// An input name with no element summary node is then looked up as an attribute; if that
		// also fails, -1 is returned.
		SummaryNode in = this.contentHandler.getElementNode(inputNode);
		
		if(in != null) {
			if(childStep)
				return in.getElementOccurence(outputNode, axis);
			else {
				// For non-child steps two estimates are taken and the smaller is returned. One is
				// the input seen from the output node along the inverted axis, the other the
				// output seen from the input node. For example, 12 and 30 give 12.
				SummaryNode out1 = this.contentHandler.getElementNode(outputNode);
				int allOutOccurence = 0;
				if(out1 != null)
					allOutOccurence = out1.getElementOccurence(inputNode, this.invertAxis(axis));
				else
					allOutOccurence = getTotalChildOccurence(inputNode, axis);
				
				int allInOccurence = in.getElementOccurence(outputNode, axis);
				if(allOutOccurence < allInOccurence)
					return allOutOccurence;
				return allInOccurence;
			}
		}
		else {
			SummaryNode attr = this.contentHandler.getAttributeNode(inputNode);
			if(attr != null) {
				// If the attribute count is below the output total, it is returned. Otherwise the
				// two are averaged: 40 and 10 give 25.
				double inAttrOccurence = this.contentHandler.getAttributeCardinality(inputNode),
						outNodeOccurence = this.contentHandler.getTotalOccurence(outputNode);
				
				if(inAttrOccurence < outNodeOccurence)
					return inAttrOccurence;
				return (inAttrOccurence + outNodeOccurence)/2;
			}
			// A negative result marks an input name that has no element or attribute statistics.
			return -1L;
		}
	}
	
	private int getTotalChildOccurence(String name, int axis) {
		this.contentHandler.getElementNode(name);
		return 0;
	}
	
	@Override
	public String printStatistics(String name) {
		return this.contentHandler.getStatistics(name);
	}
	
	private int invertAxis(int axis) {
		// Axes not listed here are returned unchanged.
		switch(axis) {
		case 0: return 7; // child -> parent
		case 3: return 10; // descendant-or-self -> ancestor-or-self
		case 4: return 11; // descendant -> ancestor
		case 5: return 8;
		case 6: return 9;
		case 8: return 5;
		case 7: return 0; // parent -> child
		case 9: return 6;
		case 10: return 3; // ancestor-or-self -> descendant-or-self
		case 11: return 4; // ancestor -> descendant
		default: {}
		}
		return axis;
	}
	/**
	 * Loads a persisted version of the statistics from the locator
	 */
	@Override
	public StatisticsManager getFromLocator(Locator locator) throws XTCexception {
		// A handler already cached on the locator is reused; the stored statistics are loaded only
		// when none is cached.
		this.contentHandler = locator.getStatisticsContentHandler();
		if(this.contentHandler==null) {
			this.context.getMetaDataMgr().loadStatistics(this.context.getTransaction(), locator);
			this.contentHandler = locator.getStatisticsContentHandler();
		}
		// Marking the statistics as built keeps buildStatistics from rescanning the document.
		this.statisticsBuilt = true;
		return this;
	}
}
