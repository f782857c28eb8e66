/*
 * Plain constants naming kinds of join rewrite; none carries data or behaviour.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

public enum TransformationType {
	
	SJOIN_ASSOCIATIVITY,
	SJOIN_FUSION,
	SJOIN_CASCADE_TO_INDEX_ACCESS,
	VJOIN_ASSOCIATIVITY,
	VJOIN_COMMUNITATIVITY
}
