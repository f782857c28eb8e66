package xtc.server.sam.propCtrl;

/**
 * Buffer bean of a policy-driven buffer pool; adds the name of its
 * replacement policy.
 */
public interface BufferPoolMXBean extends BufferMXBean {

	/**
	 * Under MXBean naming rules this appears as the read-only attribute PolicyName.
	 */
	public String getPolicyName();
}
