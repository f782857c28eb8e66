/*
 * Lists the estimator kinds. Each kind ties a byte code to the AbstractEstimator subclass that
 * implements it, a flag for whether it needs a PSTree, and an optional default parameter string in
 * the name=value:name=value form. The shorter constructors all delegate to the four-argument one,
 * using false and null for the values they leave out.
 */
package xtc.server.docStatInfo;

import xtc.server.docStatInfo.bloom.XTCbloomHistogram;
import xtc.server.docStatInfo.lh.XTClevelHistogram;
import xtc.server.docStatInfo.markov.XTCmarkovTable;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.docStatInfo.unxs.UNXS;
import xtc.server.docStatInfo.unxs.UNXSText;
import xtc.server.docStatInfo.xseed.XTCxseed;

public enum XTCestimatorType
{
	/**
	 * test, nil, upswt and lhwt have no estimator class, so getEstimatorClass returns null for
	 * them.
	 */
	test(0xFF, null),
	nil(0, null),
	ps(1, PSTree.class),
	psups(2, PSTree.class, false, "histogram=end_biased_lbd"),
	lh(3, XTClevelHistogram.class, true),
	mt(4, XTCmarkovTable.class, true, "method=full:maxpath=3:budget=2"),
	xseed(5, XTCxseed.class),
	bloom(6, XTCbloomHistogram.class, true),
	pswt(7, PSTree.class, "text=true"),
	upswt(8, null),
	lhwt(9, null),
	exsum(16, UNXS.class, "recursive=false:dpc=false"),
	exsumtext(17, UNXSText.class, "recursive=false:dpc=false");
	
	private byte code;
	private String parameterString;
	private Class<? extends AbstractEstimator> clazz;
	private boolean requiresPs;
	
	XTCestimatorType(int code, Class<? extends AbstractEstimator> clazz, boolean requiresPsTree, String defParameterString)
	{
		// Masking and then casting keeps the low eight bits, so 0xFF is stored as the byte -1.
		this.code = (byte) (code&0xFF);
		this.parameterString = defParameterString;
		this.clazz = clazz;
		this.requiresPs = requiresPsTree;
	}
	
	XTCestimatorType(int code, Class<? extends AbstractEstimator> clazz, String defParameterString)
	{
		this(code, clazz, false, defParameterString);
	}
	
	XTCestimatorType(int code, Class<? extends AbstractEstimator> clazz)
	{
		this(code, clazz, false, null);
	}
	
	XTCestimatorType(int code, Class<? extends AbstractEstimator> clazz, boolean requiresPs)
	{
		this(code, clazz, requiresPs, null);
	}
	
	public Class<? extends AbstractEstimator> getEstimatorClass()
	{
		return this.clazz;
	}
	
	public String getParameterString()
	{
		return this.parameterString;
	}
	
	public boolean requiresPs()
	{
		return this.requiresPs;
	}
	
	public static boolean isValue(String value)
	{
		// Compares with name() exactly and case-sensitively, so "ps" matches and "PS" does not; it
		// returns false where valueOf would throw.
		for(XTCestimatorType disType : XTCestimatorType.values())
		{
			if(disType.name().equals(value))
			{
				return true;
			}
		}
		return false;
	}
}
