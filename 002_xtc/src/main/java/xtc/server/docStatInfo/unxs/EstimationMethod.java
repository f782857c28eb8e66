/*
 * Lists the estimation methods that can be selected, with DPC returned as the default.
 */
package xtc.server.docStatInfo.unxs;

public enum EstimationMethod {
	DPC,
	INTERPOLATION,
	SOURCE_COUNT,
	TOTAL_FREQ,
	LAST_STEP,	
	NO_DIVISOR;
	
	static public EstimationMethod getDefault(){
		return DPC;
	}
}
