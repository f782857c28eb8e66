/*
 * Selects tuple table compression: full keeps every entry, suffix_star merges entries, no_star
 * drops them.
 */
package xtc.server.docStatInfo.markov;

public enum MarkovCompressionMethod {full, suffix_star, no_star}
