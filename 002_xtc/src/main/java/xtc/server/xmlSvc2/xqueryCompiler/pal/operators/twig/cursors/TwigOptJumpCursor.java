package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;

/**
 * This is an XQuery Plan Operator. This cursor will jump along either the
 * element index or the docuent. While
 * emitting nodes, the cursor will filter using the leaf predicate of the query
 * (if one is supplied, which is not mandatory)
 */
public abstract class TwigOptJumpCursor extends AbstractTwigOptCursor {
	
	private static final boolean debug = false;
	protected XTCdeweyID docRootID;
	protected PalExpression predicate;
	protected final IndexManager indexManager;
	protected XTCnodeMgr nodeMgr;
	protected XTCtransaction transaction;
	protected Locator document;

	/**
	 * The document root ID is read once here. setToFirstByScan scans from it.
	 */
	public TwigOptJumpCursor(XTCxqueryContext context, Locator document,
			PalExpression predicate) throws XTCexception {
		super(context);

		this.predicate = predicate;
		this.indexManager = context.getIndexManager();
		this.nodeMgr = context.getNodeMgr();
		this.transaction = context.getTransaction();
		this.document = document;

		// Get document root ID
		this.docRootID = this.nodeMgr.getRootNode(transaction, document).deweyID;

  }

	/**
	 * Only resets the constraints flag and does not position the cursor. Callers use one of the
	 * other entry points to move it.
	 */
	@Override
	public void setToFirst() throws XTCexception {
		setFulfillsConstraints(false);
	}

  /**
   * Positions the cursor on the first matching node, scanning from the
   * document root.
   */
  public void setToFirstByScan() throws XTCexception {
    setFulfillsConstraints(false);
    consumed = false;
    // A null ID with including set starts the scan at the first match under the root.
    forwardTo(null, true, docRootID);
  }
	/**
	 * If one was to initialize the jumper on an anchor element (not the root)
	 * one can simply set it there. This could be used, when a ElScan cursor
	 * jumps from one !subtree-root-anchor to another.
	 */
	public void setToFirst(XTCdeweyID id) throws XTCexception {
		setFulfillsConstraints(false);
		consumed = false;

		// Inclusive start at the anchor. No document ID is passed for the scan.
		forwardTo(id, true, null);
	}

	@Override
	public void forwardTo(XTCdeweyID id) throws XTCexception {
		setFulfillsConstraints(false);

		// The virtual flag decides whether the target ID itself may be returned.
		forwardTo(id, virtual, null);
	}

	// implemented by the several subclasses
	protected abstract void forwardTo(XTCdeweyID id, boolean including,
			XTCdeweyID docID) throws XTCexception;

	@Override
	public abstract String toDotString() throws XTCexception;

	@Override
	public boolean isJumping() {
		return true;
	}
}
