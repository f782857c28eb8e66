/*
 * Picks one of three shared static encoder instances, either from a clustering mode or from a
 * key/value field-type pair. Both lookups map onto the same instances: SPLID matches
 * DEWEYID→INTEGER, PCR matches INTEGER→DEWEYID, and the default matches DEWEYID→NULL.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.index.FieldType;

public class EncoderHelper {

	private static final DefaultEncoder         DEFAULT_ENCODER         = new DefaultEncoder();
	private static final PCRClusteringEncoder   PCRCLUSTERING_ENCODER   = new PCRClusteringEncoder();
	private static final SplidClusteringEncoder SPLID_CLUSTERING_ENCODER= new SplidClusteringEncoder();
	
	
	/**
	 * A null mode, and any constant other than SPLID or PCR, yields the default encoder.
	 */
	public static NodeReferenceEncoder getEncoder(IndexBuilder.Clustering cl) {
		
		if (cl == null)
			return DEFAULT_ENCODER;
		
		switch (cl) {
		case SPLID:
			return SPLID_CLUSTERING_ENCODER;
		case PCR:
			return PCRCLUSTERING_ENCODER;
		default:
			return DEFAULT_ENCODER;
		}
		
	}
	
	/**
	 * Only the three listed pairs are accepted; any other pair throws a RuntimeException that
	 * names both types.
	 */
	public static NodeReferenceEncoder getEncoder(FieldType key, FieldType value) {
		if (key == FieldType.DEWEYID && value == FieldType.INTEGER)
			return SPLID_CLUSTERING_ENCODER;
		
		if (key == FieldType.INTEGER && value == FieldType.DEWEYID)
			return PCRCLUSTERING_ENCODER;
		
		if (key == FieldType.DEWEYID && value == FieldType.NULL)
			return DEFAULT_ENCODER;
		
		
		throw new RuntimeException(String.format("Unknown key-value-type combination : %s:%s", key, value));
	}
	
}
