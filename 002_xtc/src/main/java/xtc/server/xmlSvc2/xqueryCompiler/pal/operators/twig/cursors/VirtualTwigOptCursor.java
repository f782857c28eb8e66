package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * This is a cursor that becomes virtual on setToFirst() and only records the
 * ID it is forwarded to.
 *
 */
public class VirtualTwigOptCursor extends AbstractTwigOptCursor {
	
	/**
	 * Never reads data. It only tracks the ID it is moved to.
	 */
	public VirtualTwigOptCursor(XTCxqueryContext context) {
		super(context);
	}

	@Override
	public void setToFirst() throws XTCexception {
		setFulfillsConstraints(false);
		// From now on this cursor only stands in positionally.
		virtual = true;
	}

	@Override
	public void forwardTo(XTCdeweyID id) throws XTCexception {
		setFulfillsConstraints(false);
		currentId = id;
	}
}
