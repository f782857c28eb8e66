/*
 * A list of short vocabulary ids in which 0 acts as a wildcard; equality by content comes from
 * ArrayList, so paths can key hashtables, and the sub-range and copy methods return new paths of
 * the same type.
 */
package xtc.server.docStatInfo.markov;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class XTCmarkovPath extends ArrayList<Short> {

	public boolean isSuffix() {
		for (Short s : this) {
			if (s == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty path counts as star.
	 */
	public boolean isStar() {
		for (Short s : this) {
			if (s != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Overrides the list view with an independent copy of the ids from from up to, but excluding,
	 * index.
	 */
	public XTCmarkovPath subList(int from, int index) {
		XTCmarkovPath p = new XTCmarkovPath();
		int i;
		for (i=from; i<index; i++) {
			p.add(this.get(i));
		}
		return p;
	}
	
	public XTCmarkovPath clone() {
		XTCmarkovPath p = new XTCmarkovPath();
		for (Short s : this) {
			p.add(s);
		}
		return p;
	}

	public XTCmarkovPath removeLast() {
		return subList(0, this.size()-1);
	
	}
	
	public String toString(final XTCtransaction ctaSession, final Locator lo, final DBServices dbSvc) throws XTCexception {
		StringBuilder sb = new StringBuilder();
		for (Short vocid : this) {
			sb.append(dbSvc.getName(ctaSession, lo, vocid));
			sb.append("/");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

}
