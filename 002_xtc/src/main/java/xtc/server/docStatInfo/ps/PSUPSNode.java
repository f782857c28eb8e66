package xtc.server.docStatInfo.ps;

import java.util.ArrayList;
import java.util.List;

import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.statistics.BiasedHistogram;
import xtc.server.docStatInfo.statistics.EndBiasedHistogram;
import xtc.server.docStatInfo.statistics.EquiHeightHistogram;
import xtc.server.docStatInfo.statistics.EquiWidthHistogram;

/**
 * @brief	class to provide an alternative approach to summarize
 * nodes and their cardinality information of leaves.</p>
 * 
 */
public class PSUPSNode extends PSPlainNode implements PSNode {
	/**
	 * A node gets a histogram only if it has more than this many leaf children, i.e. at least
	 * three.
	 */
	public final static int MAX_CHILDREN = 2;
	/* infra */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stands in for the leaf children that were removed from the tree when it was built.
	 */
	protected XTCpsUpsHistogram histogram = null;
	
	//////////////////////////////////////////////////////////////
	////////////////// attribute-oriented constructor ////////////
	//////////////////////////////////////////////////////////////
	
	/**
	 * <p>Construct a new node to be inserted in a PSTree.</p>
	 */
	public PSUPSNode(DBServices dbServices, int vocid) {
		super(dbServices, vocid);
	}
	
	/**
	 * <p>Construct a new node to be appended to a given 
	 * parent node.</p>
	 */
	public PSUPSNode(DBServices dbServices, 
			int vocid, double cardinality, PSNode parentNode) {
		super(dbServices, vocid, cardinality, parentNode);
	}
	
	//////////////////////////////////////////////////////////////
	///////////////// superclass abstract methods ////////////////
	//////////////////////////////////////////////////////////////
	
	@Override
	public PSNode newChild(int vocid, PSNode parentNode) {
		/* new children start with cardinality 1 */
		return new PSUPSNode(dbServices, vocid, 1, parentNode);
	}
	
	//////////////////////////////////////////////////////////////
	/////////////// histogram oriented methods ///////////////////  
	//////////////////////////////////////////////////////////////
	
	public void generateHistograms(UpsHistogramType t) {
		generateHistograms(this, t);
	}
	
	/**
	 * <p>Histogram generator.</p>
	 * 
	 * <p>For each node in a PSUPSNode tree with more than MAX_CHILDREN
	 * leaf children generate, according to the type of histogram parameter, a
	 * data structure used to summarize these children, and then recursively
	 * generate histograms for the descendant nodes</p>
	 * 
	 * @param	root	the histogram root
	 * @param	type	the type of histogram to generate
	 */
	public void generateHistograms(PSUPSNode root, UpsHistogramType type) {
		// The root parameter is passed down but not used; only this node's children count.
		ArrayList<PSNode> leafchildren = new ArrayList<PSNode>();
		
		/* compute all leaf children first */
		for (PSNode n : getChildren())
			if (n.isLeaf())
				leafchildren.add((PSUPSNode)n);

		/* generate histogram if needed */
		if (leafchildren.size() > MAX_CHILDREN) {
			// The nil type builds no histogram even if the node has enough leaves.
			switch (type) {
				case end_biased :
					histogram = new EndBiasedHistogram(leafchildren, false);
					break;
				case end_biased_lbd :
					histogram = new EndBiasedHistogram(leafchildren, true);
					break;
				case equi_height :
					histogram = new EquiHeightHistogram(leafchildren);
					break;
				case equi_width :
					histogram = new EquiWidthHistogram(leafchildren);
					break;
				case biased_eh :
					histogram = new BiasedHistogram(leafchildren);
					break;
			}

			/* 
			 * once the histogram is generated, leaf
			 * children used to generate histograms
			 *  shall be removed
			 */
			if (hasHistogram())
				for (PSNode n : leafchildren)
					children.remove(n);
		}

		/* 
		 * generate other histograms for the remaining
		 * children recursively
		 */
		for (PSNode n : getChildren())
				((PSUPSNode)n).generateHistograms(this, type);
	}
	
	public boolean hasHistogram() {
		return histogram != null;
	}
	
	//////////////////////////////////////////////////////////////
	///////////////// abstract implementation ////////////////////
	//////////////////////////////////////////////////////////////

	/**
	 * <p>Locate a child node of this node by given vocid.</p>
	 */
	@Override
	public PSNode findChild(int vocid) {
		for (PSNode n : children)
			if (n.getVocid() == vocid)
				return n;
		
		if (hasHistogram()) {
			// A cardinality of 0 means the histogram does not know the vocid.
			double card = histogram.getCardByVocid(vocid);
			if (card != 0)
				/* build a new object */
				return new PSPlainNode(dbServices, vocid, card, this);
		}
		
		return null;
	}

	/**
	 * <p>Get a list of child nodes of this node.</p>
	 * 
	 * <p>The list can include child and descendants having the
	 * given vocid.</p>
	 */
	@Override
	public List<PSNode> getFullSubTree(int vocid, boolean descendant) {
		List<PSNode> accumulator = new ArrayList<PSNode>();
		
		/* self included if vocid is self or superior */
		if (descendant && ((vocid == this.vocid) || (vocid == 0)))
			accumulator.add(this);
		
		/* children & descendant */
		for (PSNode n : getChildren())
			accumulator.addAll(n.getFullSubTree(vocid, true));
		
		// A histogram node is added for every vocid, including ones it does not know, which then
		// add a cardinality of 0.
		if (hasHistogram()) {
			double card = histogram.getCardByVocid(vocid);
			accumulator.add(new PSUPSNode(dbServices, vocid, card, this));
		}
		
		return accumulator;
	}

	//////////////////////////////////////////////////////////////
	/////////////////////// util methods /////////////////////////
	//////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {
		// Format used by view output and debugging.
		String str = String.format("<LEVEL %d VOCID %d CODE %d CARD %f>",
				level, vocid, serialCode, cardinality);
		
		if (isAttribute)
			str += " [ATT]";
		
		if (hasHistogram())
			str += " " + histogram.toString();
		
		return str;
	}
	
	@Override
	public int getTheoreticalSize() {
		// The histogram counts toward the size shown by PSTree.view.
		if (hasHistogram())
			return super.getTheoreticalSize() + histogram.serializedLength();
		
		return super.getTheoreticalSize();
	}
}
