/*
 * Chooses the CAS encoder for a clustering setting: PCR clustering selects PCRClusteringEncoder,
 * while SPLID and every other case select SplidClusteringEncoder.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.index.FieldType;

public class EncoderHelper {
	
	public static CASEncoder getEncoder(IndexBuilder.Clustering cluster, FieldType type) {
		switch(cluster) {
			case SPLID:
				return new SplidClusteringEncoder(type);
			case PCR:
				return new PCRClusteringEncoder(type);
			default:
				return new SplidClusteringEncoder(type);
		}
	}
	
	/**
	 * The second argument picks the encoder and the first becomes its key type; CAS_PCRCLUSTERING,
	 * the value type PCRClusteringEncoder reports, maps back to it.
	 */
	public static CASEncoder getEncoder(FieldType keyField, FieldType clusteringField) {
		switch(clusteringField) {
		case CAS_SPLIDCLUSTERING:
			return new SplidClusteringEncoder(keyField);
		case CAS_PCRCLUSTERING:
			return new PCRClusteringEncoder(keyField);
		default:
			return new SplidClusteringEncoder(keyField);
		}
	}
}
