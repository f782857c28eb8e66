package xtc.server.docStatInfo.ps;

import java.util.Comparator;

/**
 * <p>A comparator for nodes vocids.</p>
 *
 */
public class VocidComparator implements Comparator<PSNode> {
	@Override
	public int compare(PSNode n1, PSNode n2) {
		// Subtraction can overflow for vocids of opposite sign and large size.
		return n1.getVocid()-n2.getVocid();
	}
}
