/*
 * Base for buffer replacement policies: fix and unfix pass straight to the frame, and the page
 * update, flush and fetch events do nothing, so subclasses override only what they track.
 */
package xtc.server.propCtrl.buffer.impl;

public abstract class AbstractPolicy implements Policy {
	
	public AbstractPolicy() {
		// Logs the concrete subclass's simple name at debug level each time a policy is built.
		org.apache.log4j.Logger.getLogger(this.getClass()).debug(this.getClass().getSimpleName());
	}
	
	@Override
	public void fix(Frame frame) {
		frame.fix();
	}
	
	@Override
	public void unfix(Frame frame) {
		frame.unfix();
	}
	
	/* -----------------------------------------------------------------------
	 * Empty events of subclasses for easier implementation.
	 * -----------------------------------------------------------------------
	 */
	@Override
	public void pageUpdated(Frame frame) {}
	
	@Override
	public void pageFlushed(Frame frame) {}
	
	@Override
	public void pageFetched(Frame frame) {}
}
