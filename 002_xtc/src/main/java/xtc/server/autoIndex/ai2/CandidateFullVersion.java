/*
 * A candidate that carries its full single-index definition. The definition is fixed at
 * construction together with the locator, and there is no setter for it.
 */
package xtc.server.autoIndex.ai2;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;

public class CandidateFullVersion extends CandidateAbstract {
	// full index definition of this candidate
	private SingleIdxDefinition idDef;

	public CandidateFullVersion(SingleIdxDefinition idDef, Locator locator) {
		this.idDef=idDef;
		this.locator=locator;
	}

	public SingleIdxDefinition getIdDef() {
		return idDef;
	}

}
