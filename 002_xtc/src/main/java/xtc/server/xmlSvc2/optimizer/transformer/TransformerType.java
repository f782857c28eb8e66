/*
 * Selects which transformer implementation TransformerFactory builds; each constant maps to one
 * class.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

/**
 * Transformer types
 */
public enum TransformerType
{
	LINEAR_TOP_DOWN,
	RANDOM_TOP_DOWN,
	BOTTOM_UP;
}
